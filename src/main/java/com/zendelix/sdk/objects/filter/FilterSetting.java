/*
 * Bundles what one filter needs: a name and title, the Filter that types its value and the
 * FilterUI that describes its controls. Jackson builds it through Builder, mapping "filter",
 * "name", "title" and "ui" to the setters. It then calls build(), which passes the builder to the
 * private constructor. newBuilder() seeds a Builder with the current fields so a modified copy can
 * be built.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines an object which contains all info needed to apply a filter and show filter in UI.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting implements Validatable {

    private final String mTitle;
    private final String mName;
    private final FilterUI mUI;

    private final Filter mFilter;

    /**
     * Private, so instances come only from Builder.build(), whether that is called by code or by
     * Jackson.
     */
    private FilterSetting(final Builder builder) {
        mTitle = builder.mTitle;
        mName = builder.mName;
        mUI = builder.mUI;

        mFilter = builder.mFilter;
    }

    public static Builder builder() {return new Builder();}

    public Filter getFilter() {
        return mFilter;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public FilterUI getUI() {
        return mUI;
    }

    @Override
    public boolean isValid() {
        // Title is optional; filter, name and UI must be present. Only their presence is checked
        // here, not whether the nested Filter or FilterUI is itself valid.
        return mFilter != null
                && mName != null
                && mUI != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static final public class Builder {

        private String mTitle;

        private String mName;

        private FilterUI mUI;
        private Filter mFilter;

        /**
         * Copies references only; the nested Filter and FilterUI objects are shared with the
         * source, not rebuilt.
         */
        public Builder(FilterSetting filterSetting) {
            mTitle = filterSetting.mTitle;
            mName = filterSetting.mName;
            mUI = filterSetting.mUI;
            mFilter = filterSetting.mFilter;
        }

        public Builder() {
        }

        public FilterSetting build() {
            return new FilterSetting(this);
        }

        @JsonProperty("filter")
        public Builder filter(Filter filter) {
            mFilter = filter;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("ui")
        public Builder ui(FilterUI ui) {
            mUI = ui;
            return this;
        }
    }
}

/*
 * Pairs a search type with the filter settings offered for it, as a value that cannot be changed
 * after it is built. Jackson creates it through Builder. isValid requires only the type, so a
 * setting without filter settings still counts as valid. newBuilder copies an instance into a new
 * Builder so that a changed setting can be built.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Search settings of a search type. See the companion {@link FilterSetting} for more
 * details about the filter settings.
 *
 * @see #getFilterSettings()
 */
@JsonDeserialize(builder = SearchSetting.Builder.class)
public class SearchSetting implements Validatable {

    private final Type mType;

    private final List<FilterSetting> mFilterSettings;

    private SearchSetting(Builder builder) {
        this.mType = builder.mType;
        this.mFilterSettings = CollectionUtils.safeCopy(builder.mFilterSettings);
    }

    /**
     * Create a new default builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The filter settings for this search type.
     *
     * @see FilterSetting
     */
    public List<FilterSetting> getFilterSettings() {
        return mFilterSettings;
    }

    /**
     * The type of this search setting.
     */
    public Type getType() {
        return mType;
    }

    @Override
    public boolean isValid() {
        // Only the type is checked: a setting built without calling type() is invalid, even if it
        // has filter settings.
        return mType != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The type of the search setting.
     */
    public enum Type {

        @JsonProperty("all") ALL("all"),

        @JsonProperty("tour") TOUR("tour"),

        @JsonProperty("condition") CONDITION("condition"),

        @JsonProperty("hut") HUT("hut"),

        @JsonProperty("lodging") LODGING("lodging"),

        @JsonProperty("literature") LITERATURE("literature"),

        @JsonProperty("event") EVENT("event"),

        @JsonProperty("offer") OFFER("offer"),

        @JsonProperty("poi") POI("poi"),

        @JsonProperty("skiresort") SKIRESORT("skiresort"),

        @JsonProperty("story") STORY("story");

        /**
         * Each raw value is the same string as that constant's JsonProperty name, e.g. SKIRESORT
         * holds "skiresort".
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Simple builder for {@link SearchSetting}.
     */
    public static final class Builder {

        private Type mType;

        private List<FilterSetting> mFilterSettings;

        public Builder() {
        }

        /**
         * Copies both fields from an existing setting so that build() gives an equal setting
         * unless a setter is called first.
         */
        public Builder(SearchSetting setting) {
            this.mType = setting.mType;
            this.mFilterSettings = CollectionUtils.safeCopy(setting.mFilterSettings);
        }

        public SearchSetting build() {
            return new SearchSetting(this);
        }

        /**
         * Jackson fills this from the JSON "filterSettings" array and the type from "type".
         */
        @JsonProperty("filterSettings")
        public Builder filterSettings(List<FilterSetting> filterSettings) {
            this.mFilterSettings = filterSettings;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }
    }
}

/*
 * Describes the controls that show one filter: a control kind, the FilterUIGroup it belongs to, an
 * optional title, a discrete flag and the list of FilterValue entries the control offers. The JSON
 * keys "type", "group", "title", "isDiscrete" and "values" reach the Builder through
 * @JsonProperty. The builder's build() hands it to the private constructor. The values list passes
 * through CollectionUtils.safeCopy both when an instance is built and when newBuilder() seeds a
 * Builder from one.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Defines an object that contains all info about the UI controls belonging to this filter.
 *
 * @oads.omit
 */
@JsonDeserialize(builder = FilterUI.Builder.class)
public class FilterUI implements Validatable {

    public enum Type {
        @JsonProperty("select")
        SELECT("select"),

        @JsonProperty("rangeSlider")
        RANGE_SLIDER("rangeSlider"),

        @JsonProperty("valueSlider")
        VALUE_SLIDER("valueSlider"),

        @JsonProperty("datePicker")
        DATE_PICKER("datePicker"),

        @JsonProperty("dateRangePicker")
        DATE_RANGE_PICKER("dateRangePicker"),

        @JsonProperty("monthRangePicker")
        MONTH_RANGE_PICKER("monthRangePicker");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;
    private final FilterUIGroup mGroup;
    private final String mTitle;
    private final boolean mIsDiscrete;
    private final List<FilterValue> mValues;

    private FilterUI(final Builder builder) {
        mType = builder.mType;
        mGroup = builder.mGroup;
        mTitle = builder.mTitle;
        mIsDiscrete = builder.mIsDiscrete;
        mValues = CollectionUtils.safeCopy(builder.mValues);
    }

    public static Builder builder() {return new Builder();}

    public FilterUIGroup getGroup() {
        return mGroup;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    public List<FilterValue> getValues() {
        return mValues;
    }

    /**
     * Keeps the serialized key "isDiscrete" instead of the "discrete" that Jackson would derive
     * from the getter, so the output reads back through the builder setter of the same name.
     */
    @JsonProperty("isDiscrete")
    public boolean isDiscrete() {
        return mIsDiscrete;
    }

    @Override
    public boolean isValid() {
        // Both the control type and its group are required. The title and values may be absent,
        // and the nested group's own isValid() is not consulted.
        return mType != null && mGroup != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static public final class Builder {

        private Type mType;
        private FilterUIGroup mGroup;
        private String mTitle;
        /**
         * A primitive, so it is false unless the JSON sets "isDiscrete".
         */
        private boolean mIsDiscrete;
        private List<FilterValue> mValues;

        /**
         * The group object is shared with the source; FilterUIGroup has only final fields and no
         * setters, so neither side can change it.
         */
        public Builder(FilterUI filterSettingUI) {
            mType = filterSettingUI.mType;
            mGroup = filterSettingUI.mGroup;
            mTitle = filterSettingUI.mTitle;
            mIsDiscrete = filterSettingUI.mIsDiscrete;
            mValues = CollectionUtils.safeCopy(filterSettingUI.mValues);
        }

        public Builder() {
        }

        public FilterUI build() {
            return new FilterUI(this);
        }

        @JsonProperty("group")
        public Builder group(FilterUIGroup group) {
            mGroup = group;
            return this;
        }

        @JsonProperty("isDiscrete")
        public Builder isDiscrete(boolean discrete) {
            mIsDiscrete = discrete;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("values")
        public Builder values(List<FilterValue> values) {
            mValues = values;
            return this;
        }
    }
}

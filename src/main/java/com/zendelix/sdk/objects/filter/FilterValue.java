/*
 * Holds one value a filter control can take: the raw value string, an optional title, and three
 * flags for invert, default and with-location. Jackson fills Builder from the keys "value",
 * "title", "isInvert", "isDefault" and "isWithLocation", then build() passes the builder to the
 * private constructor. newBuilder() copies every field back into a Builder so a modified copy can
 * be built.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Defines info for each value bound to the filter (range etc.)
 *
 * @oads.omit
 */
@JsonDeserialize(builder = FilterValue.Builder.class)
public class FilterValue implements Validatable {

    private final String mValue;
    private final String mTitle;
    /**
     * The three flags are primitives, so any flag the JSON omits stays false.
     */
    private final boolean mIsInvert;
    private final boolean mIsDefault;
    private final boolean mIsWithLocation;

    private FilterValue(final Builder builder) {
        mValue = builder.mValue;
        mTitle = builder.mTitle;
        mIsInvert = builder.mIsInvert;
        mIsDefault = builder.mIsDefault;
        mIsWithLocation = builder.mIsWithLocation;
    }

    public static Builder builder() {return new Builder();}

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    @JsonProperty("isDefault")
    public boolean isDefault() {
        return mIsDefault;
    }

    @JsonProperty("isInvert")
    public boolean isInvert() {
        return mIsInvert;
    }

    @Override
    public boolean isValid() {
        // Only the value string is required; the title and flags are optional.
        return mValue != null;
    }

    @JsonProperty("isWithLocation")
    public boolean isWithLocation() {
        return mIsWithLocation;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    final static public class Builder {

        private String mValue;
        private String mTitle;
        private boolean mIsInvert;
        private boolean mIsDefault;
        private boolean mIsWithLocation;

        /**
         * All fields are strings or booleans, so the builder holds the same values without sharing
         * anything mutable.
         */
        public Builder(FilterValue sliderValue) {
            mValue = sliderValue.mValue;
            mTitle = sliderValue.mTitle;
            mIsInvert = sliderValue.mIsInvert;
            mIsDefault = sliderValue.mIsDefault;
            mIsWithLocation = sliderValue.mIsWithLocation;
        }

        public Builder() {
        }

        public FilterValue build() {
            return new FilterValue(this);
        }

        @JsonProperty("isDefault")
        public Builder isDefault(boolean defaultValue) {
            mIsDefault = defaultValue;
            return this;
        }

        @JsonProperty("isInvert")
        public Builder isInvert(boolean invert) {
            mIsInvert = invert;
            return this;
        }

        @JsonProperty("isWithLocation")
        public Builder isWithLocation(boolean withLocation) {
            mIsWithLocation = withLocation;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }
    }
}

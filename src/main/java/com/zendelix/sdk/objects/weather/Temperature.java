/*
 * Holds the high, low and wind-chill temperatures as an immutable value that Jackson builds
 * through the nested Builder, using the same builder pattern as the other weather objects. The
 * fields are boxed Integer, so a property missing from the JSON stays null and every getter can
 * return null. Callers must check for null before unboxing.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Temperature at a specific time.
 */
@JsonDeserialize(builder = Temperature.Builder.class)
public class Temperature {

    private final Integer mChill;

    private final Integer mHigh;

    private final Integer mLow;

    public static Builder builder() {
        return new Builder();
    }

    private Temperature(final Builder builder) {
        mHigh = builder.mHigh;
        mLow = builder.mLow;
        mChill = builder.mChill;
    }

    /**
     * Wind chill.
     */
    public Integer getChill() {
        return mChill;
    }

    /**
     * Maximum air temperature.
     */
    public Integer getHigh() {
        return mHigh;
    }

    /**
     * Minimum air temperature.
     */
    public Integer getLow() {
        return mLow;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mChill;

        private Integer mHigh;

        private Integer mLow;

        public Builder() {
        }

        /**
         * Seeds the builder with all three values of an existing instance, so changing one field
         * and calling build gives a modified copy.
         */
        public Builder(final Temperature source) {
            mHigh = source.mHigh;
            mLow = source.mLow;
            mChill = source.mChill;
        }

        /**
         * Values are taken as they stand, nulls included; nothing is checked here.
         */
        public Temperature build() {
            return new Temperature(this);
        }

        @JsonProperty("chill")
        public Builder chill(final Integer fixedValue) {
            mChill = fixedValue;
            return this;
        }

        @JsonProperty("high")
        public Builder high(final Integer fixedValue) {
            mHigh = fixedValue;
            return this;
        }

        @JsonProperty("low")
        public Builder low(final Integer fixedValue) {
            mLow = fixedValue;
            return this;
        }

    }

}

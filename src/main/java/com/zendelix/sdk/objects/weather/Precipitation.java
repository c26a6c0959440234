/*
 * Holds one precipitation reading as an immutable value that Jackson builds from JSON through the
 * nested Builder, with each annotated builder method taking the JSON property of the same name.
 * The private constructor copies every builder field into a final field, so a built instance never
 * changes. newBuilder goes the other way and seeds a builder from an instance, so a modified copy
 * can be made without touching the original. All fields are primitives, so a property missing from
 * the JSON leaves 0 rather than null.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Precipitation at a specific time.
 */
@JsonDeserialize(builder = Precipitation.Builder.class)
public class Precipitation {

    private final int mProbability;

    private final double mRain;

    private final double mSnow;

    private final int mSnowLine;

    private final double mTotal;

    public static Builder builder() {
        return new Builder();
    }

    private Precipitation(final Builder builder) {
        mTotal = builder.mTotal;
        mProbability = builder.mProbability;
        mRain = builder.mRain;
        mSnow = builder.mSnow;
        mSnowLine = builder.mSnowLine;
    }

    /**
     * Probability of precipitation.
     */
    public int getProbability() {
        return mProbability;
    }

    /**
     * Amount of rain.
     */
    public double getRain() {
        return mRain;
    }

    /**
     * Amount of snow.
     */
    public double getSnow() {
        return mSnow;
    }

    /**
     * Snow line.
     */
    public int getSnowLine() {
        return mSnowLine;
    }

    /**
     * Total amount of precipitation.
     */
    public double getTotal() {
        return mTotal;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Each setter overwrites one field and returns the same builder for chaining. Fields never set
     * keep the Java default of 0.
     */
    public static final class Builder {

        private int mProbability;

        private double mRain;

        private double mSnow;

        private int mSnowLine;

        private double mTotal;

        public Builder() {
        }

        public Builder(final Precipitation source) {
            mTotal = source.mTotal;
            mProbability = source.mProbability;
            mRain = source.mRain;
            mSnow = source.mSnow;
            mSnowLine = source.mSnowLine;
        }

        /**
         * Each call makes a new instance from the current field values, so one builder can yield
         * several independent objects.
         */
        public Precipitation build() {
            return new Precipitation(this);
        }

        @JsonProperty("probability")
        public Builder probability(final int fixedValue) {
            mProbability = fixedValue;
            return this;
        }

        @JsonProperty("rain")
        public Builder rain(final double fixedValue) {
            mRain = fixedValue;
            return this;
        }

        @JsonProperty("snow")
        public Builder snow(final double fixedValue) {
            mSnow = fixedValue;
            return this;
        }

        @JsonProperty("snowLine")
        public Builder snowLine(final int fixedValue) {
            mSnowLine = fixedValue;
            return this;
        }

        @JsonProperty("total")
        public Builder total(final double fixedValue) {
            mTotal = fixedValue;
            return this;
        }

    }

}

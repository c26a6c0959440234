/*
 * Holds heart rate statistics, average, maximum, minimum and a flat value, as optional doubles in
 * an immutable object that Jackson builds through the nested Builder. Every getter applies the
 * same filter: a null, NaN or infinite stored value is returned as null, and its NON_NULL
 * inclusion then omits that key from serialized JSON. The builder stores values unfiltered, so
 * newBuilder carries non-finite values over while the getters still hide them.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Heartrate statistics
 */
@JsonDeserialize(builder = Heartrate.Builder.class)
public class Heartrate {
    /**
     * Stored exactly as set, NaN and infinity included; filtering happens only on read.
     */
    private final Double mAverage;
    private final Double mMax;
    private final Double mMin;
    private final Double mFlat;

    private Heartrate(Builder builder) {
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mMin = builder.mMin;
        mFlat = builder.mFlat;
    }

    /**
     * Average heartrate
     *
     * @return The average heartrate, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAverage() {
        Double average = mAverage;
        // Example: a stored 72.0 passes all three checks and is returned, while Double.NaN fails
        // isNaN and yields null.
        if (average != null && !average.isNaN() && !average.isInfinite()) {
            return average;
        }
        return null;
    }

    /**
     * Maximal heartrate
     *
     * @return The maximal heartrate, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMax() {
        Double max = mMax;
        // Same rule as getAverage; minimum and maximum are not checked against each other, so a
        // minimum above the maximum is returned unchanged.
        if (max != null && !max.isNaN() && !max.isInfinite()) {
            return max;
        }
        return null;
    }

    /**
     * Minimal heartrate
     *
     * @return The minimal heartrate, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMin() {
        Double min = mMin;
        if (min != null && !min.isNaN() && !min.isInfinite()) {
            return min;
        }
        return null;
    }

    /**
     * Flat heartrate
     *
     * @return The flat value, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        Double flat = mFlat;
        if (flat != null && !flat.isNaN() && !flat.isInfinite()) {
            return flat;
        }
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see Heartrate
     * @see #builder()
     */
    public static final class Builder {
        private Double mAverage;
        private Double mMax;
        private Double mMin;
        private Double mFlat;

        /**
         * Copies the raw fields, not getter output, so values the getters filter out reappear in
         * the new builder.
         */
        public Builder(Heartrate heartrate) {
            mAverage = heartrate.mAverage;
            mMax = heartrate.mMax;
            mMin = heartrate.mMin;
            mFlat = heartrate.mFlat;
        }

        public Builder() {}

        @JsonProperty("average")
        public Builder average(Double average) {
            mAverage = average;
            return this;
        }

        @JsonProperty("max")
        public Builder max(Double max) {
            mMax = max;
            return this;
        }

        @JsonProperty("min")
        public Builder min(Double min) {
            mMin = min;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double flat) {
            mFlat = flat;
            return this;
        }

        /**
         * No validation is done, so any field may still be null.
         */
        public Heartrate build() {
            return new Heartrate(this);
        }

    }

}

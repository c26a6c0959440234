/*
 * Stores the durations of a route, one required primitive and four optional boxed doubles, in an
 * immutable object that Jackson fills through the nested Builder. The four optional getters share
 * one rule: a value that is null, NaN or infinite is returned as null, and their NON_NULL
 * inclusion then leaves it out of serialized JSON. The builder stores values unchanged, so
 * non-finite numbers are hidden only on read. newBuilder copies the raw stored values, filtered
 * ones included, into a fresh Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Various durations
 */
@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {
    /**
     * Primitive double, so a missing minimal key leaves 0.0; getMinimal applies no NaN or infinity
     * filter and returns whatever was set.
     */
    private final double mMinimal;
    private final Double mMoving;
    private final Double mFlat;
    private final Double mDownHill;
    private final Double mUpHill;

    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
        mFlat = builder.mFlat;
        mDownHill = builder.mDownHill;
        mUpHill = builder.mUpHill;
    }

    /**
     * Minimum duration
     *
     * @return The minimum duration
     */
    public double getMinimal() {
        return mMinimal;
    }

    /**
     * Moving duration
     *
     * @return The duration, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMoving() {
        Double moving = mMoving;
        // Example: a stored Double.POSITIVE_INFINITY fails the isInfinite check and yields null,
        // while 0.0 passes and is returned.
        if (moving != null && !moving.isNaN() && !moving.isInfinite()) {
            return moving;
        }
        return null;
    }

    /**
     * Flat duration
     *
     * @return The flat duration, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getFlat() {
        Double flat = mFlat;
        if (flat != null && !flat.isNaN() && !flat.isInfinite()) {
            return flat;
        }
        return null;
    }

    /**
     * Up-hill duration
     *
     * @return The up-hill duration, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getUpHill() {
        Double upHill = mUpHill;
        if (upHill != null && !upHill.isNaN() && !upHill.isInfinite()) {
            return upHill;
        }
        return null;
    }

    /**
     * Down-hill duration
     *
     * @return The down-hill duration, or null if unset, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDownHill() {
        Double downHill = mDownHill;
        if (downHill != null && !downHill.isNaN() && !downHill.isInfinite()) {
            return downHill;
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
     * @see Duration
     * @see #builder()
     */
    public static final class Builder {
        /**
         * Stays 0.0 when minimal is never called, which is also the result for a missing key
         * during deserialization.
         */
        private double mMinimal;
        private Double mMoving;
        private Double mFlat;
        private Double mDownHill;
        private Double mUpHill;

        /**
         * Copies the raw fields, not the filtered getter values, so a NaN stored in the source
         * survives into the new builder.
         */
        public Builder(Duration duration) {
            mMinimal = duration.mMinimal;
            mMoving = duration.mMoving;
            mFlat = duration.mFlat;
            mDownHill = duration.mDownHill;
            mUpHill = duration.mUpHill;
        }

        public Builder() {}

        /**
         * Takes a primitive, so unlike the other setters this value can never be null.
         */
        @JsonProperty("minimal")
        public Builder minimal(double minimal) {
            mMinimal = minimal;
            return this;
        }

        @JsonProperty("moving")
        public Builder moving(Double moving) {
            mMoving = moving;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double flat) {
            mFlat = flat;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Double upHill) {
            mUpHill = upHill;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Double downHill) {
            mDownHill = downHill;
            return this;
        }

        public Duration build() {
            return new Duration(this);
        }

    }

}

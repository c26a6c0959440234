/*
 * Holds five optional integer distances of a route in an immutable object that Jackson reads from
 * JSON through the nested Builder, whose annotated setters map the keys track, total, flat, upHill
 * and downHill. The private constructor copies each builder field once, so a built instance does
 * not change afterwards. newBuilder seeds a fresh Builder from an instance, so a modified copy can
 * be made while the original stays as it is. On output, each getter's NON_NULL inclusion drops
 * unset values from the JSON instead of writing null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Distance information
 */
@JsonDeserialize(builder = Distance.Builder.class)
public class Distance {
    /**
     * Boxed Integer rather than int, so an absent JSON key stays null and can be told apart from a
     * real zero.
     */
    private final Integer mTrack;
    private final Integer mTotal;
    private final Integer mFlat;
    private final Integer mUpHill;
    private final Integer mDownHill;

    /**
     * Reached only through Builder.build; setter calls made on the same builder afterwards do not
     * affect this instance.
     */
    private Distance(Builder builder) {
        mTrack = builder.mTrack;
        mTotal = builder.mTotal;
        mFlat = builder.mFlat;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
    }

    /**
     * Distance of the original track
     *
     * @return The distance of the original track
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrack() {
        return mTrack;
    }

    /**
     * Length of the complete route
     *
     * @return Length of the route
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTotal() {
        return mTotal;
    }

    /**
     * Flat distance
     *
     * @return The flat distance
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getFlat() {
        return mFlat;
    }

    /**
     * Up-hill distance
     *
     * @return The up-hill distance
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getUpHill() {
        return mUpHill;
    }

    /**
     * Down-hill distance
     *
     * @return The down-hill distance
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getDownHill() {
        return mDownHill;
    }

    /**
     * The new builder starts with every distance null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see Distance
     * @see #builder()
     */
    public static final class Builder {
        private Integer mTrack;
        private Integer mTotal;
        private Integer mFlat;
        private Integer mUpHill;
        private Integer mDownHill;

        /**
         * Copy constructor used by newBuilder; a null argument throws NullPointerException at the
         * first field read.
         */
        public Builder(Distance distance) {
            mTrack = distance.mTrack;
            mTotal = distance.mTotal;
            mFlat = distance.mFlat;
            mUpHill = distance.mUpHill;
            mDownHill = distance.mDownHill;
        }

        public Builder() {}

        @JsonProperty("track")
        public Builder track(Integer track) {
            mTrack = track;
            return this;
        }

        @JsonProperty("total")
        public Builder total(Integer total) {
            mTotal = total;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Integer flat) {
            mFlat = flat;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Integer upHill) {
            mUpHill = upHill;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Integer downHill) {
            mDownHill = downHill;
            return this;
        }

        /**
         * Each call creates a new Distance from the builder's current state, so one builder can
         * produce several instances.
         */
        public Distance build() {
            return new Distance(this);
        }

    }

}

/*
 * Holds the measures of a route in final fields, each of them null when absent, and is created
 * through Builder both in code and by Jackson. Speed and Steps are nested value types with their
 * own builders, filled from the "speed" and "steps" JSON objects before the outer builder stores
 * them; the other measures are types defined elsewhere and stored as given. newBuilder() copies
 * every field reference into a fresh builder for edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The measures of a route: length, elevation, duration, distances, speed, heart rate and steps.
 */
@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

    /**
     * Boxed Integer so a missing length stays null rather than becoming 0; unboxing it into an int
     * without a null check throws NullPointerException.
     */
    private final Integer mLength;
    private final Elevation mElevation;
    private final Duration mDuration;
    private final Distance mDistance;
    private final Speed mSpeed;
    private final Heartrate mHeartrate;
    private final Steps mSteps;

    private Metrics(Builder builder) {
        mLength = builder.mLength;
        mElevation = builder.mElevation;
        mDuration = builder.mDuration;
        mDistance = builder.mDistance;
        mSpeed = builder.mSpeed;
        mHeartrate = builder.mHeartrate;
        mSteps = builder.mSteps;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder shares the nested measure objects with this Metrics; Speed and Steps have
     * only final fields and no setters, so sharing them cannot change either side.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public Integer getLength() {
        return mLength;
    }

    public Elevation getElevation() {
        return mElevation;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public Distance getDistance() {
        return mDistance;
    }

    public Speed getSpeed() {
        return mSpeed;
    }

    public Heartrate getHeartrate() {
        return mHeartrate;
    }

    public Steps getSteps() {
        return mSteps;
    }

    /**
     * Speeds in km/h.
     */
    @JsonDeserialize(builder = Speed.Builder.class)
    public static class Speed {

        /**
         * Each speed is a boxed Double that stays null when the JSON lacks it, so 0.0 is a real
         * value, distinct from a missing one.
         */
        private final Double mAverage;
        private final Double mMax;
        private final Double mFlat;
        private final Double mUpHill;
        private final Double mDownHill;

        private Speed(Builder builder) {
            mAverage = builder.mAverage;
            mMax = builder.mMax;
            mFlat = builder.mFlat;
            mUpHill = builder.mUpHill;
            mDownHill = builder.mDownHill;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Double getAverage() {
            return mAverage;
        }

        public Double getMax() {
            return mMax;
        }

        public Double getFlat() {
            return mFlat;
        }

        public Double getUpHill() {
            return mUpHill;
        }

        public Double getDownHill() {
            return mDownHill;
        }

        public static final class Builder {

            private Double mAverage;
            private Double mMax;
            private Double mFlat;
            private Double mUpHill;
            private Double mDownHill;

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

            /**
             * Each call makes a new Speed from the current values, so one builder can produce
             * several objects.
             */
            public Speed build() {
                return new Speed(this);
            }
        }
    }

    /**
     * Step counts on flat, uphill and downhill parts.
     */
    @JsonDeserialize(builder = Steps.Builder.class)
    public static class Steps {

        /**
         * Step counts held as Double and null when absent; unlike Speed, Steps has no static
         * builder() method, so code creates new Steps.Builder() directly.
         */
        private final Double mFlat;
        private final Double mUpHill;
        private final Double mDownHill;

        private Steps(Builder builder) {
            mFlat = builder.mFlat;
            mUpHill = builder.mUpHill;
            mDownHill = builder.mDownHill;
        }

        public Double getFlat() {
            return mFlat;
        }

        public Double getUpHill() {
            return mUpHill;
        }

        public Double getDownHill() {
            return mDownHill;
        }

        public static final class Builder {

            private Double mFlat;
            private Double mUpHill;
            private Double mDownHill;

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

            public Steps build() {
                return new Steps(this);
            }
        }
    }

    /**
     * Starts with every measure null; setters overwrite without merging, so calling speed(...)
     * twice keeps only the last Speed passed.
     */
    public static final class Builder {

        private Integer mLength;
        private Elevation mElevation;
        private Duration mDuration;
        private Distance mDistance;
        private Speed mSpeed;
        private Heartrate mHeartrate;
        private Steps mSteps;

        public Builder() {
        }

        /**
         * Takes src's fields by reference through direct private access; used by newBuilder().
         */
        public Builder(Metrics src) {
            mLength = src.mLength;
            mElevation = src.mElevation;
            mDuration = src.mDuration;
            mDistance = src.mDistance;
            mSpeed = src.mSpeed;
            mHeartrate = src.mHeartrate;
            mSteps = src.mSteps;
        }

        @JsonProperty("length")
        public Builder length(Integer length) {
            mLength = length;
            return this;
        }

        @JsonProperty("elevation")
        public Builder elevation(Elevation elevation) {
            mElevation = elevation;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(Duration duration) {
            mDuration = duration;
            return this;
        }

        @JsonProperty("distance")
        public Builder distance(Distance distance) {
            mDistance = distance;
            return this;
        }

        /**
         * The Speed must already be built; when reading JSON, Jackson first builds it from the
         * nested "speed" object through Speed.Builder and then calls this setter.
         */
        @JsonProperty("speed")
        public Builder speed(Speed speed) {
            mSpeed = speed;
            return this;
        }

        @JsonProperty("heartrate")
        public Builder heartrate(Heartrate heartrate) {
            mHeartrate = heartrate;
            return this;
        }

        /**
         * Like speed(...), expects a finished Steps, which Jackson builds from the nested "steps"
         * object through Steps.Builder before calling this.
         */
        @JsonProperty("steps")
        public Builder steps(Steps steps) {
            mSteps = steps;
            return this;
        }

        /**
         * Every measure left unset stays null in the result; nothing is checked or defaulted here.
         */
        public Metrics build() {
            return new Metrics(this);
        }
    }
}

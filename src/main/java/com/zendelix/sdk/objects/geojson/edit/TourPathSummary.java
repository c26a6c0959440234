/*
 * Builds an immutable, JSON-mapped summary of a tour path: totals for length, duration, track
 * distance, ascent and descent, altitude and speed extremes, average speed and moving time, plus
 * optional cut times and free-form extra properties. from() walks the path's segments once,
 * accumulating values, then writes them into a builder seeded from the previous summary, so fields
 * it never computes carry over. Optional double getters turn NaN and infinite values into null,
 * which the NON_NULL inclusion then leaves out of the JSON. JSON properties without a dedicated
 * setter pass through set() into a map and are written back out by the any-getter.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.AscentDescent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A summary of a {@link TourPath} and its {@link Segment}s. The values are
 * calculated from the data of a {@link TourPath} instance but they can also
 * be set explicitly. Based on the input type, the ascent value calculation
 * differs: For {@link InputType#GPX} it's calculated from the joined track
 * coordinates. In other cases the ascent is summed up from the values of
 * the inner {@link Segment}s.
 */
@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary {
    public static TourPathSummary from(TourPath path, TourPathSummary oldSummary) {
        // A path whose meta is null is treated as non-GPX, so ascent and descent are then summed
        // from the segments.
        final boolean isGpxTour = path.getMeta() != null && path.getMeta().getInputType() == InputType.GPX;

        double ascent = 0, descent = 0;

        // The GPX branch reads the first array element as ascent and the second as descent; the
        // loop below then ignores the segments' own ascent and descent values.
        if (isGpxTour) {
            final double[] ascDes = AscentDescent.calculateFor(path.asGeoJson().joinedCoordinates());
            ascent = ascDes[0];
            descent = ascDes[1];
        }

        double length = 0.0;
        double trackDistance = 0.0;
        double duration = 0.0;

        Double minAltitude = null;
        Double maxAltitude = null;

        Double maxSpeed = null;

        final List<Double> averageSpeedValues = new ArrayList<>();
        final List<Double> movingTimeValues = new ArrayList<>();

        int pauseSegmentsCount = 0;
        int emptySegmentsCount = 0;

        // Length and duration are added before either continue, so pause and empty segments still
        // count toward these two totals.
        for (final Segment segment : path.getSegments()) {
            length += segment.getLength();
            duration += segment.getDuration();

            // Pause segments stop here and add nothing to trackDistance, ascent, the extremes or
            // the speed and time lists.
            if (segment.getMeta() != null && segment.getMeta().isPauseSegment()) {
                pauseSegmentsCount++;
                continue;
            }

            // Segments with at most one coordinate are not counted
            if (segment.getMain() != null && segment.getMain().joinedCoordinates().size() <= 1) {
                emptySegmentsCount++;
                continue;
            }

            // Only segments that get past both checks reach this line; a segment with a null main
            // is not counted as empty and also reaches it. Example: lengths 100 (normal), 50
            // (pause) and 30 (one coordinate) give length 180 and trackDistance 100.
            trackDistance += segment.getLength();

            if (!isGpxTour) {
                ascent += segment.getAscent();
                descent += segment.getDescent();
            }

            // Each extreme stays null until the first non-null segment value, then folds with
            // Math.min or Math.max; a NaN operand makes the result NaN, which the getter later
            // shows as null.
            if (segment.getMinAltitude() != null) {
                minAltitude = minAltitude == null ? segment.getMinAltitude() : Math.min(segment.getMinAltitude(), minAltitude);
            }

            if (segment.getMaxAltitude() != null) {
                maxAltitude = maxAltitude == null ? segment.getMaxAltitude() : Math.max(segment.getMaxAltitude(), maxAltitude);
            }

            if (segment.getMaxSpeed() != null) {
                maxSpeed = maxSpeed == null ? segment.getMaxSpeed() : Math.max(segment.getMaxSpeed(), maxSpeed);
            }

            if (segment.getAverageSpeed() != null) {
                averageSpeedValues.add(segment.getAverageSpeed());
            }

            if (segment.getMovingTime() != null) {
                movingTimeValues.add(segment.getMovingTime());
            }
        }

        // Calculate average speed and total moving time, only if the values are
        // available for at least all non-pause, non-empty segments
        final int minValuesSize = path.getSegments().size() -
                pauseSegmentsCount -
                emptySegmentsCount;

        // Example: 4 segments, 1 pause and 1 empty give minValuesSize 2, so an average is set only
        // if at least 2 segments supplied one. A path with no segments has minValuesSize 0 and
        // passes both checks.
        Double averageSpeed = null;
        if (averageSpeedValues.size() >= minValuesSize) {
            double averageSum = 0.0;
            for (Double averageSpeedValue : averageSpeedValues) {
                averageSum += averageSpeedValue;
            }
            // This is an unweighted mean of the segment averages: 10 and 20 give 15 whatever the
            // segment lengths. With an empty list, 0.0 / 0 gives NaN, which getAverageSpeed
            // returns as null.
            averageSpeed = averageSum / averageSpeedValues.size();
        }

        Double movingTime = null;
        // With an empty list and minValuesSize 0, moving time becomes 0.0 rather than null.
        if (movingTimeValues.size() >= minValuesSize) {
            movingTime = 0.0;
            for (Double movingTimeValue : movingTimeValues) {
                movingTime += movingTimeValue;
            }
        }

        final Builder summaryBuilder;
        // Seeding from the old summary keeps its cut times and extra fields. Every computed field
        // is overwritten, so a null altitude, speed or moving time here clears the old value.
        if (oldSummary != null) {
            summaryBuilder = oldSummary.newBuilder();
        } else {
            summaryBuilder = builder();
        }

        // A trackDistance of 0, for example when every segment is a pause or empty, is replaced by
        // length in the constructor.
        return summaryBuilder
                .ascent(ascent)
                .descent(descent)
                .length(length)
                .trackDistance(trackDistance)
                .duration(duration)
                .minAltitude(minAltitude)
                .maxAltitude(maxAltitude)
                .maxSpeed(maxSpeed)
                .movingTime(movingTime)
                .averageSpeed(averageSpeed)
                .build();
    }

    private final double mAscent;
    private final double mDescent;
    private final double mLength;
    private final double mTrackDistance;
    private final double mDuration;
    /**
     * Null means unknown; the getters also hide NaN and infinite values here and in the three
     * fields below.
     */
    private final Double mMinAltitude;
    private final Double mMaxAltitude;
    private final Double mMaxSpeed;
    private final Double mAverageSpeed;
    private final Double mMovingTime;
    /**
     * from() never derives the cut times; they come only from the builder or JSON and survive
     * recomputation through the seeded builder.
     */
    private final Long mCutStartTime;
    private final Long mCutEndTime;
    private final Map<String, Object> mAdditionalFields;

    private TourPathSummary(final Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mLength = builder.mLength;
        // A track distance of zero or less falls back to length: trackDistance 0 with length 1200
        // is stored as 1200.
        mTrackDistance = builder.mTrackDistance <= 0.0 ? builder.mLength : builder.mTrackDistance;
        mDuration = builder.mDuration;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mMaxSpeed = builder.mMaxSpeed;
        mAverageSpeed = builder.mAverageSpeed;
        mMovingTime = builder.mMovingTime;
        mCutStartTime = builder.mCutStartTime;
        mCutEndTime = builder.mCutEndTime;

        // The map is copied so later set() calls on the builder leave this instance unchanged; an
        // empty map is stored as null.
        Map<String, Object> copy = null;

        if (builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()) {
            copy = new HashMap<>(builder.mAdditionalFields);
        }

        mAdditionalFields = copy;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns null for a name that was never set, because the lookup goes through the map getter,
     * which never returns null.
     */
    public Object get(final String name) {
        return getAdditionalFields().get(name);
    }

    public double getAscent() {
        return mAscent;
    }

    public double getDescent() {
        return mDescent;
    }

    public double getLength() {
        return mLength;
    }

    public double getTrackDistance() {
        return mTrackDistance;
    }

    public double getDuration() {
        return mDuration;
    }

    /**
     * JSON has no number form for NaN or Infinity, so these getters return null, and NON_NULL then
     * drops the property.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMinAltitude() {
        // Render `null` when the value is out of the JSON range
        if (mMinAltitude == null || mMinAltitude.isNaN() || mMinAltitude.isInfinite()) {
            return null;
        }
        return mMinAltitude;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxAltitude() {
        // Render `null` when the value is out of the JSON range
        if (mMaxAltitude == null || mMaxAltitude.isNaN() || mMaxAltitude.isInfinite()) {
            return null;
        }
        return mMaxAltitude;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxSpeed() {
        // Render `null` when the value is out of the JSON range
        if (mMaxSpeed == null || mMaxSpeed.isNaN() || mMaxSpeed.isInfinite()) {
            return null;
        }
        return mMaxSpeed;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAverageSpeed() {
        // Render `null` when the value is out of the JSON range
        if (mAverageSpeed == null || mAverageSpeed.isNaN() || mAverageSpeed.isInfinite()) {
            return null;
        }
        return mAverageSpeed;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMovingTime() {
        // Render `null` when the value is out of the JSON range
        if (mMovingTime == null || mMovingTime.isNaN() || mMovingTime.isInfinite()) {
            return null;
        }
        return mMovingTime;
    }

    /**
     * The cut times are returned as stored, with no NaN check, since they are Long.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutStartTime() {
        return mCutStartTime;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutEndTime() {
        return mCutEndTime;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // With no stored fields a new empty map is returned on each call, so entries put into it
        // are not kept.
        if (mAdditionalFields == null) {
            return new HashMap<>();
        }
        return mAdditionalFields;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private double mAscent;
        private double mDescent;
        private double mLength;
        private double mTrackDistance;
        private double mDuration;
        private Double mMinAltitude;
        private Double mMaxAltitude;
        private Double mMaxSpeed;
        private Double mAverageSpeed;
        private Double mMovingTime;
        private Long mCutStartTime;
        private Long mCutEndTime;
        /**
         * Filled by set(), which is the any-setter, so JSON properties without their own setter
         * collect here.
         */
        public Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        /**
         * Create a new builder and copy all values from the given instance.
         *
         * @param toCopy the instance to copy the values from
         */
        public Builder(TourPathSummary toCopy) {
            this.mAscent = toCopy.mAscent;
            this.mDescent = toCopy.mDescent;
            this.mLength = toCopy.mLength;
            // Copies the stored value, which after the constructor fallback may already equal the
            // length rather than the value first given.
            this.mTrackDistance = toCopy.mTrackDistance;
            this.mDuration = toCopy.mDuration;
            this.mMinAltitude = toCopy.mMinAltitude;
            this.mMaxAltitude = toCopy.mMaxAltitude;
            this.mMaxSpeed = toCopy.mMaxSpeed;
            this.mAverageSpeed = toCopy.mAverageSpeed;
            this.mMovingTime = toCopy.mMovingTime;
            this.mCutStartTime = toCopy.mCutStartTime;
            this.mCutEndTime = toCopy.mCutEndTime;

            Map<String, Object> copy = null;
            if (toCopy.mAdditionalFields != null && !toCopy.mAdditionalFields.isEmpty()) {
                copy = new HashMap<>(toCopy.mAdditionalFields);
            }

            this.mAdditionalFields = copy;
        }

        /**
         * A null value removes the key instead of storing null, so an extra field can be cleared
         * by setting it to null.
         */
        @JsonAnySetter
        public Builder set(String name, Object value) {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            if (value == null) {
                mAdditionalFields.remove(name);
            } else {
                mAdditionalFields.put(name, value);
            }

            return this;
        }

        /**
         * The setters store values as given, without range checks; from() passes its computed
         * values through them.
         */
        @JsonProperty("ascent")
        public Builder ascent(final double ascent) {
            this.mAscent = ascent;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(final double descent) {
            this.mDescent = descent;
            return this;
        }

        @JsonProperty("length")
        public Builder length(final double length) {
            this.mLength = length;
            return this;
        }

        @JsonProperty("trackDistance")
        public Builder trackDistance(final double trackDistance) {
            this.mTrackDistance = trackDistance;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(final double duration) {
            this.mDuration = duration;
            return this;
        }

        @JsonProperty("minAltitude")
        public Builder minAltitude(final Double minAltitude) {
            this.mMinAltitude = minAltitude;
            return this;
        }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(final Double maxAltitude) {
            this.mMaxAltitude = maxAltitude;
            return this;
        }

        @JsonProperty("maxSpeed")
        public Builder maxSpeed(final Double maxSpeed) {
            this.mMaxSpeed = maxSpeed;
            return this;
        }

        @JsonProperty("averageSpeed")
        public Builder averageSpeed(final Double averageSpeed) {
            this.mAverageSpeed = averageSpeed;
            return this;
        }

        @JsonProperty("movingTime")
        public Builder movingTime(final Double movingTime) {
            this.mMovingTime = movingTime;
            return this;
        }

        @JsonProperty("cutStartTime")
        public Builder cutStartTime(final Long cutStartTime) {
            this.mCutStartTime = cutStartTime;
            return this;
        }

        @JsonProperty("cutEndTime")
        public Builder cutEndTime(final Long cutEndTime) {
            this.mCutEndTime = cutEndTime;
            return this;
        }

        /**
         * Each call builds a new snapshot; the builder can be changed and built again without
         * affecting earlier instances, apart from objects shared through the shallow map copy.
         */
        public TourPathSummary build() {
            return new TourPathSummary(this);
        }
    }
}

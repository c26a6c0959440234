/*
 * Holds the immutable data for a point on a route segment: the segment id, its input type, a
 * tolerance and an exists flag. The constructor is private, so Jackson deserializes through the
 * builder's @JsonProperty setters and build. Code changes a value by taking newBuilder, setting
 * fields and building a new instance.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;

/**
 * Data of a snippet for a point on a route segment, where the segment can be split or moved.
 */
@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
public class SegmentPointSnippetData implements OtherSnippetData {

    private final String mSegmentId;
    private final InputType mSegmentInputType;
    /**
     * If the builder never sets them, tolerance is 0.0 and exists is false; no range is checked
     * here.
     */
    private final double mTolerance;
    private final boolean mExists;

    private SegmentPointSnippetData(Builder builder) {
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mTolerance = builder.mTolerance;
        mExists = builder.mExists;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public InputType getSegmentInputType() {
        return mSegmentInputType;
    }

    public double getTolerance() {
        return mTolerance;
    }

    /**
     * By default Jackson only detects getX and isX accessors, so this annotation is what writes
     * the flag under the exists key that the builder reads back.
     */
    @JsonProperty("exists")
    public boolean exists() {
        return mExists;
    }

    @Override
    public Type getType() {
        // The same constant for every instance, so a caller holding an OtherSnippetData can branch
        // on it before casting.
        return Type.SEGMENT_POINT;
    }

    public static final class Builder {

        private String mSegmentId;
        private InputType mSegmentInputType;
        private double mTolerance;
        private boolean mExists;

        public Builder() {
        }

        public Builder(SegmentPointSnippetData src) {
            mSegmentId = src.mSegmentId;
            mSegmentInputType = src.mSegmentInputType;
            mTolerance = src.mTolerance;
            mExists = src.mExists;
        }

        @JsonProperty("segmentId")
        public Builder segmentId(String segmentId) {
            mSegmentId = segmentId;
            return this;
        }

        @JsonProperty("segmentInputType")
        public Builder segmentInputType(InputType segmentInputType) {
            mSegmentInputType = segmentInputType;
            return this;
        }

        @JsonProperty("tolerance")
        public Builder tolerance(double tolerance) {
            mTolerance = tolerance;
            return this;
        }

        @JsonProperty("exists")
        public Builder exists(boolean exists) {
            mExists = exists;
            return this;
        }

        public SegmentPointSnippetData build() {
            return new SegmentPointSnippetData(this);
        }
    }
}

/*
 * Models a track snippet with four final fields filled from a builder. Jackson deserializes it
 * through Builder using the @JsonProperty setters of TrackBaseBuilder, and newBuilder loads a
 * builder back from an existing track for editing. The constructor replaces a missing open state
 * with OpenState.UNKNOWN, and builders created from scratch are typed TRACK.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Times;

//@formatter:off
/**
 * {
 *   "bbox": {...},
 *   "metrics": {...},
 *   "openState": {...},
 *   "times": {...}
 * }
 */
//@formatter:on
@JsonDeserialize(builder = TrackSnippet.Builder.class)
public class TrackSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final Metrics mMetrics;
    private final OpenState mOpenState;
    private final Times mTimes;

    /**
     * super(builder) fills the common fields first; the four track fields keep the builder's
     * references.
     */
    public TrackSnippet(TrackBaseBuilder<?, ? extends TrackSnippet> builder) {
        super(builder);

        this.mBbox = builder.mBbox;
        this.mMetrics = builder.mMetrics;
        // Example: a builder that never received openState yields a track whose getOpenState
        // returns OpenState.UNKNOWN.
        this.mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        this.mTimes = builder.mTimes;
    }

    /**
     * Returns a plain Builder, so it builds a TrackSnippet even on a subclass that does not
     * override it.
     */
    @Override
    public TrackBaseBuilder<?, ? extends TrackSnippet> newBuilder() {
        return new Builder(this);
    }

    public static TrackBaseBuilder<?, ? extends TrackSnippet> builder() {
        return new Builder();
    }

    /**
     * Resolves to the handle overload that accepts a TrackSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The bounding box of this Track.
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * All measure related information about this Track.
     */
    public Metrics getMetrics() {
        return mMetrics;
    }

    /**
     * The open state of this Track.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * All timed related information about this Track.
     */
    public Times getTimes() {
        return mTimes;
    }

    /**
     * The builder for track objects. Don't use this builder directly, use {@link TrackSnippet#builder()} instead!
     */
    public static final class Builder extends TrackBaseBuilder<Builder, TrackSnippet> {

        public Builder() {
        }

        public Builder(TrackSnippet track) {
            super(track);
        }

        /**
         * Each call creates a new track from the builder's current values.
         */
        @Override
        public TrackSnippet build() {
            return new TrackSnippet(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The base builder for track objects.
     */
    public static abstract class TrackBaseBuilder<T extends TrackBaseBuilder<T, V>, V extends TrackSnippet> extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        private Metrics mMetrics;
        private OpenState mOpenState;
        private Times mTimes;

        /**
         * Calls type(...) with TRACK, so builders started from scratch begin with that type.
         */
        public TrackBaseBuilder() {
            super();

            type(OoiType.TRACK);
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            mBbox = bbox;

            return self();
        }

        @JsonProperty("metrics")
        public T metrics(Metrics metrics) {
            mMetrics = metrics;

            return self();
        }

        /**
         * Null is accepted; the snippet constructor turns it into OpenState.UNKNOWN.
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            mOpenState = openState;

            return self();
        }

        @JsonProperty("times")
        public T times(Times times) {
            mTimes = times;

            return self();
        }

        /**
         * Copy constructor behind newBuilder; with no collections here, every field is assigned
         * directly after super(track).
         */
        public TrackBaseBuilder(TrackSnippet track) {
            super(track);

            mBbox = track.mBbox;
            mMetrics = track.mMetrics;
            // Never null on a built track, so the rebuilt track keeps the same state.
            mOpenState = track.mOpenState;
            mTimes = track.mTimes;
        }

    }
}

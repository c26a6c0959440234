// Stand-in for MapLibre's LocationComponentOptions (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): the
// options the app sets on the location puck and its tracking.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    private final int gpsDrawable;
    /**
     * Stored only: nothing dims the location, as the stub component has no stale state.
     */
    private final boolean enableStaleState;
    private final long staleStateTimeout;
    private final boolean trackingGesturesManagement;
    private final float trackingInitialMoveThreshold;
    private final float trackingMultiFingerMoveThreshold;

    LocationComponentOptions(Builder b) {
        gpsDrawable = b.gpsDrawable;
        enableStaleState = b.enableStaleState;
        staleStateTimeout = b.staleStateTimeout;
        trackingGesturesManagement = b.trackingGesturesManagement;
        trackingInitialMoveThreshold = b.trackingInitialMoveThreshold;
        trackingMultiFingerMoveThreshold = b.trackingMultiFingerMoveThreshold;
    }

    /**
     * The context is ignored, so unset options keep the builder's fixed values instead of the
     * defaults MapLibre reads from the context's theme and resources.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public int gpsDrawable() {
        return gpsDrawable;
    }

    public boolean enableStaleState() {
        return enableStaleState;
    }

    public long staleStateTimeout() {
        return staleStateTimeout;
    }

    public boolean trackingGesturesManagement() {
        return trackingGesturesManagement;
    }

    public float trackingInitialMoveThreshold() {
        return trackingInitialMoveThreshold;
    }

    public float trackingMultiFingerMoveThreshold() {
        return trackingMultiFingerMoveThreshold;
    }

    public static class Builder {
        private int gpsDrawable = -1;
        private boolean enableStaleState = true;
        private long staleStateTimeout = 30000;
        private boolean trackingGesturesManagement;
        private float trackingInitialMoveThreshold;
        private float trackingMultiFingerMoveThreshold;

        public Builder gpsDrawable(int gpsDrawable) {
            this.gpsDrawable = gpsDrawable;
            return this;
        }

        public Builder enableStaleState(boolean enabled) {
            enableStaleState = enabled;
            return this;
        }

        public Builder staleStateTimeout(long timeout) {
            staleStateTimeout = timeout;
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            this.trackingGesturesManagement = trackingGesturesManagement;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float moveThreshold) {
            trackingInitialMoveThreshold = moveThreshold;
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float moveThreshold) {
            trackingMultiFingerMoveThreshold = moveThreshold;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}

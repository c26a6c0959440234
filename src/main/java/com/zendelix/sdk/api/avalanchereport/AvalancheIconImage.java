/*
 * Holds an immutable value for an avalanche report's map icon, filled through a mutable Builder
 * whose fields are copied once in the private constructor. Two values are equal when both levels
 * and the altitude text match. hashCode uses the same three fields, so instances work as map keys
 * or in sets.
 */
package com.zendelix.sdk.api.avalanchereport;

import java.util.Objects;

/**
 * The map icon of an avalanche report: the danger levels below ({@link #mBottom}) and above
 * ({@link #mTop}) the treeline, with an optional altitude text.
 */
public class AvalancheIconImage {

    public final int mBottom;
    public final int mTop;
    public final String mAltitudeString;

    /**
     * Copies the builder's fields, so later builder calls don't change an icon already built; a
     * level never set stays 0 and an altitude text never set stays null.
     */
    private AvalancheIconImage(Builder builder) {
        mBottom = builder.mBottom;
        mTop = builder.mTop;
        mAltitudeString = builder.mAltitudeString;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AvalancheIconImage)) {
            return false;
        }
        AvalancheIconImage other = (AvalancheIconImage) o;
        return mBottom == other.mBottom && mTop == other.mTop && Objects.equals(mAltitudeString, other.mAltitudeString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mBottom, mTop, mAltitudeString);
    }

    public static class Builder {
        private int mBottom;
        private int mTop;
        private String mAltitudeString;

        public Builder bottom(int bottom) {
            mBottom = bottom;
            return this;
        }

        public Builder top(int top) {
            mTop = top;
            return this;
        }

        public Builder altitudeString(String altitudeString) {
            mAltitudeString = altitudeString;
            return this;
        }

        public AvalancheIconImage build() {
            return new AvalancheIconImage(this);
        }
    }
}

/*
 * Holds nine slope lengths of a resort as an immutable object, filled through its Builder by hand
 * or by Jackson, which calls the @JsonProperty setters for the properties present and then
 * build(). It has no builder() or newBuilder(), so a builder is made with new
 * SlopesInfo.Builder(). An instance cannot be turned back into a builder, so changing one value
 * means setting all nine again.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Slope lengths of a ski resort in metres, in total, open and by difficulty (blue, red, black).
 */
@JsonDeserialize(builder = SlopesInfo.Builder.class)
public class SlopesInfo {
    /**
     * All lengths are int, so an absent property stays 0, which reads the same as a length of
     * zero. Nothing checks that an open length stays within its total, or that the three colours
     * add up to lengthTotal.
     */
    private final int mLengthTotal;
    private final int mLengthOpen;
    /**
     * Values are stored independently; for example, blueLengthTotal 5000 with blueLengthOpen 3200
     * leaves 1800 m of blue slope closed, a figure callers compute as total minus open, since the
     * class derives nothing.
     */
    private final int mBlueLengthTotal;
    private final int mBlueLengthOpen;
    private final int mRedLengthTotal;
    private final int mRedLengthOpen;
    private final int mBlackLengthTotal;
    private final int mBlackLengthOpen;
    /**
     * Only a total is held for snowmaking; there is no open counterpart.
     */
    private final int mSnowmakingLengthTotal;

    /**
     * Copies the nine builder values at build() time; later setter calls on the same builder
     * change only instances built after them.
     */
    private SlopesInfo(Builder builder) {
        mLengthTotal = builder.mLengthTotal;
        mLengthOpen = builder.mLengthOpen;
        mBlueLengthTotal = builder.mBlueLengthTotal;
        mBlueLengthOpen = builder.mBlueLengthOpen;
        mRedLengthTotal = builder.mRedLengthTotal;
        mRedLengthOpen = builder.mRedLengthOpen;
        mBlackLengthTotal = builder.mBlackLengthTotal;
        mBlackLengthOpen = builder.mBlackLengthOpen;
        mSnowmakingLengthTotal = builder.mSnowmakingLengthTotal;
    }

    public int getLengthTotal() {
        return mLengthTotal;
    }

    public int getLengthOpen() {
        return mLengthOpen;
    }

    public int getBlueLengthTotal() {
        return mBlueLengthTotal;
    }

    public int getBlueLengthOpen() {
        return mBlueLengthOpen;
    }

    public int getRedLengthTotal() {
        return mRedLengthTotal;
    }

    public int getRedLengthOpen() {
        return mRedLengthOpen;
    }

    public int getBlackLengthTotal() {
        return mBlackLengthTotal;
    }

    public int getBlackLengthOpen() {
        return mBlackLengthOpen;
    }

    public int getSnowmakingLengthTotal() {
        return mSnowmakingLengthTotal;
    }

    /**
     * The builder has only the implicit public no-argument constructor, which is also what Jackson
     * uses to start deserialising.
     */
    public static final class Builder {

        private int mLengthTotal;
        private int mLengthOpen;
        private int mBlueLengthTotal;
        private int mBlueLengthOpen;
        private int mRedLengthTotal;
        private int mRedLengthOpen;
        private int mBlackLengthTotal;
        private int mBlackLengthOpen;
        private int mSnowmakingLengthTotal;

        @JsonProperty("lengthTotal")
        public Builder lengthTotal(int lengthTotal) {
            mLengthTotal = lengthTotal;
            return this;
        }

        @JsonProperty("lengthOpen")
        public Builder lengthOpen(int lengthOpen) {
            mLengthOpen = lengthOpen;
            return this;
        }

        @JsonProperty("blueLengthTotal")
        public Builder blueLengthTotal(int blueLengthTotal) {
            mBlueLengthTotal = blueLengthTotal;
            return this;
        }

        @JsonProperty("blueLengthOpen")
        public Builder blueLengthOpen(int blueLengthOpen) {
            mBlueLengthOpen = blueLengthOpen;
            return this;
        }

        @JsonProperty("redLengthTotal")
        public Builder redLengthTotal(int redLengthTotal) {
            mRedLengthTotal = redLengthTotal;
            return this;
        }

        @JsonProperty("redLengthOpen")
        public Builder redLengthOpen(int redLengthOpen) {
            mRedLengthOpen = redLengthOpen;
            return this;
        }

        @JsonProperty("blackLengthTotal")
        public Builder blackLengthTotal(int blackLengthTotal) {
            mBlackLengthTotal = blackLengthTotal;
            return this;
        }

        @JsonProperty("blackLengthOpen")
        public Builder blackLengthOpen(int blackLengthOpen) {
            mBlackLengthOpen = blackLengthOpen;
            return this;
        }

        @JsonProperty("snowmakingLengthTotal")
        public Builder snowmakingLengthTotal(int snowmakingLengthTotal) {
            mSnowmakingLengthTotal = snowmakingLengthTotal;
            return this;
        }

        public SlopesInfo build() {
            return new SlopesInfo(this);
        }
    }
}

/*
 * Holds a snow report as an immutable object: four snowfall counts and two quality texts split
 * between top and base, plus the last snowfall as text. Its Builder is filled by hand or by
 * Jackson through the @JsonProperty setters, and build() snapshots the builder into the private
 * constructor. newBuilder() copies an instance back into a fresh builder, so one value can be
 * changed while the rest carry over.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snow report of a ski resort, at the top and the base.
 */
@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    /**
     * Snowfall values are int, so a report without one of them holds 0, the same as a measured
     * zero.
     */
    private final int mSnowfallTop;
    private final int mSnowfallBase;
    private final int mSnowfallTotalTop;
    private final int mSnowfallTotalBase;
    /**
     * The quality texts and the last snowfall are kept as the strings read, with no parsing;
     * absent ones are null, which callers showing them must allow for.
     */
    private final String mSnowQualityTop;
    private final String mSnowQualityBase;
    private final String mLastSnowfall;

    /**
     * Fields are read once when build() runs, so the built report keeps those values even if the
     * builder is changed and reused.
     */
    private SnowInfo(Builder builder) {
        mSnowfallTop = builder.mSnowfallTop;
        mSnowfallBase = builder.mSnowfallBase;
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowfallTotalBase = builder.mSnowfallTotalBase;
        mSnowQualityTop = builder.mSnowQualityTop;
        mSnowQualityBase = builder.mSnowQualityBase;
        mLastSnowfall = builder.mLastSnowfall;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new builder on each call, so edits on it never change this report.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getSnowfallTop() {
        return mSnowfallTop;
    }

    public int getSnowfallBase() {
        return mSnowfallBase;
    }

    public int getSnowfallTotalTop() {
        return mSnowfallTotalTop;
    }

    public int getSnowfallTotalBase() {
        return mSnowfallTotalBase;
    }

    public String getSnowQualityTop() {
        return mSnowQualityTop;
    }

    public String getSnowQualityBase() {
        return mSnowQualityBase;
    }

    public String getLastSnowfall() {
        return mLastSnowfall;
    }

    public static final class Builder {

        private int mSnowfallTop;
        private int mSnowfallBase;
        private int mSnowfallTotalTop;
        private int mSnowfallTotalBase;
        private String mSnowQualityTop;
        private String mSnowQualityBase;
        private String mLastSnowfall;

        public Builder() {
        }

        /**
         * Copies all seven fields, so a builder from newBuilder() with only snowfallTop(25) set
         * builds a report equal to the source except for that one value.
         */
        public Builder(SnowInfo src) {
            mSnowfallTop = src.mSnowfallTop;
            mSnowfallBase = src.mSnowfallBase;
            mSnowfallTotalTop = src.mSnowfallTotalTop;
            mSnowfallTotalBase = src.mSnowfallTotalBase;
            mSnowQualityTop = src.mSnowQualityTop;
            mSnowQualityBase = src.mSnowQualityBase;
            mLastSnowfall = src.mLastSnowfall;
        }

        @JsonProperty("snowfallTop")
        public Builder snowfallTop(int snowfallTop) {
            mSnowfallTop = snowfallTop;
            return this;
        }

        @JsonProperty("snowfallBase")
        public Builder snowfallBase(int snowfallBase) {
            mSnowfallBase = snowfallBase;
            return this;
        }

        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(int snowfallTotalTop) {
            mSnowfallTotalTop = snowfallTotalTop;
            return this;
        }

        @JsonProperty("snowfallTotalBase")
        public Builder snowfallTotalBase(int snowfallTotalBase) {
            mSnowfallTotalBase = snowfallTotalBase;
            return this;
        }

        @JsonProperty("snowQualityTop")
        public Builder snowQualityTop(String snowQualityTop) {
            mSnowQualityTop = snowQualityTop;
            return this;
        }

        @JsonProperty("snowQualityBase")
        public Builder snowQualityBase(String snowQualityBase) {
            mSnowQualityBase = snowQualityBase;
            return this;
        }

        @JsonProperty("lastSnowfall")
        public Builder lastSnowfall(String lastSnowfall) {
            mLastSnowfall = lastSnowfall;
            return this;
        }

        public SnowInfo build() {
            return new SnowInfo(this);
        }
    }
}

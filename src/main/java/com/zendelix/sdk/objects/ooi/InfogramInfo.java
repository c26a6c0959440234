package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contains information about a region.
 */
@JsonDeserialize(builder = InfogramInfo.Builder.class)
public class InfogramInfo {
    /**
     * All six values are primitive ints, so a key absent from the JSON leaves 0. A stored 0 cannot
     * be told apart from a missing entry.
     */
    private final int mApresSki;
    private final int mFamily;
    private final int mHiking;
    private final int mNordic;
    private final int mSki;
    private final int mSnowPark;

    private InfogramInfo(Builder builder) {
        mApresSki = builder.mApresSki;
        mFamily = builder.mFamily;
        mHiking = builder.mHiking;
        mNordic = builder.mNordic;
        mSki = builder.mSki;
        mSnowPark = builder.mSnowPark;
    }

    /**
     * Encoded information about Apres-Ski.
     *
     * @return The encoded information
     */
    public int getApresSki() {
        // The value is returned exactly as received; this class does not decode it.
        return mApresSki;
    }

    /**
     * Encoded information for the segment with the same name.
     *
     * @return The encoded information
     */
    public int getFamily() {
        return mFamily;
    }

    /**
     * Encoded information for the segment with the same name.
     *
     * @return The encoded information
     */
    public int getHiking() {
        return mHiking;
    }

    /**
     * Encoded information for the segment with the same name.
     *
     * @return The encoded information
     */
    public int getNordic() {
        return mNordic;
    }

    /**
     * Encoded information for the segment with the same name.
     *
     * @return The encoded information
     */
    public int getSki() {
        return mSki;
    }

    /**
     * Encoded information for the segment with the same name.
     *
     * @return The encoded information
     */
    public int getSnowPark() {
        return mSnowPark;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see InfogramInfo
     * @see #builder()
     */
    public static final class Builder {
        private int mApresSki;
        private int mFamily;
        private int mHiking;
        private int mNordic;
        private int mSki;
        private int mSnowPark;

        /**
         * Copies all six values, so newBuilder().build() yields the same numbers.
         */
        public Builder(InfogramInfo info) {
            mApresSki = info.mApresSki;
            mFamily = info.mFamily;
            mHiking = info.mHiking;
            mNordic = info.mNordic;
            mSki = info.mSki;
            mSnowPark = info.mSnowPark;
        }

        public Builder() {}

        @JsonProperty("apresSki")
        public Builder apresSki(int apresSki) {
            mApresSki = apresSki;
            return this;
        }

        @JsonProperty("family")
        public Builder family(int family) {
            mFamily = family;
            return this;
        }

        @JsonProperty("hiking")
        public Builder hiking(int hiking) {
            mHiking = hiking;
            return this;
        }

        @JsonProperty("nordic")
        public Builder nordic(int nordic) {
            mNordic = nordic;
            return this;
        }

        @JsonProperty("ski")
        public Builder ski(int ski) {
            mSki = ski;
            return this;
        }

        @JsonProperty("snowPark")
        public Builder snowPark(int snowPark) {
            mSnowPark = snowPark;
            return this;
        }

        public InfogramInfo build() {
            return new InfogramInfo(this);
        }

    }

}

/*
 * Holds elevation statistics for a route, ascent, descent, lowest and highest altitude as integers
 * plus an image identifier, in an immutable object that Jackson builds through the nested Builder.
 * The numbers are primitive ints, so a key missing from the JSON leaves 0 and cannot be told apart
 * from a real zero; only the image identifier can be null. The JSON key for the image identifier
 * is image, not imageId.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Elevation statistics
 */
@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {
    /**
     * Primitive ints default to 0 when the matching builder setter is not called.
     */
    private final int mAscent;
    private final int mDescent;
    private final int mMinAltitude;
    private final int mMaxAltitude;
    /**
     * Null when the image key is absent.
     */
    private final String mImageId;

    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mImageId = builder.mImageId;
    }

    /**
     * Total ascent
     *
     * @return The total ascent
     */
    public int getAscent() {
        return mAscent;
    }

    /**
     * Total descent
     *
     * @return The total descent
     */
    public int getDescent() {
        return mDescent;
    }

    /**
     * Lowest point
     *
     * @return The lowest point
     */
    public int getMinAltitude() {
        return mMinAltitude;
    }

    /**
     * Highest point
     *
     * @return The highest point
     */
    public int getMaxAltitude() {
        return mMaxAltitude;
    }

    /**
     * ID of the image
     *
     * @return The image ID
     */
    public String getImageId() {
        return mImageId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @see Elevation
     * @see #builder()
     */
    public static final class Builder {
        private int mAscent;
        private int mDescent;
        private int mMinAltitude;
        private int mMaxAltitude;
        private String mImageId;

        /**
         * Copies all five values, so a builder from newBuilder starts as an exact copy of the
         * instance.
         */
        public Builder(Elevation elevation) {
            mAscent = elevation.mAscent;
            mDescent = elevation.mDescent;
            mMinAltitude = elevation.mMinAltitude;
            mMaxAltitude = elevation.mMaxAltitude;
            mImageId = elevation.mImageId;
        }

        public Builder() {}

        @JsonProperty("ascent")
        public Builder ascent(int ascent) {
            mAscent = ascent;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(int descent) {
            mDescent = descent;
            return this;
        }

        @JsonProperty("minAltitude")
        public Builder minAltitude(int minAltitude) {
            mMinAltitude = minAltitude;
            return this;
        }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(int maxAltitude) {
            mMaxAltitude = maxAltitude;
            return this;
        }

        /**
         * Maps the JSON key image onto the imageId field; changing this annotation would leave the
         * field null for payloads that use image.
         */
        @JsonProperty("image")
        public Builder imageId(String imageId) {
            mImageId = imageId;
            return this;
        }

        /**
         * Values are stored as given; nothing checks that minAltitude does not exceed maxAltitude.
         */
        public Elevation build() {
            return new Elevation(this);
        }

    }

}

/*
 * Immutable pair of an image id and a data string, attached to an OfflineMap. Jackson reads it
 * through Builder's id and data setters, and newBuilder() copies both fields into a fresh Builder
 * for edits. No validation is applied, so either field may be null.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * View model for an offline map's image.
 */
@JsonDeserialize(builder = OfflineMapImage.Builder.class)
public class OfflineMapImage {

    private final String        mId;
    private final String        mData;

    /**
     * Only Builder.build() calls this constructor, and both strings are stored exactly as the
     * builder holds them.
     */
    private OfflineMapImage(Builder builder) {
        mId = builder.mId;
        mData = builder.mData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getData() {
        return mData;
    }

    public String getId() {
        return mId;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    //***********************************************
    // BUILDER
    //***********************************************

    public static final class Builder {

        private String        mId;
        private String        mData;

        public Builder(OfflineMapImage value) {
            mId = value.mId;
            mData = value.mData;
        }

        public Builder() {
        }

        /**
         * Builds with whatever has been set; an image with neither an id nor data is accepted.
         */
        public OfflineMapImage build() {
            return new OfflineMapImage(this);
        }

        @JsonProperty("data")
        public Builder data(String value) {
            mData = value;
            return this;
        }

        @JsonProperty("id")
        public Builder id(String value) {
            mId = value;
            return this;
        }
    }
}

package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Audio and video entries of an object; either list is null when its key is absent from the JSON.
 */
@JsonDeserialize(builder = Media.Builder.class)
public class Media {

    private final List<MediaValue> mAudio;

    private final List<MediaValue> mVideo;

    /**
     * Constructor for internal use
     */
    private Media(Builder builder) {
        // Keeps the builder's list references instead of copying them, so changing a list passed
        // to audio() or video() after build() also changes this object's lists.
        mAudio = builder.mAudio;
        mVideo = builder.mVideo;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the stored list itself, which may be null; callers must check before iterating.
     */
    public List<MediaValue> getAudio() {
        return mAudio;
    }

    public List<MediaValue> getVideo() {
        return mVideo;
    }

    /**
     * Returns a builder object to create a new {@link Media}
     *
     * @return a builder object to create a new {@link Media}
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link Media}, needed for JSON deserialization.
     *
     * @see Media#newBuilder()
     */
    public static final class Builder {

        private List<MediaValue> mAudio;

        private List<MediaValue> mVideo;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(Media object) {
            // The new builder shares both lists with this object.
            mAudio = object.mAudio;
            mVideo = object.mVideo;
        }

        /**
         * A list of type {@link MediaValue} keys for audible descriptions
         *
         * @param audio A list of type {@link MediaValue} keys for audible descriptions
         * @return current builder object
         */
        @JsonProperty("audio")
        public Builder audio(List<MediaValue> audio) {
            mAudio = audio;
            return this;
        }

        /**
         * Returns the {@link Media} object
         *
         * @return the {@link Media} object
         */
        public Media build() {
            return new Media(this);
        }

        /**
         * A list of type {@link MediaValue} keys for videos
         *
         * @param video A list of type {@link MediaValue} keys for videos
         * @return current builder object
         */
        @JsonProperty("video")
        public Builder video(List<MediaValue> video) {
            mVideo = video;
            return this;
        }

    }

}

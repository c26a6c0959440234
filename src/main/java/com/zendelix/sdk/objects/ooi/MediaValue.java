package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The server side markup for the media elements
 */
@JsonDeserialize(builder = MediaValue.Builder.class)
public class MediaValue {

    /**
     * All three strings are optional and stored as received; an element may have a url without a
     * title or name.
     */
    private final String mTitle;

    private final String mUrl;

    private final String mName;

    /**
     * Constructor for internal use
     */
    private MediaValue(Builder builder) {
        // No check is made on build, so a MediaValue with every field null is possible.
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
        mName = builder.mName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The name of the media
     *
     * @return the name of the media
     */
    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns a builder object to create a new {@link MediaValue}
     *
     * @return a builder object to create a new {@link MediaValue}
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Helper class to create a {@link MediaValue}, needed for JSON deserialization.
     *
     * @see MediaValue#newBuilder()
     */
    public static final class Builder {

        private String mName;

        private String mTitle;

        private String mUrl;

        /**
         * Constructor
         */
        public Builder() {
        }

        /**
         * Constructor for internal use
         */
        public Builder(MediaValue object) {
            // Copies all three strings; since strings are immutable, the builder and the source
            // cannot affect each other.
            mTitle = object.mTitle;
            mUrl = object.mUrl;
            mName = object.mName;
        }

        /**
         * Returns the {@link MediaValue} object
         *
         * @return the {@link MediaValue} object
         */
        public MediaValue build() {
            return new MediaValue(this);
        }

        /**
         * The name of the media
         *
         * @param name the name of the media
         * @return current builder object
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * The title
         *
         * @param title the title
         * @return current builder object
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * The media Url
         *
         * @param url the media Url
         * @return current builder object
         */
        @JsonProperty("url")
        public Builder url(String url) {
            // Stored as a raw string; it is not parsed or checked as a URL.
            mUrl = url;
            return this;
        }

    }

}

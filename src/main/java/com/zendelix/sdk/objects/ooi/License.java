package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A structure describing a content license.
 * <p>
 * License is also an identifiable object.
 */
@JsonDeserialize(builder = License.Builder.class)
public class License extends IdObject {

    private final String mShort;

    private final String mUrl;

    /**
     * Constructor for internal use
     */
    private License(Builder builder) {
        // Lets the IdObject builder fill the inherited fields before the license's own fields are
        // set.
        super(builder);
        mShort = builder.mShort;
        mUrl = builder.mUrl;
    }

    /**
     * Returns a builder object initialized with the values of this instance.
     *
     * @return a builder object initialized with the values of this instance
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns a builder object to create a new License
     *
     * @return a builder object to create a new License
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a short title of the license (e.g. CC-BY-NC-SA)
     *
     * @return a short title of the license (e.g. CC-BY-NC-SA)
     */
    public String getShort() {
        return mShort;
    }

    /**
     * Returns the URL that contains further information of the license
     *
     * @return the URL that contains further information of the license
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Helper class to create a License, needed for JSON deserialization.
     *
     * @see License#newBuilder()
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, License> {

        private String mShort;

        private String mUrl;

        public Builder() {
        }

        public Builder(License object) {
            // Carries over the inherited fields first, then the short title and URL.
            super(object);

            mShort = object.mShort;
            mUrl = object.mUrl;
        }

        /**
         * Returns the {@link License} object
         *
         * @return the {@link License} object
         */
        @Override
        public License build() {
            return new License(this);
        }

        /**
         * Returns this instance typed as License.Builder, matching the first type parameter of
         * BaseBuilder.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * (e.g. CC4.0-BY-NC-SA)
         *
         * @param shortTitle (e.g. CC4.0-BY-NC-SA)
         * @return current builder object
         */
        @JsonProperty("short")
        public Builder shortTitle(String shortTitle) {
            // The JSON key is "short", a Java keyword, so the field and setter use other names and
            // the mapping rests on @JsonProperty.
            mShort = shortTitle;
            return this;
        }

        /**
         * Link to the license
         *
         * @param url link to the license
         * @return current builder object
         */
        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

    }

}

package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents a category icon model
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon implements Validatable {

    private final String mUrl;
    private final String mColor;

    /**
     * Private, so instances come only from Builder.build().
     */
    private Icon(Builder builder) {
        mUrl = builder.mUrl;
        mColor = builder.mColor;
    }

    /**
     * Creates a new empty builder
     *
     * @return the new builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the category icon color
     *
     * @return the category icon color
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Returns the category icon id
     *
     * @return the category icon id
     */
    @JsonIgnore
    public String getId() {
        // The URL serves as the icon's identity. @JsonIgnore keeps this alias from being written
        // as an extra "id" field next to "url".
        return mUrl;
    }

    /**
     * Returns the category icon url
     *
     * @return the category icon url
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // Only the URL is required; color may be null.
        return mUrl != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mUrl;
        private String mColor;

        public Builder(Icon icon) {
            mUrl = icon.mUrl;
            mColor = icon.mColor;
        }

        public Builder() {
        }

        public Icon build() {
            return new Icon(this);
        }

        /**
         * Sets the category icon color
         *
         * @param color the category icon color
         * @return this builder object
         */
        @JsonProperty("color")
        public Builder color(String color) {
            this.mColor = color;
            return this;
        }

        /**
         * Sets the category icon url
         *
         * @param url the category icon url
         * @return this builder object
         */
        @JsonProperty("url")
        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

    }

}

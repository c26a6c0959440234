package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Footer link
 *
 */

@JsonDeserialize(builder = CarouselFooterLinks.Builder.class)
public class CarouselFooterLinks implements Validatable {

    private final String mLinkText;
    private final String mLink;

    private CarouselFooterLinks(Builder builder) {
        mLinkText = builder.mLinkText;
        mLink = builder.mLink;
    }

    /**
     * Returns a new builder for {@link CarouselFooterLinks} objects.
     *
     * @return a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the URL of the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * @return the text of the link
     */
    public String getLinkText() {
        return mLinkText;
    }

    @Override
    public boolean isValid() {
        // Only the URL is required. A link without text still counts as valid.
        return mLink != null;
    }

    /**
     * Returns a new builder initialised with the values of this object.
     *
     * @return a new builder.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Link builder
     */
    public static final class Builder {

        private String mLinkText;
        private String mLink;

        /**
         * Creates a blank builder.
         */
        public Builder() {
        }

        /**
         * Creates a builder initialised with the values of the given carousel footer link.
         *
         * @param links The carousel footer link to initialise the builder from.
         */
        public Builder(CarouselFooterLinks links) {
            mLinkText = links.mLinkText;
            mLink = links.mLink;
        }

        /**
         * @return the build carousel footer link
         */
        public CarouselFooterLinks build() {
            // Setters are public, so a link can be built without JSON. build() does not call
            // isValid, so a link without a URL is still built.
            return new CarouselFooterLinks(this);
        }

        @JsonProperty("link")
        public Builder link(String link) {
            // Stored as given; the string is not parsed or checked as a URL.
            mLink = link;
            return this;
        }

        @JsonProperty("linkText")
        public Builder linkText(String linkText) {
            mLinkText = linkText;
            return this;
        }

    }
}

package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Carousel footer
 *
 */

@JsonDeserialize(builder = CarouselFooter.Builder.class)
public class CarouselFooter {

    private final String mSubscriptionTermsTitle;
    private final String mSubscriptionTermsText;
    private final List<CarouselFooterLinks> mFooterLinks;

    private CarouselFooter(Builder builder) {
        mSubscriptionTermsTitle = builder.mSubscriptionTermsTitle;
        mSubscriptionTermsText = builder.mSubscriptionTermsText;
        // Links pass through CollectionUtils.safeCopy, while the two text fields are kept as given
        // and may be null.
        mFooterLinks = CollectionUtils.safeCopy(builder.mFooterLinks);
    }

    /**
     * Returns a new builder for {@link CarouselFooter} objects.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return all footer links
     */
    public List<CarouselFooterLinks> getFooterLinks() {
        // Links are not filtered by their own isValid, so entries without a URL can be returned.
        return mFooterLinks;
    }

    /**
     * @return the subscription terms text
     */
    public String getSubscriptionTermsText() {
        return mSubscriptionTermsText;
    }

    /**
     * @return the title of the subscription terms
     */
    public String getSubscriptionTermsTitle() {
        return mSubscriptionTermsTitle;
    }

    /**
     * Returns a new builder initialised with the values of this object.
     *
     * @return a new builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Footer builder
     */
    public static final class Builder {

        private String mSubscriptionTermsTitle;
        private String mSubscriptionTermsText;
        private List<CarouselFooterLinks> mFooterLinks;

        /**
         * Creates a blank builder.
         */
        public Builder() {
        }

        /**
         * Creates a builder initialised with the values of the given carousel footer.
         *
         * @param footer The carousel footer to initialise the builder from.
         */
        public Builder(CarouselFooter footer) {
            mSubscriptionTermsTitle = footer.mSubscriptionTermsTitle;
            mSubscriptionTermsText = footer.mSubscriptionTermsText;
            // Uses the same safeCopy as the constructor, so both directions treat the list alike.
            mFooterLinks = CollectionUtils.safeCopy(footer.mFooterLinks);
        }

        /**
         * @return the build carousel footer.
         */
        public CarouselFooter build() {
            // Nothing is checked here, so a footer with every field null is accepted.
            return new CarouselFooter(this);
        }

        /**
         * Unlike the Carousel and CarouselButton builders, these setters are public. Footers can
         * therefore be built by hand as well as from JSON.
         */
        @JsonProperty("footerLinks")
        public Builder footerLinks(List<CarouselFooterLinks> footerLinks) {
            mFooterLinks = footerLinks;
            return this;
        }

        @JsonProperty("subscriptionTermsText")
        public Builder subscriptionTermsText(String subscriptionTermsText) {
            mSubscriptionTermsText = subscriptionTermsText;
            return this;
        }

        @JsonProperty("subscriptionTermsTitle")
        public Builder subscriptionTermsTitle(String subscriptionTermsTitle) {
            mSubscriptionTermsTitle = subscriptionTermsTitle;
            return this;
        }
    }
}

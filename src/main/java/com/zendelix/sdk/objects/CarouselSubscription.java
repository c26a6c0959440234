package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Subscription of a carousel
 *
 */

@JsonDeserialize(builder = CarouselSubscription.Builder.class)
public class CarouselSubscription implements Validatable {

    private final String mTitle;
    private final String mId;
    private final String mPaymentText;

    private CarouselSubscription(Builder builder) {
        mTitle = builder.mTitle;
        mId = builder.mId;
        mPaymentText = builder.mPaymentText;
    }

    /**
     * Returns a new builder for {@link CarouselSubscription} objects.
     *
     * @return a new builder.
     */
    public Builder builder() {
        // Unlike the other models, this is an instance method, so it needs an existing
        // subscription. The builder it returns is blank, not filled from that subscription.
        return new Builder();
    }

    /**
     * @return the identifier of the subscription
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the payment text
     */
    public String getPaymentText() {
        return mPaymentText;
    }

    /**
     * @return the title of the subscription
     */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // The id alone decides validity; title and payment text are optional.
        return mId != null;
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
     * Subscription builder.
     */
    public static final class Builder {

        private String mTitle;
        private String mId;
        private String mPaymentText;

        /**
         * Creates a blank builder.
         */
        public Builder() {
        }

        /**
         * Creates a builder initialised with the values of the given carousel subscription.
         *
         * @param subscription The carousel subscription to initialise the builder from
         */
        public Builder(CarouselSubscription subscription) {
            mTitle = subscription.mTitle;
            mId = subscription.mId;
            mPaymentText = subscription.mPaymentText;
        }

        /**
         * Setters are private, so only deserialisation can fill a builder. build() is public and
         * runs no check, so it also returns subscriptions with a null id.
         */
        @JsonProperty("id")
        private Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("paymentText")
        private Builder paymentText(String paymentText) {
            mPaymentText = paymentText;
            return this;
        }

        @JsonProperty("title")
        private Builder title(String title) {
            mTitle = title;
            return this;
        }

        public CarouselSubscription build() {
            return new CarouselSubscription(this);
        }

    }
}

package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Button model of a carousel
 *
 */

@JsonDeserialize(builder = CarouselButton.Builder.class)
public class CarouselButton {

    private final String mButtonText;
    /**
     * Defaults to false when the JSON has no isHighlighted key.
     */
    private final boolean mIsHighlighted;
    private final CarouselSubscription mSubscription;

    private CarouselButton(Builder builder) {
        mButtonText = builder.mButtonText;
        mIsHighlighted = builder.mIsHighlighted;
        mSubscription = builder.mSubscription;
    }

    /**
     * Returns a new builder for {@link CarouselButton} objects.
     *
     * @return a new builder
     */
    public static Builder builder() {
        // Setters are private, so outside deserialisation this builder only produces a button with
        // no text, no subscription and highlighting off.
        return new Builder();
    }

    /**
     * @return the button text
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * @return the subscription
     */
    public CarouselSubscription getSubscription() {
        return mSubscription;
    }

    /**
     * @return if the button is highlighted
     */
    @JsonProperty("isHighlighted")
    public boolean isHighlighted() {
        // Without the annotation, Jackson would write this getter under the key highlighted. The
        // explicit name keeps output under the same key the builder reads.
        return mIsHighlighted;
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
     * Button builder
     */
    public static final class Builder {

        private String mButtonText;
        private boolean mIsHighlighted;
        private CarouselSubscription mSubscription;

        /**
         * Creates a blank builder.
         */
        public Builder() {
        }

        /**
         * Creates a builder initialised with the values of the given carousel button.
         * @param button The carousel button to initialise the builder from.
         */
        public Builder(CarouselButton button) {
            mButtonText = button.mButtonText;
            // References are copied as they are, so the new builder shares the same subscription
            // object.
            mIsHighlighted = button.mIsHighlighted;
            mSubscription = button.mSubscription;
        }

        @JsonProperty("buttonText")
        private Builder buttonText(String buttonText) {
            mButtonText = buttonText;
            return this;
        }

        @JsonProperty("isHighlighted")
        private Builder isHighlighted(boolean isHighlighted) {
            mIsHighlighted = isHighlighted;
            return this;
        }

        @JsonProperty("subscription")
        private Builder subscription(CarouselSubscription subscription) {
            mSubscription = subscription;
            return this;
        }

        /**
         * @return the build object
         */
        public CarouselButton build() {
            return new CarouselButton(this);
        }
    }
}

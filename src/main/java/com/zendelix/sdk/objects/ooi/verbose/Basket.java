package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @see OoiDetailed#builder()
 * @see BasketSnippet
 */
@JsonDeserialize(builder = Basket.Builder.class)
public class Basket extends BasketSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;

    /**
     * @see OoiDetailed#builder()
     */
    private Basket(final Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
    }

    /**
     * @see OoiDetailed#asSnippet()
     */
    @Override
    public BasketSnippet asSnippet() {
        return new BasketSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return A new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @see OoiDetailed#apply(OoiDetailedAction)
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Baskets have currently no coordinates.
     *
     * @return Nothing
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        // Always null, not an empty list, so callers must check before iterating. The builder's
        // coordinates() ignores its argument, so nothing can set this.
        return null;
    }

    /**
     * @see OoiDetailed#getImages()
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * @see OoiDetailed#getTexts()
     */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * There's no winter here
     *
     * @return False
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Always false; the builder ignores any isWinter value it receives.
        return false;
    }

    public static final class Builder
            extends BasketBaseBuilder<Builder, Basket>
            implements OoiDetailedBuilder<Builder, Basket> {

        private List<Image> mImages;
        private Texts mTexts;

        public Builder() {
            type(OoiType.BASKET);

            // Starts with an empty list so addImage() works without images(). Texts stay null
            // until texts() is called.
            mImages = new ArrayList<>();
        }

        public Builder(Basket other) {
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            // Texts are assigned by reference, while the image list goes through
            // CollectionUtils.safeCopy.
            mTexts = other.mTexts;
        }

        /**
         * Adds an image at the end of the images list.
         *
         * @param image The image to add
         * @return The builder
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        /**
         * Adds an image to the images list.
         *
         * @param image The image to add
         * @param atEnd If true, the image is added as last image in the list. If false, the image is added as first image.
         * @return The builder
         */
        @Override
        public Builder addImage(Image image, boolean atEnd) {
            OoiUtils.addImage(mImages, image, atEnd);

            return this;
        }

        /**
         * This builder does not support the coordinates property in detailed content.
         *
         * @return The builder
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            // Ignores the value and only warns on stderr, so JSON with a coordinates key still
            // deserializes and getCoordinates() stays null.
            System.err.println("This type does not support the coordinates property");

            return this;
        }

        /**
         * @see OoiDetailed#getImages()
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list, dropping any images added earlier. Call this before addImage().
            mImages = images;

            return this;
        }

        /**
         * There's no winter here
         *
         * @return The builder
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Ignores the value so JSON with an isWinter key still deserializes; it only prints a
            // warning to stderr.
            System.err.println("This type does not support the isWinter property");

            return this;
        }

        /**
         * Removes an image from the basket's images list.
         *
         * @param image The image to remove
         * @return The builder
         */
        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);

            return this;
        }

        /**
         * @see OoiDetailed#getTexts()
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;

            return this;
        }

        /**
         * @return The new {@link Basket}
         */
        @Override
        public Basket build() {
            return new Basket(this);
        }

        /**
         * Returns this builder.
         */
        @Override
        public Builder self() {
            return this;
        }
    }

}

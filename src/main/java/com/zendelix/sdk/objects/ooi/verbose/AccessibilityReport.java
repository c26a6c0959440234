package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed accessibility report that adds images and coordinates to the snippet. The constructor
 * is private, so instances come only from Builder.
 */
@JsonDeserialize(builder = AccessibilityReport.Builder.class)
public class AccessibilityReport extends AccessibilityReportSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;

    /**
     * @see OoiDetailed#builder()
     */
    private AccessibilityReport(final Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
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
     * @see OoiDetailed#asSnippet()
     */
    @Override
    public OoiSnippet asSnippet() {
        // Returns a plain AccessibilityReportSnippet built from this report, not a detailed
        // object.
        return new AccessibilityReportSnippet.Builder(this).build();
    }

    /**
     * @see OoiDetailed#getCoordinates()
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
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
    @JsonIgnore
    public Texts getTexts() {
        // This type has no texts. The method always returns null, and @JsonIgnore keeps it out of
        // serialized output.
        return null;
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
            extends AccessibilityReportBaseBuilder<Builder, AccessibilityReport>
            implements OoiDetailedBuilder<Builder, AccessibilityReport> {

        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;

        public Builder() {
            type(OoiType.ACCESSIBILITY_REPORT);

            // Starts with an empty list so addImage() works on a fresh builder. Coordinates stay
            // null until coordinates() is called.
            mImages = new ArrayList<>();
        }

        public Builder(AccessibilityReport other) {
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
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
         * @see OoiDetailed#getCoordinates()
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;

            return this;
        }

        /**
         * @see OoiDetailed#getImages()
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list wholesale, so images added earlier through addImage() are dropped.
            // Call this before addImage().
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
            // Accepts and ignores the value, so JSON carrying an isWinter key still deserializes;
            // it only prints a warning to stderr.
            System.err.println("This type does not support the isWinter property");

            return this;
        }

        /**
         * Removes an image from the report's images list.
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
         * There are no Texts on this type.
         *
         * @see OoiDetailed#getTexts()
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            // Ignores the value and only warns, so a texts key in JSON does not stop
            // deserialization, and getTexts() stays null.
            System.err.println("This type does not support the texts property");

            return this;
        }

        /**
         * @return The new {@link AccessibilityReport}
         */
        @Override
        public AccessibilityReport build() {
            return new AccessibilityReport(this);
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

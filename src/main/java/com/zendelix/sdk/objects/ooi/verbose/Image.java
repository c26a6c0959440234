package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extended properties for {@link OoiType#IMAGE Image} type.
 */
@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet
        implements OoiDetailed {

    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final String mDownloadUrl;

    private Image(Builder builder) {
        super(builder);

        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mDownloadUrl = builder.mDownloadUrl;
    }

    /**
     * Creates a new builder of the correct type to modify the object.
     *
     * @return a new builder with this object as basis
     *
     * @see Builder
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new empty builder of the correct type to build the object from scratch.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ImageSnippet asSnippet() {
        return new ImageSnippet.Builder(this).build();
    }

    /**
     * Coordinates of the object.
     *
     * @return the object coordinates
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * The image download URL.
     *
     * @return the image URL
     */
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    @JsonIgnore
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    /**
     * The texts.
     *
     * @return the texts
     */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * This is always false and kept out of the JSON. Builder.isWinter(boolean) ignores its
     * argument, so no other value can be set.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    /**
     * Builder for {@link Image}s.
     */
    public static final class Builder extends ImageBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {

        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private String mDownloadUrl;

        /**
         * Default constructor.
         */
        public Builder() {
            // No image list is created, since this type rejects images.
            type(OoiType.IMAGE);
        }

        /**
         * Creates a new builder with all properties of the given object.
         *
         * @param base the base object
         */
        public Builder(Image base) {
            super(base);

            mTexts = base.mTexts;
            mCoordinates = CollectionUtils.safeCopy(base.mCoordinates);
            mDownloadUrl = base.mDownloadUrl;
        }

        /**
         * This overload is chosen whenever the argument's static type is ImageSnippet, even for an
         * Image instance. Texts, coordinates and downloadUrl then stay null.
         */
        public Builder(ImageSnippet base) {
            super(base);
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("downloadUrl")
        public Builder downloadUrl(String downloadUrl) {
            this.mDownloadUrl = downloadUrl;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // This prints a notice and keeps nothing, so JSON carrying an "images" key still
            // deserializes without failing. addImage and removeImage behave the same way.
            System.err.println("This type does not support the images property");
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return this.addImage(image, true);
        }

        @Override
        public Image build() {
            return new Image(this);
        }

        @Override
        public Builder addImage(Image image, boolean withFirstImage) {
            System.err.println("This type does not support the images property");
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            System.err.println("This type does not support the images property");
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

}

package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extended properties for {@link OoiType#KNOWLEDGE_PAGE} type.
 */
@JsonDeserialize(builder = KnowledgePage.Builder.class)
public class KnowledgePage extends KnowledgePageSnippet
        implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<PageContent> mPageContents;

    private KnowledgePage(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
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

    /**
     * The snippet builder sees only the snippet fields, so images, texts and page contents are not
     * carried over.
     */
    @Override
    public KnowledgePageSnippet asSnippet() {
        return new KnowledgePageSnippet.Builder(this).build();
    }

    /**
     * This always returns null, not an empty list. This type has no coordinates, and
     * coordinates(...) on the builder discards its input, so callers must check for null.
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    /**
     * Images related to this KnowledgePage.
     *
     * @return the related images
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The page contents.
     *
     * @return the list of page contents
     */
    public List<PageContent> getPageContents() {
        return mPageContents;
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
     * This is always false. Unlike in Image, it is still written to JSON as "isWinter", so reading
     * that JSON back reaches Builder.isWinter, which prints a notice and keeps nothing.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return false;
    }

    /**
     * Builder for {@link KnowledgePage}s.
     */
    public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePage> implements OoiDetailedBuilder<Builder, KnowledgePage> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<PageContent> mPageContents;

        /**
         * Default constructor.
         */
        public Builder() {
            // The type is fixed here, and mImages starts empty so addImage and removeImage have a
            // list to hand to OoiUtils. Texts and page contents stay null until they are set.
            type(OoiType.KNOWLEDGE_PAGE);
            mImages = new ArrayList<>();
        }

        /**
         * Creates a new builder with all properties of the given object.
         *
         * @param base the base object
         */
        public Builder(KnowledgePage base) {
            super(base);

            mImages = CollectionUtils.safeCopy(base.mImages);
            mTexts = base.mTexts;
            mPageContents = CollectionUtils.safeCopy(base.mPageContents);
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            // This prints a notice and keeps nothing, so input with a "coordinates" key still
            // deserializes; getCoordinates() stays null either way.
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // The list is stored as given, and later addImage and removeImage calls modify this
            // caller-supplied list.
            this.mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents) {
            this.mPageContents = pageContents;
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
        public Builder addImage(Image image, boolean withFirstImage) {
            OoiUtils.addImage(this.mImages, image, withFirstImage);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public KnowledgePage build() {
            return new KnowledgePage(this);
        }

    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

}

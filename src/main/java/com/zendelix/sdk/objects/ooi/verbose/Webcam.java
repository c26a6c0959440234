/*
 * Holds the full detail record of a webcam content item. It extends the webcam snippet with texts,
 * images, coordinates, a winter flag, an embed URL, a contact and related regions. Every field is
 * final and set once from the nested Builder. Jackson also uses that Builder to read JSON, through
 * @JsonDeserialize and the @JsonProperty setters. newBuilder turns an instance back into a Builder
 * for edits, and asSnippet narrows it to the snippet type. apply passes the instance to the Webcam
 * overload of a detailed-item visitor.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * A webcam with its live picture page.
 */
@JsonDeserialize(builder = Webcam.Builder.class)
public class Webcam extends WebcamSnippet implements OoiDetailed {

    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final String mEmbedUrl;
    private final Contact mContact;
    private final List<RelatedRegion> mRegions;

    /**
     * Private, so build() is the only way in. The three lists pass through
     * CollectionUtils.safeCopy, while texts and contact are kept as the same references the
     * builder held.
     */
    private Webcam(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mEmbedUrl = builder.mEmbedUrl;
        mContact = builder.mContact;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a new Builder from this instance. Setters called on it change only that builder, and
     * build() then yields a separate Webcam.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns the same Builder that newBuilder gives, typed through the detailed-builder interface
     * for callers that only know OoiDetailed.
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder() {
        return newBuilder();
    }

    /**
     * The snippet form; it is a plain WebcamSnippet, not a Webcam.
     */
    @Override
    public WebcamSnippet asSnippet() {
        return new WebcamSnippet.Builder(this).build();
    }

    /**
     * handle(this) is resolved at compile time against the static type Webcam. A subclass that
     * does not override apply still reaches the Webcam overload.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * By default Jackson names a boolean isWinter() getter "winter". The annotation keeps the name
     * "isWinter", which matches the builder setter, so a written Webcam reads back with the flag
     * intact.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public String getEmbedUrl() {
        return mEmbedUrl;
    }

    public Contact getContact() {
        return mContact;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public static final class Builder extends WebcamBaseBuilder<Builder, Webcam> implements OoiDetailedBuilder<Builder, Webcam> {

        private Texts mTexts;
        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private String mEmbedUrl;
        private Contact mContact;
        private List<RelatedRegion> mRegions;

        /**
         * Both builder() and Jackson start here. The type is fixed to WEBCAM, and images gets a
         * new list so addImage can run before any images(...) call. Coordinates, regions, texts,
         * contact and embed URL start null.
         */
        public Builder() {
            type(OoiType.WEBCAM);
            mImages = new ArrayList<>();
        }

        /**
         * The snippet fields, type included, come only through super(src). Unlike the no-arg
         * constructor, this one does not call type(...).
         */
        public Builder(Webcam src) {
            super(src);
            mTexts = src.mTexts;
            mImages = CollectionUtils.safeCopy(src.mImages);
            mCoordinates = CollectionUtils.safeCopy(src.mCoordinates);
            mIsWinter = src.mIsWinter;
            mEmbedUrl = src.mEmbedUrl;
            mContact = src.mContact;
            mRegions = CollectionUtils.safeCopy(src.mRegions);
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list that addImage and removeImage later hand to OoiUtils, so those
            // calls act on the list passed here.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("embedUrl")
        public Builder embedUrl(String embedUrl) {
            mEmbedUrl = embedUrl;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            mContact = contact;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * Same as addImage(image, true), so a single-argument call always asks for the front
         * position.
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean toFront) {
            OoiUtils.addImage(mImages, image, toFront);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Webcam build() {
            return new Webcam(this);
        }
    }
}

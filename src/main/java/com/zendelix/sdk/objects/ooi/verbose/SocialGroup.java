/*
 * Detailed social-group model that Jackson deserializes through its nested Builder; code can also
 * pass a builder straight to the public constructor. The builder gathers texts, images,
 * coordinates, related regions and a winter flag. build() hands the builder to the constructor,
 * which takes the snippet-level values through super and then the detailed ones. newBuilder()
 * seeds a builder from an existing group for editing, and asSnippet() converts it to the lighter
 * snippet type. The default builder starts with a null image list and creates one on the first
 * addImage call.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed OOI of a social group
 */
@JsonDeserialize(builder = SocialGroup.Builder.class)
public class SocialGroup
        extends SocialGroupSnippet
        implements OoiDetailed
{

    private final Texts mTexts;

    private final List<Image> mImages;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    /**
     * False unless isWinter(true) was called on the builder, since the builder's boolean field
     * defaults to false.
     */
    private final boolean mIsWinter;

    /**
     * Public, so a filled builder can be passed here directly as well as through build(); super
     * must run first to set the snippet fields.
     */
    public SocialGroup(Builder builder)
    {
        super(builder);
        mIsWinter = builder.mIsWinter;
        mTexts = builder.mTexts;
        // The lists go through CollectionUtils.safeCopy, while texts and the winter flag are
        // stored as given.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
    }

    @Override
    public SocialGroupSnippet asSnippet()
    {
        // Goes through the snippet builder's constructor that takes an existing object, so the
        // result has the SocialGroupSnippet type rather than this detailed type.
        return new SocialGroupSnippet.Builder(this).build();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder()
    {
        // Returns the same builder as newBuilder(), typed as the generic detailed-builder
        // interface.
        return newBuilder();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Returns a new empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Basic builder to create a {@link SocialGroup}.
     */
    public static final class Builder
        extends SocialGroupBaseBuilder<Builder, SocialGroup>
        implements OoiDetailedBuilder<Builder, SocialGroup>
    {
        private Texts mTexts;
        private List<Image> mImages;
        private boolean mIsWinter;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            // Only the type is set here. mImages stays null until images(...) or addImage(...) is
            // called.
            type(OoiType.SOCIAL_GROUP);
        }

        public Builder(SocialGroup other)
        {
            // Seeds each detailed field from the existing group so an unchanged rebuild carries
            // its values. The lists are routed through CollectionUtils.safeCopy.
            super(other);
            mTexts = other.mTexts;
            mImages = CollectionUtils.safeCopy(other.mImages);
            mIsWinter = other.mIsWinter;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Uses true as the default flag for OoiUtils.addImage.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean isWebPropertyCaptchaSafe)
        {
            // Creates the list on first use because the default constructor leaves it null. For
            // example, builder().addImage(img) starts from null, gets an empty ArrayList, and then
            // hands it to OoiUtils.addImage.
            if (mImages == null)
            {
                mImages = new ArrayList<>();
            }
            OoiUtils.addImage(mImages, image, isWebPropertyCaptchaSafe);

            return this;
        }

        /**
         * List of related regions
         *
         * @param regions the new list of related regions
         * @return this builder instance
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            // Stores the reference as given; CollectionUtils.safeCopy is applied only when the
            // constructor runs at build().
            mRegions = regions;
            return this;
        }

        /**
         * Instantiates a new {@link SocialGroup} object with all the values
         * set in this builder.
         *
         * @return the final object
         */
        @Override
        public SocialGroup build()
        {
            return new SocialGroup(this);
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // Unlike some other detailed types, this setter keeps the value, and isWinter() on the
            // built group returns it.
            mIsWinter = isWinter;
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

    }

    //<editor-fold desc="Model (generated)">
    // **************************************** Model ****************************************

    @Override
    public void apply(OoiDetailedAction action)
    {
        // Passes this with its concrete static type, so overload resolution in the action picks
        // the social-group handler.
        action.handle(this);
    }

    /**
     * Route points
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Images
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * List of related regions
     */
    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * Texts
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * Convenience get method for the winter flag
     */
    @Override
    public boolean isWinter()
    {
        // Returns whatever the builder held at build(), false by default.
        return mIsWinter;
    }
    //</editor-fold>
}

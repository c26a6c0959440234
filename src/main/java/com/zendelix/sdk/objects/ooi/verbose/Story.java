package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed OOI of a story
 */
@JsonDeserialize(builder = Story.Builder.class)
public class Story
        extends StorySnippet
        implements OoiDetailed
{

    private final Texts mTexts;

    private final List<Image> mImages;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    private final boolean mIsWinter;

    private final List<IdObject> mOois;

    private final List<PageWidgetItem> mContentElements;

    /**
     * All five lists, including oois and contentElements, pass through safeCopy. Texts is shared
     * with the builder.
     */
    private Story(Builder builder)
    {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mOois = CollectionUtils.safeCopy(builder.mOois);
        mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
    }

    @Override
    public StorySnippet asSnippet()
    {
        // Built through the snippet builder's copy constructor from this object.
        return new StorySnippet.Builder(this).build();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder()
    {
        // Untyped variant for callers that only hold an OoiDetailed. It returns the same typed
        // builder as newBuilder().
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
     * Basic builder to create a {@link Story}.
     */
    public static final class Builder
        extends StoryBaseBuilder<Builder, Story>
        implements OoiDetailedBuilder<Builder, Story>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private List<IdObject> mOois;
        private List<PageWidgetItem> mContentElements;

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            // The type is fixed to STORY. Only the image list starts empty, so addImage works at
            // once. The other lists stay null until set.
            type(OoiType.STORY);
            mImages = new ArrayList<>();
        }

        /**
         * Used by newBuilder(). Every list passes through safeCopy, Texts is shared, and the
         * winter flag is copied as is.
         */
        public Builder(Story other)
        {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
            mIsWinter = other.mIsWinter;
            mOois = CollectionUtils.safeCopy(other.mOois);
            mContentElements = CollectionUtils.safeCopy(other.mContentElements);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Without an explicit flag, isWebPropertyCaptchaSafe defaults to true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean isWebPropertyCaptchaSafe)
        {
            OoiUtils.addImage(mImages, image, isWebPropertyCaptchaSafe);

            return this;
        }

        /**
         * List of page widget items
         *
         * @param contentElements the new list of page widget items
         * @return this builder instance
         */
        @JsonProperty("contentElements")
        public Builder contentElements(List<PageWidgetItem> contentElements)
        {
            // The list is kept as given and only passes through safeCopy in build().
            mContentElements = contentElements;
            return this;
        }

        /**
         * List of mixed objects
         *
         * @param oois the new list of mixed objects
         * @return this builder instance
         */
        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois)
        {
            // The list holds plain IdObject entries, so it may mix items of different types. It is
            // kept as given until build().
            mOois = oois;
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
            mRegions = regions;
            return this;
        }

        /**
         * Instantiates a new {@link Story} object with all the values
         * set in this builder.
         *
         * @return the final object
         */
        @Override
        public Story build()
        {
            return new Story(this);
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
            // Passing null replaces the empty list set by the no-argument constructor.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // The flag is stored and read back unchanged by isWinter().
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
        action.handle(this);
    }

    /**
     * List of page widget items
     */
    public List<PageWidgetItem> getContentElements()
    {
        return mContentElements;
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
     * List of mixed objects
     */
    public List<IdObject> getOois()
    {
        return mOois;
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
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter()
    {
        // Returns the builder's value, which is false when isWinter() was never called on it.
        return mIsWinter;
    }
    //</editor-fold>
}

/*
 * Holds the full detail record of a guide on top of the snippet fields from GuideSnippet,
 * including a GeoJSON geometry, paged contents, highlights and a top-10 list. Jackson deserializes
 * it through the nested Builder named in the class annotation, calling its annotated setters and
 * then build(), which hands the builder to the private constructor. Instances are read-only;
 * newBuilder() copies one into a Builder for edited copies, asSnippet() converts it to the snippet
 * type, and apply() passes it to a visitor-style action. Guides have no winter flag: the getter
 * always answers false and the builder setter discards its argument.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose guide type.
 *
 * @see OoiDetailed
 * @see Ooi
 */
@JsonDeserialize(builder = Guide.Builder.class)
public class Guide
    extends GuideSnippet
    implements OoiDetailed
{

    /**
     * Fixed at construction; lists come from CollectionUtils.safeCopy of the builder's lists,
     * while mTexts and mGeoJson are the builder's references.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    /**
     * Wildcard-typed, so a geometry of any GeoJsonGeometry parameterization can be stored here.
     */
    private final GeoJsonGeometry<?> mGeoJson;
    private final List<IdObject> mHighlights;
    private final List<PageContent> mPageContents;
    private final List<IdObject> mTop10;

    /**
     * super(builder) lets GuideSnippet take its values from the same builder before the detail
     * fields are read.
     */
    private Guide(Builder builder)
    {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mGeoJson = builder.mGeoJson;
        mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
        mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
        mTop10 = CollectionUtils.safeCopy(builder.mTop10);
    }

    /**
     * Builds a fresh GuideSnippet from this guide through the snippet builder's copy constructor.
     */
    @Override
    public GuideSnippet asSnippet()
    {
        return new GuideSnippet.Builder(this).build();
    }

    /**
     * Delegates to newBuilder() to satisfy OoiDetailed with a wildcard-typed builder.
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder()
    {
        return newBuilder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Overload resolution on the static type Guide selects the handle variant that best matches
     * guides.
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        action.handle(this);
    }

    /**
     * Returns this object's coordinates.
     */
    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Returns the GeoJSON geometry.
     */
    public GeoJsonGeometry<?> getGeoJson()
    {
        return mGeoJson;
    }

    /**
     * Returns highlighted locations.
     */
    public List<IdObject> getHighlights()
    {
        return mHighlights;
    }

    /**
     * Returns this object's images.
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Returns paged contents.
     */
    public List<PageContent> getPageContents()
    {
        return mPageContents;
    }

    /**
     * Returns this object's texts.
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * Returns a list of top 10 locations.
     */
    public List<IdObject> getTop10()
    {
        return mTop10;
    }

    /**
     * Always false, with no backing field; the annotation still writes the key as "isWinter" when
     * serialized.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return false;
    }

    /**
     * The generic parameters plus self() let setters inherited from GuidePageBaseBuilder return
     * this Builder for chaining.
     */
    public static final class Builder
        extends GuidePageBaseBuilder<Builder, Guide>
        implements OoiDetailedBuilder<Builder, Guide>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private GeoJsonGeometry<?> mGeoJson;
        private List<IdObject> mHighlights;
        private List<PageContent> mPageContents;
        private List<IdObject> mTop10;

        public Builder()
        {
            super();
            // Presets the GUIDE type, so an empty builder or JSON without a type still yields a
            // guide.
            type(OoiType.GUIDE);
            // Only the image list starts non-null, giving addImage and removeImage a list to work
            // on; the other lists stay null until set.
            mImages = new ArrayList<>();
        }

        /**
         * Copies a Guide's state: snippet values through super, lists via
         * CollectionUtils.safeCopy, texts and geometry by reference.
         */
        public Builder(Guide copyFrom)
        {
            super(copyFrom);
            mImages = CollectionUtils.safeCopy(copyFrom.mImages);
            mTexts = copyFrom.mTexts;
            mCoordinates = CollectionUtils.safeCopy(copyFrom.mCoordinates);
            mGeoJson = copyFrom.mGeoJson;
            mHighlights = CollectionUtils.safeCopy(copyFrom.mHighlights);
            mPageContents = CollectionUtils.safeCopy(copyFrom.mPageContents);
            mTop10 = CollectionUtils.safeCopy(copyFrom.mTop10);
        }

        /**
         * The coordinates of this object.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * The GeoJSON geometry.
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson)
        {
            mGeoJson = geoJson;
            return this;
        }

        /**
         * Highlighted locations.
         */
        @JsonProperty("highlights")
        public Builder highlights(List<IdObject> highlights)
        {
            mHighlights = highlights;
            return this;
        }

        /**
         * This object's images.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            // Swaps in the caller's list, so later addImage and removeImage calls act on that
            // list.
            mImages = images;
            return this;
        }

        /**
         * Paged contents.
         */
        @JsonProperty("pageContents")
        public Builder pageContents(List<PageContent> pageContents)
        {
            mPageContents = pageContents;
            return this;
        }

        /**
         * This property does not exist for this type. If called, the value is ignored.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // The supplied value is dropped and a message goes to standard error; because Jackson
            // maps the "isWinter" key here, deserializing guide JSON that contains that key prints
            // the message too, and the built Guide still reports false.
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * This object's texts.
         */
        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

        /**
         * The top 10 list.
         */
        @JsonProperty("top10")
        public Builder top10(List<IdObject> top10)
        {
            mTop10 = top10;
            return this;
        }

        /**
         * Removes the given image from the object's images.
         */
        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Convenience method to add the image. Checks if the image already exists, replaces
         * the image in this case. Use {@link #addImage(Image, boolean)} to explicitly
         * set the <code>replaceExisting</code> flag
         *
         * @see #addImage(Image, boolean)
         */
        @Override
        public Builder addImage(Image image)
        {
            // Uses replaceExisting true, so an image that is already present is replaced.
            return addImage(image, true);
        }

        /**
         * Convenience method to add the image. Checks if the image exists, replaces the
         * image (only when <code>replaceExisting</code> is true) or discards it (false).
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting)
        {
            OoiUtils.addImage(mImages, image, replaceExisting);
            return this;
        }

        @Override
        public Guide build()
        {
            // Creates a new Guide on every call from the builder's current values.
            return new Guide(this);
        }

        /**
         * Returns this so GuidePageBaseBuilder's generic setters can return the concrete Builder
         * type.
         */
        @Override
        public Builder self()
        {
            return this;
        }
    }

}

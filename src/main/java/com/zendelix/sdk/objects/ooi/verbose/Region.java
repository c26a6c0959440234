package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An OI of type {@code region}.
 */
@JsonDeserialize(builder = Region.Builder.class)
public class Region
    extends RegionSnippet
    implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final GeoJson mGeoJson;

    private final List<IdObject> mLiterature;

    private final List<IdObject> mMaps;

    private final List<IdObject> mHighlights;

    private final List<PageWidgetItem> mContentElements;

    /**
     * As in Poi, lists go through CollectionUtils.safeCopy, while Texts and GeoJson are shared by
     * reference with the builder.
     */
    private Region(final Builder builder) {
        super(builder);
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mGeoJson = builder.mGeoJson;
        this.mLiterature = CollectionUtils.safeCopy(builder.mLiterature);
        this.mMaps = CollectionUtils.safeCopy(builder.mMaps);
        this.mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
        this.mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
    }

    /**
     * Passing this with the static type Region makes the compiler choose the handle overload for a
     * Region argument.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * A list of {@link PageWidgetItem} content elements.
     *
     * @return the list of content elements
     */
    public List<PageWidgetItem> getContentElements() {
        return mContentElements;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * The geographical area as GeoJSON.
     *
     * @return the geometry of the region, or an empty polygon if none is set
     */
    public GeoJson getGeoJson() {
        // An unset geometry comes back as a newly built empty Polygon on every call, never null.
        // Because this is a getter, Jackson also writes that empty polygon when no geometry is
        // set. getGeoJsonString is the method that shows whether a geometry is set.
        return (mGeoJson != null) ? mGeoJson : Polygon.builder().build();
    }

    /**
     * Returns the GeoJSON string representation of the region {@link #getGeoJson()}.
     *
     * @return the GeoJSON as JSON string, or null if none is set
     * @see #getGeoJson()
     */
    @JsonIgnore
    public String getGeoJsonString() {
        // @JsonIgnore keeps this string out of serialized JSON, where the geometry already appears
        // through getGeoJson. Unlike getGeoJson, it returns null when no geometry is set.
        return (mGeoJson != null) ? mGeoJson.asJson() : null;
    }

    /**
     * The list of highlights in this region.
     *
     * @return the list of highlights
     */
    public List<IdObject> getHighlights() {
        return mHighlights;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * The list of literature for this region.
     *
     * @return the list of literature objects
     */
    public List<IdObject> getLiterature() {
        return mLiterature;
    }

    /**
     * The list of maps for this region.
     *
     * @return the list of maps
     */
    public List<IdObject> getMaps() {
        return mMaps;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Regions never carry the winter flag.
     *
     * @return false
     */
    @Override
    @JsonProperty(value = "isWinter")
    public boolean isWinter() {
        // Constant, because Builder.isWinter never stores its argument. A serialized Region
        // therefore always carries "isWinter": false.
        return false;
    }

    /**
     * A builder for Region objects.
     */
    public static final class Builder
        extends RegionBaseBuilder<Builder, Region>
        implements OoiDetailedBuilder<Builder, Region> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private GeoJson mGeoJson;

        private List<IdObject> mLiterature;

        private List<IdObject> mMaps;

        private List<IdObject> mHighlights;

        private List<PageWidgetItem> mContentElements;

        /**
         * Creates a builder instance with an empty list of images.
         */
        public Builder() {
            super();

            // The type is set here, so a Region from a fresh builder reports OoiType.REGION unless
            // type(...) is called again.
            type(OoiType.REGION);
            // Only the image list starts non-null, so addImage and removeImage have a list to work
            // on. The other lists and geoJson stay null until set.
            this.mImages = new ArrayList<>();
        }

        /**
         * Creates a builder instance initialized with the given Region.
         *
         * @param region the initial Region instance.
         */
        public Builder(final Region region) {
            // Seeds every Region field from an existing Region. newBuilder() uses this
            // constructor.
            super(region);
            this.mImages = CollectionUtils.safeCopy(region.mImages);
            this.mTexts = region.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(region.mCoordinates);
            this.mGeoJson = region.mGeoJson;
            this.mLiterature = CollectionUtils.safeCopy(region.mLiterature);
            this.mMaps = CollectionUtils.safeCopy(region.mMaps);
            this.mHighlights = CollectionUtils.safeCopy(region.mHighlights);
            this.mContentElements = CollectionUtils.safeCopy(region.mContentElements);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(final Image image, final boolean toFront) {
            OoiUtils.addImage(this.mImages, image, toFront);
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param coordinates the new list or null to remove it
         * @return this instance
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(final List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return self();
        }

        /**
         * This object is expected as in the description.
         *
         * @param geoJson the new object or null to remove it
         * @return this instance
         */
        @JsonProperty("geoJson")
        public Builder geoJson(final GeoJson geoJson) {
            this.mGeoJson = geoJson;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param highlights the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("highlights")
        public Builder highlights(final List<IdObject> highlights) {
            this.mHighlights = highlights;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param literature the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("literature")
        public Builder literature(final List<IdObject> literature) {
            this.mLiterature = literature;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param maps the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("maps")
        public Builder maps(final List<IdObject> maps) {
            this.mMaps = maps;
            return self();
        }

        /**
         * This list is expected as in the description.
         *
         * @param contentElements the new list or null to remove it
         * @return this instance
         */
        @JsonProperty("contentElements")
        public Builder contentElements(final List<PageWidgetItem> contentElements) {
            this.mContentElements = contentElements;
            return self();
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list outright, including images added earlier through addImage. Passing
            // null leaves mImages null.
            this.mImages = images;
            return self();
        }

        /**
         * Not supported by this type; only prints a warning.
         *
         * @return this instance
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // The argument is dropped. Deserializing JSON that has an isWinter key into a Region
            // prints this line to standard error, and isWinter() still returns false.
            System.err.println("This type does not support the isWinter property");
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return self();
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return self();
        }

        @Override
        public Builder addImage(Image image) {
            // The one-argument form always passes toFront = true.
            return addImage(image, true);
        }

        @Override
        public Region build() {
            // The builder is not changed by building, so it can be edited and built again.
            return new Region(this);
        }
    }

    /**
     * Creates a builder instance for such objects.
     *
     * @return the builder instance.
     */
    public static Region.Builder builder() {
        return new Region.Builder();
    }

    /**
     * Untyped variant required by the interface. It delegates to newBuilder() so both start from
     * this region's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The result is built by RegionSnippet.Builder, so it is a RegionSnippet instance and not a
     * Region.
     */
    @Override
    public RegionSnippet asSnippet() {
        return new RegionSnippet.Builder(this).build();
    }

}

package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed avalanche report that adds images, coordinates, a GeoJSON geometry and a history of
 * reports to the snippet. The constructor is private, so it is built only through Builder.
 */
@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport extends AvalancheReportSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final List<CoordinatesItem> mCoordinates;
    private final GeoJsonGeometry<?> mGeoJson;
    private final List<Report> mHistory;

    /**
     * @see OoiDetailed#builder()
     */
    private AvalancheReport(final Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);

        mGeoJson = builder.mGeoJson;
        mHistory = CollectionUtils.safeCopy(builder.mHistory);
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
     * @see #mGeoJson
     */
    public GeoJsonGeometry<?> getGeoJson() {
        // Never returns null. With no geometry set, each call builds a new empty Polygon, so
        // callers get distinct instances that do not compare as the same object.
        if (mGeoJson != null)
            return mGeoJson;

        // Return an empty geometry just to be nonnull
        return Polygon.builder().build();
    }

    /**
     * @see OoiDetailed#asSnippet()
     */
    @Override
    public OoiSnippet asSnippet() {
        return new AvalancheReportSnippet.Builder(this).build();
    }

    /**
     * @see OoiDetailed#getCoordinates()
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * @see #mGeoJson
     */
    @JsonIgnore
    public String getGeoJsonString() {
        // Unlike getGeoJson(), this returns null when no geometry is set, rather than the JSON of
        // an empty polygon.
        return mGeoJson != null ? mGeoJson.asJson() : null;
    }

    /**
     * @see #mHistory
     */
    public List<Report> getHistory() {
        return mHistory;
    }

    /**
     * @see OoiDetailed#getImages()
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * Texts live on the report, not on this object, so this relies on getReport() being non-null.
     */
    @Override
    @JsonIgnore
    public Texts getTexts() {
        return getReport().getTexts();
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
            extends AvalancheRegionBaseBuilder<Builder, AvalancheReport>
            implements OoiDetailedBuilder<Builder, AvalancheReport> {

        private List<Image> mImages;
        private List<CoordinatesItem> mCoordinates;
        private GeoJsonGeometry<?> mGeoJson;
        private List<Report> mHistory;

        public Builder() {
            type(OoiType.AVALANCHE_REPORT);

            // Starts with an empty list so addImage() works on a fresh builder. Coordinates,
            // geoJson and history stay null until they are set.
            mImages = new ArrayList<>();
        }

        public Builder(AvalancheReport other) {
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);

            mGeoJson = other.mGeoJson;
            mHistory = CollectionUtils.safeCopy(other.mHistory);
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
         * @see AvalancheReport#getGeoJson()
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson) {
            mGeoJson = geoJson;

            return this;
        }

        /**
         * @see AvalancheReport#getHistory()
         */
        @JsonProperty("history")
        public Builder history(List<Report> history) {
            mHistory = history;

            return this;
        }

        /**
         * @see OoiDetailed#getImages()
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list wholesale, so images added earlier are dropped. Call this before
            // addImage().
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
         * @see OoiDetailed#getTexts()
         */
        @Override
        public Builder texts(Texts texts) {
            // Stores texts by rebuilding the report, starting from mReport.newBuilder() when a
            // report is set, or from a blank report otherwise. A later report() call replaces the
            // whole report, texts included, so call texts() after report().
            return report((mReport != null ? mReport.newBuilder() : Report.builder())
                    .texts(texts)
                    .build());
        }

        /**
         * @return The new {@link AvalancheReport}
         */
        @Override
        public AvalancheReport build() {
            return new AvalancheReport(this);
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

/*
 * Models a cross-country ski run in full detail, with its geometry, season flags, floodlight,
 * snowmaking and timekeeping flags, plus images, texts and coordinates. It also provides the
 * builder that fills these from code or through Jackson. build() passes the builder to the private
 * constructor, which copies every value into final fields; newBuilder() reverses this for edited
 * copies. Unlike the condition type, the geometry getter returns null when nothing was set. Every
 * boolean flag reads false unless its setter was called.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed cross country ski run object.
 *
 * @see Builder
 */
@JsonDeserialize(builder = CrossCountrySkiRun.Builder.class)
public class CrossCountrySkiRun
        extends CrossCountrySkiRunSnippet
        implements WinterSportsTrackOoiDetailed {

    /**
     * Fixed once in the constructor; a changed run must be made through newBuilder() and build().
     */
    private final GeoJson mGeoJson;
    private final boolean mIsSummer;
    private final boolean mHasFloodlight;
    private final boolean mHasSnowmaking;
    private final boolean mHasTimekeeping;
    private final boolean mIsWinter;

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    /**
     * super(builder) fills the snippet-level fields first. The flags and geometry are copied
     * directly, and the image and coordinate lists pass through CollectionUtils.safeCopy.
     */
    private CrossCountrySkiRun(Builder builder) {
        super(builder);

        mGeoJson = builder.mGeoJson;
        mIsSummer = builder.mIsSummer;
        mHasFloodlight = builder.mHasFloodlight;
        mHasSnowmaking = builder.mHasSnowmaking;
        mHasTimekeeping = builder.mHasTimekeeping;
        mIsWinter = builder.mIsWinter;

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The geometry of the ski run as geojson.
     */
    @Override
    public GeoJson getGeoJson() {
        // May return null: there is no empty-geometry fallback here, so callers that draw the run
        // must check for it.
        return mGeoJson;
    }

    /**
     * Returns {@code true} when the ski run is also available during summer.
     */
    @JsonProperty("isSummer")
    public boolean isSummer() {
        return mIsSummer;
    }

    /**
     * False unless the builder's hasFloodlight was called with true; the same default holds for
     * hasTimekeeping below.
     */
    @JsonProperty("hasFloodlight")
    public boolean hasFloodlight() {
        return mHasFloodlight;
    }

    /**
     * Returns {@code true} if there is snowmaking on this {@link CrossCountrySkiRun}.
     */
    @JsonProperty("hasSnowmaking")
    public boolean hasSnowmaking() {
        return mHasSnowmaking;
    }

    @JsonProperty("hasTimekeeping")
    public boolean hasTimekeeping() {
        return mHasTimekeeping;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Stored as given, unlike the challenge and comment types, whose winter flag is a constant.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Typed as CrossCountrySkiRun here, so the matching handle overload is chosen.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        return newBuilder();
    }

    /**
     * Builds a CrossCountrySkiRunSnippet through the snippet builder's copy constructor, seeded
     * from this object.
     */
    @Override
    public CrossCountrySkiRunSnippet asSnippet() {
        return new CrossCountrySkiRunSnippet.Builder(this).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Builder for {@link CrossCountrySkiRun} objects.
     */
    public static final class Builder
            extends CrossCountrySkiRunSnippet.CrossCountrySkiRunBaseBuilder<Builder, CrossCountrySkiRun>
            implements OoiDetailedBuilder<Builder, CrossCountrySkiRun> {

        private List<Image> mImages;
        private GeoJson mGeoJson;
        private boolean mIsSummer;
        private boolean mHasFloodlight;
        private boolean mHasSnowmaking;
        private boolean mHasTimekeeping;
        private boolean mIsWinter;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Jackson creates builders through this constructor as well, so every parsed run is typed
         * CROSS_COUNTRY_SKI_RUN before its JSON keys are applied.
         */
        public Builder() {
            // Fix the ooi type
            type(OoiType.CROSS_COUNTRY_SKI_RUN);

            // Only images get a starting empty list. Geometry, texts and coordinates stay null,
            // and every flag stays false until set.
            mImages = new ArrayList<>();
        }

        /**
         * Copies all six scalar fields and the texts directly, and the image and coordinate lists
         * through CollectionUtils.safeCopy.
         */
        public Builder(CrossCountrySkiRun copy) {
            super(copy);

            mGeoJson = copy.mGeoJson;
            mIsSummer = copy.mIsSummer;
            mHasFloodlight = copy.mHasFloodlight;
            mHasSnowmaking = copy.mHasSnowmaking;
            mHasTimekeeping = copy.mHasTimekeeping;
            mIsWinter = copy.mIsWinter;

            mImages = CollectionUtils.safeCopy(copy.mImages);
            mTexts = copy.mTexts;
            mCoordinates = CollectionUtils.safeCopy(copy.mCoordinates);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Inserts at the front by delegating to the two-argument form with true.
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean atFront) {
            OoiUtils.addImage(mImages, image, atFront);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        /**
         * Sets only the winter flag and leaves isSummer untouched.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        /**
         * Replaces the list outright; images added earlier through addImage are lost.
         */
        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        @JsonProperty("isSummer")
        public Builder isSummer(boolean isSummer) {
            mIsSummer = isSummer;
            return this;
        }

        @JsonProperty("hasFloodlight")
        public Builder hasFloodlight(boolean hasFloodlight) {
            mHasFloodlight = hasFloodlight;
            return this;
        }

        @JsonProperty("hasSnowmaking")
        public Builder hasSnowmaking(boolean hasSnowmaking) {
            mHasSnowmaking = hasSnowmaking;
            return this;
        }

        @JsonProperty("hasTimekeeping")
        public Builder hasTimekeeping(boolean hasTimekeeping) {
            mHasTimekeeping = hasTimekeeping;
            return this;
        }

        /**
         * Stored as given and later returned by getCoordinates(). Null is kept as null.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * Each call builds a new run from the current builder state, so later setter calls do not
         * affect runs already built.
         */
        @Override
        public CrossCountrySkiRun build() {
            return new CrossCountrySkiRun(this);
        }
    }
}

/*
 * Holds the full detail record of a ski run on top of the fields inherited from SkiRunSnippet. It
 * is built only through the nested Builder, which Jackson also uses to read JSON. The Builder
 * collects coordinates, images, texts, an optional GeoJson shape and five boolean flags, and
 * build() hands them to the private constructor. newBuilder() loads an existing run back into a
 * Builder for edits, asSnippet() narrows it to the snippet type, and apply() passes it to an
 * OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ski run data object
 *
 * @see SkiRunSnippet
 * @see WinterSportsTrackOoiDetailed
 */
@JsonDeserialize(builder = SkiRun.Builder.class)
public class SkiRun extends SkiRunSnippet implements WinterSportsTrackOoiDetailed {

    @NonNull
    private final List<CoordinatesItem> mCoordinates;

    @Nullable
    private final GeoJson mGeoJson;

    @NonNull
    private final List<Image> mImages;

    /**
     * Each flag is false unless its builder setter was called or its JSON key was present, because
     * boolean builder fields default to false.
     */
    private final boolean mIsWinter;
    private final boolean mHasFloodlight;
    private final boolean mHasSnowmaking;
    private final boolean mHasTimekeeping;
    private final boolean mIsSummer;

    @Nullable
    private final Texts mTexts;

    /**
     * The snippet constructor runs first. The two lists pass through CollectionUtils.safeCopy,
     * while GeoJson and Texts are taken by reference from the builder.
     */
    private SkiRun(Builder builder) {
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

    @NonNull
    @Override
    public SkiRunSnippet asSnippet() {
        // The result is a SkiRunSnippet built from this run, not a SkiRun.
        return new SkiRunSnippet.Builder(this).build();
    }

    @NonNull
    @Override
    public OoiDetailedBuilder newDetailedBuilder() {
        // Returns the same builder as newBuilder(), typed as the raw OoiDetailedBuilder interface.
        return newBuilder();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public static Builder builder() {
        // Returns a new Builder already typed as OoiType.SKI_RUN, with an empty image list and all
        // flags false.
        return new Builder();
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Passes this with static type SkiRun, so overload resolution picks the handle variant of
        // OoiDetailedAction that best matches SkiRun.
        action.handle(this);
    }

    @Nullable
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Nullable
    @Override
    public GeoJson getGeoJson() {
        // Returns the stored value as is, which may be null when neither the builder nor the JSON
        // supplied a shape.
        return mGeoJson;
    }

    @NonNull
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Nullable
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Returns the property if the ski run has floodlight.
     */
    @JsonProperty("hasFloodlight")
    public boolean hasFloodlight() {
        // Jackson detects only get- and is-prefixed getters by default. The annotation exposes
        // this has-prefixed method under the key hasFloodlight, matching the builder setter.
        return mHasFloodlight;
    }

    /**
     * Returns the property if the ski run has snow making.
     */
    @JsonProperty("hasSnowmaking")
    public boolean hasSnowmaking() {
        // Exposed under the key hasSnowmaking in the same way, so the serialized flag round-trips
        // through the builder setter of the same name.
        return mHasSnowmaking;
    }

    /**
     * Returns the property if the ski run has a timekeeping.
     */
    @JsonProperty("hasTimekeeping")
    public boolean hasTimekeeping() {
        return mHasTimekeeping;
    }

    /**
     * Returns the property if the ski run is a summer run.
     */
    @JsonProperty("isSummer")
    public boolean isSummer() {
        return mIsSummer;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Builder class for {@link SkiRun}s.
     *
     * @see SkiRun
     */
    public final static class Builder extends SkiRunBaseBuilder<Builder, SkiRun> implements OoiDetailedBuilder<Builder, SkiRun> {

        @NonNull
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private GeoJson mGeoJson;

        @NonNull
        private List<Image> mImages;

        private boolean mIsWinter;
        private boolean mHasFloodlight;
        private boolean mHasSnowmaking;
        private boolean mHasTimekeeping;
        private boolean mIsSummer;

        @Nullable
        private Texts mTexts;

        /**
         * Sets the type to OoiType.SKI_RUN and prepares an empty image list for addImage. The
         * coordinates list stays null until coordinates(...) is called.
         */
        public Builder() {
            type(OoiType.SKI_RUN);
            mImages = new ArrayList<>();
        }

        /**
         * super(skiRun) loads the inherited fields first. The lines after it copy the detail
         * fields in the same way the SkiRun constructor stores them.
         */
        public Builder(SkiRun skiRun) {
            super(skiRun);

            mGeoJson = skiRun.mGeoJson;
            mIsSummer = skiRun.mIsSummer;
            mHasFloodlight = skiRun.mHasFloodlight;
            mHasSnowmaking = skiRun.mHasSnowmaking;
            mHasTimekeeping = skiRun.mHasTimekeeping;
            mIsWinter = skiRun.mIsWinter;
            mImages = CollectionUtils.safeCopy(skiRun.mImages);
            mTexts = skiRun.mTexts;
            mCoordinates = CollectionUtils.safeCopy(skiRun.mCoordinates);
        }

        @Override
        @NonNull
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @NonNull
        @JsonProperty("geoJson")
        public Builder geoJson(@Nullable GeoJson geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the list that addImage and removeImage modify afterwards.
            mImages = images;
            return this;
        }

        /**
         * @see SkiRun#hasFloodlight()
         */
        @NonNull
        @JsonProperty("hasFloodlight")
        public Builder hasFloodlight(boolean hasFloodlight) {
            mHasFloodlight = hasFloodlight;
            return this;
        }

        /**
         * @see SkiRun#hasSnowmaking()
         */
        @NonNull
        @JsonProperty("hasSnowmaking")
        public Builder hasSnowmaking(boolean hasSnowmaking) {
            mHasSnowmaking = hasSnowmaking;
            return this;
        }

        /**
         * @see SkiRun#hasTimekeeping()
         */
        @NonNull
        @JsonProperty("hasTimekeeping")
        public Builder hasTimekeeping(boolean hasTimekeeping) {
            mHasTimekeeping = hasTimekeeping;
            return this;
        }

        /**
         * @see SkiRun#isSummer()
         */
        @NonNull
        @JsonProperty("isSummer")
        public Builder isSummer(boolean isSummer) {
            mIsSummer = isSummer;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        @Override
        @NonNull
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image) {
            // Passes addFirst as true.
            return addImage(image, true);
        }

        @NonNull
        @Override
        public SkiRun.Builder addImage(@NonNull Image image, boolean addFirst) {
            // Delegates to OoiUtils.addImage with this builder's mImages list.
            OoiUtils.addImage(mImages, image, addFirst);
            return this;
        }

        @NonNull
        @Override
        public SkiRun.Builder removeImage(@NonNull Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public SkiRun build() {
            // Builds a new SkiRun from the current builder state on every call.
            return new SkiRun(this);
        }
    }
}

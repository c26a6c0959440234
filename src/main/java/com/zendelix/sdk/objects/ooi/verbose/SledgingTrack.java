/*
 * Holds the full detail record of a sledging track on top of SledgingTrackSnippet: coordinates,
 * images, texts and an optional GeoJson shape. It is built only through the nested Builder, which
 * Jackson also uses to read JSON. The winter flag is fixed: the getter always returns true, and
 * the builder setter ignores its argument. getGeoJson never returns null.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This type is used for sledging tracks.
 * <p>
 * <b>Note: The sledging track does not support the isWinter property. Instead the property is read only and set to true.
 *
 * @see SledgingTrackSnippet
 * @see WinterSportsTrackOoiDetailed
 */
@JsonDeserialize(builder = SledgingTrack.Builder.class)
public class SledgingTrack extends SledgingTrackSnippet implements WinterSportsTrackOoiDetailed {

    @NonNull
    private final List<CoordinatesItem> mCoordinates;

    @Nullable
    private final GeoJson mGeoJson;

    @NonNull
    private final List<Image> mImages;

    @Nullable
    private final Texts mTexts;

    /**
     * No winter flag is stored; the snippet constructor runs first, then the two lists pass
     * through CollectionUtils.safeCopy and the other references are assigned as is.
     */
    private SledgingTrack(Builder builder) {
        super(builder);
        mGeoJson = builder.mGeoJson;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @NonNull
    @Override
    public SledgingTrackSnippet asSnippet() {
        // Builds a SledgingTrackSnippet from this track, so the result has the snippet type.
        return new SledgingTrackSnippet.Builder(this).build();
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
        return new Builder();
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Passes this with static type SledgingTrack, so overload resolution picks the handle
        // variant of OoiDetailedAction that best matches SledgingTrack.
        action.handle(this);
    }

    @NonNull
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @NonNull
    @Override
    public GeoJson getGeoJson() {
        // When a shape was set it is returned as stored. Otherwise each call builds a new
        // LineString from a builder with nothing set, so the @NonNull promise holds.
        if (mGeoJson != null) {
            return mGeoJson;
        }

        return LineString.builder().build();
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
     * Is winter sports
     *
     * @return always {@code true}, since the track is used for winter sports.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Returns a constant and reads no field, so neither the builder nor JSON input can change
        // it.
        return true;
    }

    /**
     * Builder class for {@link SledgingTrack}s.
     *
     * @see SledgingTrack
     */
    public final static class Builder extends SledgingTrackBaseBuilder<Builder, SledgingTrack>
            implements OoiDetailedBuilder<Builder, SledgingTrack> {

        @NonNull
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private GeoJson mGeoJson;
        @NonNull
        private List<Image> mImages;

        @Nullable
        private Texts mTexts;

        /**
         * Sets the type to OoiType.SLEDGING_TRACK and starts an empty image list for addImage.
         * Coordinates stay null until set.
         */
        public Builder() {
            type(OoiType.SLEDGING_TRACK);
            mImages = new ArrayList<>();
        }

        /**
         * super(sledgingTrack) loads the inherited fields. The lines after it reload the shape,
         * images, texts and coordinates, and there is no winter flag to copy.
         */
        public Builder(SledgingTrack sledgingTrack) {
            super(sledgingTrack);

            mGeoJson = sledgingTrack.mGeoJson;
            mImages = CollectionUtils.safeCopy(sledgingTrack.mImages);
            mTexts = sledgingTrack.mTexts;
            mCoordinates = CollectionUtils.safeCopy(sledgingTrack.mCoordinates);
        }

        @NonNull
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @NonNull
        @JsonProperty("geoJson")
        public Builder geoJson(@Nullable GeoJson geoJson) {
            // A null value is stored as is; the getter then substitutes a fresh LineString.
            mGeoJson = geoJson;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the list that later addImage and removeImage calls modify.
            mImages = images;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean winter) {
            // Writes a message to standard output and stores nothing, so a JSON isWinter value of
            // false is dropped and the track still reports true.
            System.out.println("This type does not support the isWinter property");
            return this;
        }

        @NonNull
        @Override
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
        public Builder addImage(@NonNull Image image, boolean addFirst) {
            // Delegates to OoiUtils.addImage with this builder's mImages list.
            OoiUtils.addImage(mImages, image, addFirst);
            return this;
        }

        @NonNull
        @Override
        public Builder removeImage(@NonNull Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public SledgingTrack build() {
            // Each call constructs a new SledgingTrack from the builder's current state.
            return new SledgingTrack(this);
        }
    }
}

/*
 * Holds the detailed form of a winter hiking track, adding images, texts, coordinates and GeoJSON
 * geometry to the fields inherited from WinterHikingTrackSnippet. Instances are made through the
 * nested Builder, which Jackson also uses for deserialization through its @JsonProperty setters.
 * newBuilder copies an instance back into a builder for editing, and asSnippet reduces it to the
 * lighter snippet type. The track always reports itself as winter, and the builder ignores any
 * isWinter value it is given.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The possible winter hiking track.</p>
 */
@JsonDeserialize(builder = WinterHikingTrack.Builder.class)
public class WinterHikingTrack extends WinterHikingTrackSnippet implements WinterSportsTrackOoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final GeoJson mGeoJson;

    /**
     * Initialize a new instance based on the given {@link Builder}.
     *
     * @param builder the builder
     * @see #newBuilder()
     */
    private WinterHikingTrack(Builder builder) {
        super(builder);

        // GeoJson and Texts are taken by reference, while both lists pass through
        // CollectionUtils.safeCopy.
        mGeoJson = builder.mGeoJson;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    /**
     * Returns the {@link WinterHikingTrackSnippet} for this {@link WinterHikingTrack}.
     */
    @Override
    public WinterHikingTrackSnippet asSnippet() {
        // The snippet builder reads only the fields that WinterHikingTrackSnippet declares, so
        // images, texts, coordinates and geoJson are left out of the result.
        return new WinterHikingTrackSnippet.Builder(this).build();
    }

    /**
     * Returns a new {@link OoiDetailedBuilder} instance based on this instance.
     *
     * @see #newBuilder()
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder() {
        return newBuilder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Double dispatch: passing this as a WinterHikingTrack lets the action pick its overload
        // for this type.
        action.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public GeoJson getGeoJson() {
        // A missing geometry is never returned as null; the fallback below is used instead.
        if (mGeoJson != null) {
            return mGeoJson;
        }

        // Each call without a stored geometry builds a new empty LineString, so two calls return
        // different instances.
        return LineString.builder().build();
    }


    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        // Fixed to true and serialized as isWinter, since the value is not stored in any field.
        return true;
    }

    /**
     * A builder for {@link WinterHikingTrack} instances.
     */
    public static final class Builder extends WinterHikingTrackBaseBuilder<Builder, WinterHikingTrack> implements OoiDetailedBuilder<Builder, WinterHikingTrack> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private GeoJson mGeoJson;

        /**
         * Initialize a new instance for the given {@link WinterHikingTrack}.
         *
         * @param winterHikingTrack the {@link WinterHikingTrack}
         */
        public Builder(WinterHikingTrack winterHikingTrack) {
            super(winterHikingTrack);
            mGeoJson = winterHikingTrack.mGeoJson;
            mImages = CollectionUtils.safeCopy(winterHikingTrack.mImages);
            mTexts = winterHikingTrack.mTexts;
            mCoordinates = CollectionUtils.safeCopy(winterHikingTrack.mCoordinates);
        }

        /**
         * Initialize a new, empty instance.
         */
        public Builder() {
            // A fresh builder defaults to WINTER_HIKING_TRACK. A later type(...) call replaces it.
            type(OoiType.WINTER_HIKING_TRACK);

            // Starting with an empty list lets addImage and removeImage work on a fresh builder
            // before images(...) is ever called.
            mImages = new ArrayList<>();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public WinterHikingTrack build() {
            return new WinterHikingTrack(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // The single-argument form always passes replaceIfNecessary as true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replaceIfNecessary) {
            // The builder's current list is passed in and changed in place, so after images(list)
            // this call works on the caller's list.
            OoiUtils.addImage(mImages, image, replaceIfNecessary);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // The given list is stored as is, replacing the current one, and later addImage or
            // removeImage calls change it.
            mImages = images;
            return this;
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            // The argument is dropped and this builder is returned unchanged, because getter
            // isWinter always yields true for this type.
            System.out.println("This type does not support the isWinter property");
            return this;
        }
    }
}

/*
 * Detailed snowshoeing track model that can only be created through its nested Builder, which
 * Jackson also uses to deserialize it (see @JsonDeserialize). The builder collects texts, images,
 * coordinates and GeoJSON. build() passes the builder to the private constructor, which takes the
 * snippet-level values through super and then the detailed fields. newBuilder() works the other
 * way: it seeds a builder from an existing track so it can be edited and rebuilt, while
 * asSnippet() reduces it to the snippet type. The winter flag is fixed: the getter always returns
 * true and the builder setter ignores its argument.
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
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed snowshoeing track object
 */
@JsonDeserialize(builder = SnowShoeingTrack.Builder.class)
public class SnowShoeingTrack
        extends SnowShoeingTrackSnippet
        implements WinterSportsTrackOoiDetailed
{

    private final Texts mTexts;

    private final List<Image> mImages;

    private final List<CoordinatesItem> mCoordinates;

    /**
     * Stored as the builder held it and may be null. getGeoJson() puts an empty LineString in
     * place of null.
     */
    private final GeoJson mGeoJson;

    @Override
    public GeoJson getGeoJson()
    {
        // Callers never get null here. For example, a track built without geoJson(...) returns a
        // newly built empty LineString, and each call builds a new instance.
        return mGeoJson != null ? mGeoJson : LineString.builder().build();
    }

    private SnowShoeingTrack(Builder builder)
    {
        // The snippet-level fields come from the shared base builder, and Java requires super to
        // run first, so the detailed fields are assigned after it.
        super(builder);
        mGeoJson = builder.mGeoJson;
        // Both lists go through CollectionUtils.safeCopy, while the texts and GeoJSON references
        // are stored as they are.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public SnowShoeingTrackSnippet asSnippet()
    {
        // Goes through the snippet builder's constructor that takes an existing object, so the
        // result has the snippet type rather than this detailed type.
        return new SnowShoeingTrackSnippet.Builder(this).build();
    }

    /**
     * Returns a builder initialized with this object's values.
     */
    @Override
    public OoiDetailedBuilder newDetailedBuilder()
    {
        // Same builder as newBuilder(), returned through the untyped detailed-builder interface
        // for callers that only hold an OoiDetailed.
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
     * Basic builder to create an {@link SnowShoeingTrack}.
     */
    public static final class Builder
        extends SnowShoeingTrackBaseBuilder<Builder, SnowShoeingTrack>
        implements OoiDetailedBuilder<Builder, SnowShoeingTrack>
    {
        private Texts mTexts;
        private List<Image> mImages;
        private GeoJson mGeoJson;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            // A fresh builder always carries the snowshoeing type and starts with an empty,
            // non-null image list, so addImage can be called without calling images(...) first.
            type(OoiType.SNOW_SHOEING_TRACK);
            mImages = new ArrayList<>();
        }

        public Builder(SnowShoeingTrack other)
        {
            super(other);
            // Seeds each detailed field from the existing track, so calling build() with no setter
            // calls carries its values over.
            mGeoJson = other.mGeoJson;
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Delegates with the flag set to true; OoiUtils.addImage decides what the flag
            // changes.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean isWebPropertyCaptchaSafe)
        {
            OoiUtils.addImage(mImages, image, isWebPropertyCaptchaSafe);

            return this;
        }

        /**
         * A valid GeoJson object, usually a {@link LineString}.
         *
         * @param geoJson the new GeoJson
         * @return this builder instance
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson)
        {
            mGeoJson = geoJson;
            return this;
        }

        /**
         * Instantiates a new {@link SnowShoeingTrack} object with all the values
         * set in this builder.
         *
         * @return the final object
         */
        @Override
        public SnowShoeingTrack build()
        {
            return new SnowShoeingTrack(this);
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
            // Replaces the whole list, including the empty one created by the default constructor;
            // passing null leaves mImages null.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // The argument is discarded and only a message goes to standard output, because
            // isWinter() on the built track always returns true. JSON that contains isWinter still
            // deserializes without an exception.
            System.out.println("This type does not support the isWinter property");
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
        // the handler for snowshoeing tracks.
        action.handle(this);
    }

    /**
     * Route points, not all tracks have them.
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
        // Constant regardless of builder input; @JsonProperty makes the flag appear when the
        // object is serialized.
        return true;
    }
    //</editor-fold>
}

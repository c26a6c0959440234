/*
 * Holds the full, immutable detail record of a track, built from its nested Builder and reopened
 * into one through newBuilder. Jackson also deserializes through that Builder, using the setters'
 * @JsonProperty names. Like a tour, it keeps a default geometry and an edited TourPath and merges
 * them in getGeoJson with the path first. It adds a raw geometry and a template reference with a
 * mode. isValid requires one of the two geometries on top of the snippet checks, with no label
 * exemption.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TemplateMode;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Public class with detailed information for tracks.
 */
@JsonDeserialize(builder = Track.Builder.class)
public class Track
    extends TrackSnippet
    implements OoiDetailed
{
    /**
     * Each field has a matching Builder field, and both the constructor and Builder(Track) copy
     * the full set, so a new field must be added to both to survive newBuilder.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final GeoJson mGeoJson;
    private final TourPath mTourPath;
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    private final List<Waypoint> mWaypoints;
    /**
     * Stored and returned as given; getGeoJson never reads it, so it has no effect on the merged
     * track.
     */
    private final GeoJson mRawGeoJson;
    private final IdObject mTemplate;
    private final TemplateMode mTemplateMode;

    public Track(Builder builder) {
        super(builder);

        // Lists pass through CollectionUtils.safeCopy, while geometry, texts and template objects
        // are assigned by reference and shared with the builder.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mGeoJson = builder.mGeoJson;
        mTourPath = builder.mTourPath;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
        mRawGeoJson = builder.mRawGeoJson;
        mTemplate = builder.mTemplate;
        mTemplateMode = builder.mTemplateMode;
    }

    /**
     * Returns the track as {@link GeoJson}.
     * <p>
     * The track is either the edited track ({@link #getPath()}) or the default
     * track (the geoJson property). If both are <code>null</code> an empty
     * {@link LineString} is returned.
     *
     * @return track as {@link GeoJson}
     */
    @JsonIgnore
    public GeoJson getGeoJson()
    {
        // Same precedence as for tours: edited path, then default geometry, then a new empty
        // LineString, so the result is never null.
        if (mTourPath != null) {
            return mTourPath.asGeoJson();
        }
        if (mGeoJson != null) {
            return mGeoJson;
        }
        return LineString.builder().build();
    }

    @Override
    public TrackSnippet asSnippet()
    {
        // Produces a TrackSnippet from this track's data, so the result has the snippet type.
        return new TrackSnippet.Builder(this).build();
    }

    /**
     * Returns a new {@link OoiDetailedBuilder} with the current data of this track.
     *
     * @return a new {@link OoiDetailedBuilder}
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder()
    {
        // Returns newBuilder's result through the generic detailed-builder interface.
        return newBuilder();
    }

    /**
     * Returns a new {@link Builder} with the current data of this track.
     *
     * @return a new {@link Builder}
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Returns an empty {@link Builder}.
     *
     * @return a new empty {@link Builder}
     */
    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action)
    {
        // Passes itself typed as Track, so the most specific handle overload accepting a Track is
        // chosen.
        action.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    @JsonProperty("geoJson")
    public GeoJson getDefaultGeoJson()
    {
        // Returns the default geometry as stored, possibly null, under the JSON name geoJson;
        // getGeoJson is excluded from JSON.
        return mGeoJson;
    }

    @JsonIgnore
    public String getGeoJsonString()
    {
        return getGeoJson().asJson();
    }

    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * Without an annotation, this getter's JSON name comes from its name, path, which matches the
     * builder's path setter.
     */
    public TourPath getPath()
    {
        return mTourPath;
    }

    public GeoJson getRawGeoJson()
    {
        return mRawGeoJson;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    public IdObject getTemplate()
    {
        return mTemplate;
    }

    public TemplateMode getTemplateMode()
    {
        return mTemplateMode;
    }

    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    public List<Waypoint> getWaypoints()
    {
        return mWaypoints;
    }

    @Override
    public boolean isValid()
    {
        // Unlike a tour, no label exempts a track: it must have a default geometry or an edited
        // path, and the raw geometry does not count.
        return super.isValid() && (mGeoJson != null || mTourPath != null);
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return mIsWinter;
    }

    /**
     * Jackson fills this builder through the annotated setters and calls build. Callers can also
     * chain the setters, each of which stores its argument as given.
     */
    public static final class Builder
        extends TrackSnippet.TrackBaseBuilder<Builder, Track>
        implements OoiDetailedBuilder<Builder, Track>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private GeoJson mGeoJson;
        private TourPath mTourPath;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private List<Waypoint> mWaypoints;
        private GeoJson mRawGeoJson;
        private IdObject mTemplate;
        private TemplateMode mTemplateMode;

        public Builder()
        {
            // A fresh builder is typed as a track and gets an empty image list, so addImage works
            // immediately; the other lists stay null until set.
            type(OoiType.TRACK);
            mImages = new ArrayList<>();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        public Builder(Track track)
        {
            super(track);

            // Reverses the Track constructor, so a builder from newBuilder starts with every
            // detailed field of the track.
            mImages = CollectionUtils.safeCopy(track.mImages);
            mTexts = track.mTexts;
            mCoordinates = CollectionUtils.safeCopy(track.mCoordinates);
            mGeoJson = track.mGeoJson;
            mTourPath = track.mTourPath;
            mRegions = CollectionUtils.safeCopy(track.mRegions);
            mIsWinter = track.mIsWinter;
            mWaypoints = CollectionUtils.safeCopy(track.mWaypoints);
            mRawGeoJson = track.mRawGeoJson;
            mTemplate = track.mTemplate;
            mTemplateMode = track.mTemplateMode;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Without a position, the image is added at the start.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean atStart)
        {
            OoiUtils.addImage(mImages, image, atStart);

            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            this.mCoordinates = coordinates;
            return self();
        }

        /**
         * Accepts only geometry types, while rawGeoJson takes any GeoJson.
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson)
        {
            this.mGeoJson = geoJson;
            return self();
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            this.mImages = images;
            return self();
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            this.mIsWinter = isWinter;
            return self();
        }

        @JsonProperty("path")
        public Builder path(TourPath tourPath)
        {
            this.mTourPath = tourPath;
            return self();
        }

        @JsonProperty("rawGeoJson")
        public Builder rawGeoJson(GeoJson rawGeoJson)
        {
            this.mRawGeoJson = rawGeoJson;
            return self();
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            this.mRegions = regions;
            return self();
        }

        @JsonProperty("template")
        public Builder template(IdObject template)
        {
            this.mTemplate = template;
            return self();
        }

        @JsonProperty("templateMode")
        public Builder templateMode(TemplateMode templateMode)
        {
            this.mTemplateMode = templateMode;
            return self();
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return self();
        }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> waypoints)
        {
            this.mWaypoints = waypoints;
            return self();
        }

        @Override
        public Builder removeImage(Image image)
        {
            // Delegates removal to OoiUtils on the builder's current image list.
            OoiUtils.removeImage(mImages, image);

            return this;
        }

        @Override
        public Track build()
        {
            // Each call creates a new Track from the builder's current state.
            return new Track(this);
        }
    }
}

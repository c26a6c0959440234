/*
 * Holds the full, immutable detail record of a tour and converts it to and from JSON through
 * Jackson, which deserializes by filling the nested Builder through its @JsonProperty setters and
 * then calling build. The constructor takes every field from a Builder, passing lists and sets
 * through CollectionUtils.safeCopy and assigning the rest by reference. Builder(Tour) reverses
 * this, so newBuilder gives an editable starting point for a changed tour. The route shape is
 * stored twice, as a default geometry and as an edited TourPath, and getGeoJson merges them with
 * the path taking priority. isValid extends the snippet's check with a geometry rule that premium
 * tours are excused from.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.MountaineeringInfo;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Public class with detailed information for tours.
 */
@JsonDeserialize(builder = Tour.Builder.class)
public class Tour
    extends TourSnippet
    implements OoiDetailed
{
    /**
     * Each field has a matching Builder field, and both the constructor and Builder(Tour) must
     * handle it; a field added to only one of them is lost when a tour is rebuilt through
     * newBuilder.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    /**
     * Default geometry as received in the geoJson property; it may be null, and mTourPath
     * overrides it in getGeoJson.
     */
    private final GeoJson mGeoJson;
    /**
     * Edited track, serialized as the track property; when set, it wins over mGeoJson in
     * getGeoJson.
     */
    private final TourPath mTourPath;
    private final Media mMedia;
    private final List<RelatedRegion> mRegions;
    private final List<RelatedPoi> mPois;
    private final List<IdObject> mAccessibilityReports;
    private final List<IdObject> mAvalancheRegions;
    private final List<IdObject> mLiterature;
    private final List<IdObject> mMaps;
    private final Season mSeason;
    private final List<IdObject> mStageTours;
    private final boolean mIsWinter;
    private final Set<Exposition> mExposition;
    private final WayTypeInfo mWayTypeInfo;
    private final TourClientEdit mClientEdit;
    private final MountaineeringInfo mMountaineeringInfo;
    private final WinterInfo mWinterInfo;
    private final List<Waypoint> mWaypoints;
    private final IdObject mLogoImage;

    public Tour(Builder builder) {
        // The superclass sets the snippet-level fields from the same builder before the detailed
        // fields below are assigned.
        super(builder);

        // Collections go through CollectionUtils.safeCopy, while single objects such as mTexts and
        // mMedia are assigned by reference, so those objects are shared between the builder and
        // the built tour.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mGeoJson = builder.mGeoJson;
        mTourPath = builder.mTourPath;
        mMedia = builder.mMedia;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mPois = CollectionUtils.safeCopy(builder.mPois);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mAvalancheRegions = CollectionUtils.safeCopy(builder.mAvalancheRegions);
        mLiterature = CollectionUtils.safeCopy(builder.mLiterature);
        mMaps = CollectionUtils.safeCopy(builder.mMaps);
        mSeason = builder.mSeason;
        mStageTours = CollectionUtils.safeCopy(builder.mStageTours);
        mIsWinter = builder.mIsWinter;
        mExposition = CollectionUtils.safeCopy(builder.mExposition);
        mWayTypeInfo = builder.mWayTypeInfo;
        mClientEdit = builder.mClientEdit;
        mMountaineeringInfo = builder.mMountaineeringInfo;
        mWinterInfo = builder.mWinterInfo;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
        mLogoImage = builder.mLogoImage;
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
        // Precedence is the edited path first, then the default geometry, then an empty
        // LineString, so this method never returns null. For example, a tour with both set returns
        // the path's geometry and ignores mGeoJson.
        if (mTourPath != null) {
            return mTourPath.asGeoJson();
        }
        if (mGeoJson != null) {
            return mGeoJson;
        }
        // A new empty LineString is built on each call, so callers do not share one instance.
        return LineString.builder().build();
    }

    @Override
    public TourSnippet asSnippet()
    {
        // Hands this tour to a snippet builder, so the result has the snippet type rather than
        // Tour.
        return new TourSnippet.Builder(this).build();
    }

    /**
     * Returns a new {@link OoiDetailedBuilder} with the current data of this tour.
     *
     * @return a new {@link OoiDetailedBuilder}
     */
    @Override
    public OoiDetailedBuilder<?, ?> newDetailedBuilder()
    {
        // Gives the same builder as newBuilder, returned through the generic interface for callers
        // that handle any detailed object type.
        return newBuilder();
    }

    /**
     * Returns a new {@link Builder} with the current data of this tour.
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
        // Passes itself with the static type Tour, so the most specific handle overload that
        // accepts a Tour is the one chosen at compile time.
        action.handle(this);
    }

    /**
     * A list with accessibility reports.
     *
     * @return list with accessibility reports
     */
    public List<IdObject> getAccessibilityReports()
    {
        return mAccessibilityReports;
    }

    /**
     * A list with the responsible avalanche regions.
     *
     * @return list with avalanche regions
     */
    public List<IdObject> getAvalancheRegions()
    {
        return mAvalancheRegions;
    }

    /**
     * Available client-edit version.
     *
     * @return client edits information
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TourClientEdit getClientEdit()
    {
        // Left out of serialized JSON when null, because of the NON_NULL include rule on this
        // getter.
        return mClientEdit;
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * Serialized as geoJson and returns the stored default geometry, possibly null. By contrast,
     * getGeoJson is ignored for JSON and never returns null.
     */
    @JsonProperty("geoJson")
    public GeoJson getDefaultGeoJson()
    {
        return mGeoJson;
    }

    public Set<Exposition> getExposition()
    {
        return mExposition;
    }

    @JsonIgnore
    public String getGeoJsonString()
    {
        // Serializes the merged geometry from getGeoJson, so the string reflects the edited path
        // when one exists.
        return getGeoJson().asJson();
    }

    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    public List<IdObject> getLiterature()
    {
        return mLiterature;
    }

    public IdObject getLogoImage()
    {
        return mLogoImage;
    }

    public List<IdObject> getMaps()
    {
        return mMaps;
    }

    public Media getMedia()
    {
        return mMedia;
    }

    /**
     * As with getClientEdit and getWinterInfo, NON_NULL drops this property from output when it is
     * null; the other getters follow the mapper's default inclusion.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public MountaineeringInfo getMountaineeringInfo()
    {
        return mMountaineeringInfo;
    }

    /**
     * Exposed as the JSON property track, the same name the builder's path setter reads, so the
     * edited path round-trips under that name.
     */
    @JsonProperty("track")
    public TourPath getPath()
    {
        return mTourPath;
    }

    public List<RelatedPoi> getPois()
    {
        return mPois;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    public Season getSeason()
    {
        return mSeason;
    }

    public List<IdObject> getStageTours()
    {
        return mStageTours;
    }

    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    public WayTypeInfo getWayTypeInfo()
    {
        return mWayTypeInfo;
    }

    public List<Waypoint> getWaypoints()
    {
        return mWaypoints;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public WinterInfo getWinterInfo()
    {
        return mWinterInfo;
    }

    @Override
    public boolean isValid()
    {
        // A tour needs some geometry, default or edited, unless it carries the PREMIUM label. For
        // example, a premium tour with neither geoJson nor track still passes, as long as the
        // snippet checks pass.
        return super.isValid() && (mGeoJson != null || mTourPath != null || hasLabel(Label.PREMIUM));
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return mIsWinter;
    }

    /**
     * Mutable builder used both by callers and by Jackson. Each setter stores its argument as
     * given and returns self for chaining, and build hands all fields to the Tour constructor.
     */
    public static final class Builder
        extends TourSnippet.TourBaseBuilder<Builder, Tour>
        implements OoiDetailedBuilder<Builder, Tour>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private GeoJson mGeoJson;
        private TourPath mTourPath;
        private Media mMedia;
        private List<RelatedRegion> mRegions;
        private List<RelatedPoi> mPois;
        private List<IdObject> mAccessibilityReports;
        private List<IdObject> mAvalancheRegions;
        private List<IdObject> mLiterature;
        private List<IdObject> mMaps;
        private Season mSeason;
        private List<IdObject> mStageTours;
        private boolean mIsWinter;
        private Set<Exposition> mExposition;
        private WayTypeInfo mWayTypeInfo;
        private TourClientEdit mClientEdit;
        private MountaineeringInfo mMountaineeringInfo;
        private WinterInfo mWinterInfo;
        private List<Waypoint> mWaypoints;
        private IdObject mLogoImage;

        public Builder()
        {
            // A new builder is pre-typed as a tour and starts with an empty image list, so
            // addImage works without first calling images; every other list stays null until set.
            type(OoiType.TOUR);
            mImages = new ArrayList<>();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        public Builder(Tour tour)
        {
            // Copies the tour's state back, the inverse of the Tour constructor, so editing and
            // rebuilding keeps every field that was not changed.
            super(tour);

            mImages = CollectionUtils.safeCopy(tour.mImages);
            mTexts = tour.mTexts;
            mCoordinates = CollectionUtils.safeCopy(tour.mCoordinates);
            mGeoJson = tour.mGeoJson;
            mTourPath = tour.mTourPath;
            mMedia = tour.mMedia;
            mRegions = CollectionUtils.safeCopy(tour.mRegions);
            mPois = CollectionUtils.safeCopy(tour.mPois);
            mAccessibilityReports = CollectionUtils.safeCopy(tour.mAccessibilityReports);
            mAvalancheRegions = CollectionUtils.safeCopy(tour.mAvalancheRegions);
            mLiterature = CollectionUtils.safeCopy(tour.mLiterature);
            mMaps = CollectionUtils.safeCopy(tour.mMaps);
            mSeason = tour.mSeason;
            mStageTours = CollectionUtils.safeCopy(tour.mStageTours);
            mIsWinter = tour.mIsWinter;
            mExposition = CollectionUtils.safeCopy(tour.mExposition);
            mWayTypeInfo = tour.mWayTypeInfo;
            mClientEdit = tour.mClientEdit;
            mMountaineeringInfo = tour.mMountaineeringInfo;
            mWinterInfo = tour.mWinterInfo;
            mWaypoints = CollectionUtils.safeCopy(tour.mWaypoints);
            mLogoImage = tour.mLogoImage;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Adding an image without a position inserts it at the start.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean atStart)
        {
            OoiUtils.addImage(mImages, image, atStart);

            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports)
        {
            // Stores the caller's list reference; the list passes through CollectionUtils.safeCopy
            // only when build runs.
            this.mAccessibilityReports = accessibilityReports;
            return self();
        }

        @JsonProperty("avalancheRegions")
        public Builder avalancheRegions(List<IdObject> avalancheRegions)
        {
            this.mAvalancheRegions = avalancheRegions;
            return self();
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(TourClientEdit clientEdit)
        {
            this.mClientEdit = clientEdit;
            return self();
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            this.mCoordinates = coordinates;
            return self();
        }

        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> exposition)
        {
            this.mExposition = exposition;
            return self();
        }

        /**
         * The parameter type limits this setter to geometry objects, though the field accepts any
         * GeoJson.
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

        @JsonProperty("literature")
        public Builder literature(List<IdObject> literature)
        {
            this.mLiterature = literature;
            return self();
        }

        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage)
        {
            this.mLogoImage = logoImage;
            return self();
        }

        @JsonProperty("maps")
        public Builder maps(List<IdObject> maps)
        {
            this.mMaps = maps;
            return self();
        }

        @JsonProperty("media")
        public Builder media(Media media)
        {
            this.mMedia = media;
            return self();
        }

        @JsonProperty("mountaineeringInfo")
        public Builder mountaineeringInfo(MountaineeringInfo mountaineeringInfo)
        {
            this.mMountaineeringInfo = mountaineeringInfo;
            return self();
        }

        /**
         * Bound to the JSON name track, the same name getPath writes.
         */
        @JsonProperty("track")
        public Builder path(TourPath tourPath)
        {
            this.mTourPath = tourPath;
            return self();
        }

        @JsonProperty("pois")
        public Builder pois(List<RelatedPoi> pois)
        {
            this.mPois = pois;
            return self();
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            this.mRegions = regions;
            return self();
        }

        @JsonProperty("season")
        public Builder season(Season season)
        {
            this.mSeason = season;
            return self();
        }

        @JsonProperty("stageTours")
        public Builder stageTours(List<IdObject> stageTours)
        {
            this.mStageTours = stageTours;
            return self();
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return self();
        }

        @JsonProperty("wayTypeInfo")
        public Builder wayTypeInfo(WayTypeInfo wayTypeInfo)
        {
            this.mWayTypeInfo = wayTypeInfo;
            return self();
        }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> waypoints)
        {
            this.mWaypoints = waypoints;
            return self();
        }

        @JsonProperty("winterInfo")
        public Builder winterInfo(WinterInfo winterInfo)
        {
            this.mWinterInfo = winterInfo;
            return self();
        }

        @Override
        public Builder removeImage(Image image)
        {
            // Removal is delegated to OoiUtils on the builder's current image list, which may be a
            // list set through images.
            OoiUtils.removeImage(mImages, image);

            return this;
        }

        @Override
        public Tour build()
        {
            // Each call creates a new Tour from the builder's current state, so one builder can
            // produce several tours.
            return new Tour(this);
        }
    }
}

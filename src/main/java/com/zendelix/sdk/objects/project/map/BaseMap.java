/*
 * Holds one base map the project offers: its name, draw type, tile sources, styles, overlays, zoom
 * range, display texts, offline flags, royalties, raster settings and attributions. Jackson reads
 * it through the Builder's one-line @JsonProperty setters, and build() passes the builder to the
 * private constructor. Lists go through CollectionUtils.safeCopy there, and attributions are put
 * into a LinkedHashSet. getStyleWithName and getOverlayWithName scan the copied style and overlay
 * lists for the first entry with a given name. newBuilder returns a Builder that starts with this
 * map's own references.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A base map the project offers. Its members are kept as read.
 */
@JsonDeserialize(builder = BaseMap.Builder.class)
public class BaseMap extends IdObject {

    /**
     * How the map is drawn.
     */
    public enum MapType {
        @JsonProperty("vector") VECTOR("vector"),
        @JsonProperty("raster") RASTER("raster");

        public final String mRawValue;

        MapType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * A vector tile source of the map.
     */
    public enum Source {
        /**
         * As with MapType, each mRawValue repeats its JSON name, giving the string form without
         * Jackson.
         */
        @JsonProperty("osm") OSM("osm"),
        @JsonProperty("oac") OAC("oac"),
        @JsonProperty("swisstopo") SWISSTOPO("swisstopo"),
        @JsonProperty("ign") IGN("ign");

        public final String mRawValue;

        Source(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mName;
    private final MapType mMapType;
    private final List<Source> mSources;
    private final List<BaseMapStyle> mStyles;
    private final List<BaseMapOverlay> mOverlays;
    private final PayFeature mPayFeature;
    /**
     * Default 0 from the Builder when the JSON leaves it out. Neither zoom value is checked
     * against the other.
     */
    private final int mMinZoom;
    /**
     * Default 20 from the Builder when the JSON leaves it out.
     */
    private final int mMaxZoom;
    private final String mStyleFile;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    private final String mIconUrl;
    private final int mProFeature;
    private final boolean mPreselected;
    private final boolean mAvailableForOffline;
    private final boolean mAllowOfflineDownloadOverride;
    private final List<MapRoyalty> mMapRoyalties;
    private final List<MapRasterConfiguration> mRaster;
    /**
     * Held as a Set, so attributions that are equal under AttributionEntry.equals appear once.
     */
    private final Set<AttributionEntry> mAttributions;

    /**
     * Private, so Builder.build() is the only way in. Lists pass through safeCopy, and scalars and
     * single references are taken directly.
     */
    private BaseMap(Builder builder) {
        super(builder);
        mName = builder.mName;
        mMapType = builder.mMapType;
        mSources = CollectionUtils.safeCopy(builder.mSources);
        mStyles = CollectionUtils.safeCopy(builder.mStyles);
        mOverlays = CollectionUtils.safeCopy(builder.mOverlays);
        mPayFeature = builder.mPayFeature;
        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
        mStyleFile = builder.mStyleFile;
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mHelpKey = builder.mHelpKey;
        mIconUrl = builder.mIconUrl;
        mProFeature = builder.mProFeature;
        mPreselected = builder.mPreselected;
        mAvailableForOffline = builder.mAvailableForOffline;
        mAllowOfflineDownloadOverride = builder.mAllowOfflineDownloadOverride;
        mMapRoyalties = CollectionUtils.safeCopy(builder.mMapRoyalties);
        mRaster = CollectionUtils.safeCopy(builder.mRaster);
        // A null attribution set becomes an empty LinkedHashSet, so getAttributions never returns
        // null. A non-null set is copied into a new LinkedHashSet, which keeps the source's
        // iteration order and later drops equal entries. Example: two entries with the same short
        // text and link end up as one.
        mAttributions = builder.mAttributions != null ? new LinkedHashSet<>(builder.mAttributions) : new LinkedHashSet<>();
    }

    public String getName() { return mName; }
    public MapType getMapType() { return mMapType; }
    public List<Source> getSources() { return mSources; }
    public List<BaseMapStyle> getStyles() { return mStyles; }
    public List<BaseMapOverlay> getOverlays() { return mOverlays; }
    public PayFeature getPayFeature() { return mPayFeature; }
    public int getMinZoom() { return mMinZoom; }
    public int getMaxZoom() { return mMaxZoom; }
    public String getStyleFile() { return mStyleFile; }
    public String getTitle() { return mTitle; }
    public String getSubtitle() { return mSubtitle; }
    public String getHelpKey() { return mHelpKey; }
    public String getIconUrl() { return mIconUrl; }
    public int getProFeature() { return mProFeature; }
    public boolean isPreselected() { return mPreselected; }
    public boolean isAvailableForOffline() { return mAvailableForOffline; }
    public boolean allowOfflineDownloadOverride() { return mAllowOfflineDownloadOverride; }
    public List<MapRoyalty> getMapRoyalties() { return mMapRoyalties; }
    public List<MapRasterConfiguration> getRaster() { return mRaster; }
    /**
     * Returns the LinkedHashSet built in the constructor, not the set given to the builder.
     */
    public Set<AttributionEntry> getAttributions() { return mAttributions; }
    /** The style of that name, or null. */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name) {
        // Linear scan comparing with ==, returning the first match, so a later style with the same
        // name is never returned. A null name matches the first style whose name is null.
        for (BaseMapStyle style : mStyles) if (style.getStyleName() == name) return style;
        return null;
    }

    /** The overlay of that name, or null. */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name name) {
        // Works the same way as getStyleWithName, over the overlays: first == match or null.
        for (BaseMapOverlay overlay : mOverlays) if (overlay.getOverlayName() == name) return overlay;
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BaseMap> {
        private String mName;
        /**
         * Defaults to VECTOR when the JSON has no "mapType", so a map read without it is treated
         * as vector. An explicit null from mapType(null) still overrides this.
         */
        private MapType mMapType = MapType.VECTOR;
        private List<Source> mSources;
        private List<BaseMapStyle> mStyles;
        private List<BaseMapOverlay> mOverlays;
        private PayFeature mPayFeature;
        private int mMinZoom;
        /**
         * Default upper zoom of 20. Example: JSON with only "minZoom": 5 builds a map with the
         * range 5 to 20.
         */
        private int mMaxZoom = 20;
        private String mStyleFile;
        private String mTitle;
        private String mSubtitle;
        private String mHelpKey;
        private String mIconUrl;
        private int mProFeature;
        private boolean mPreselected;
        private boolean mAvailableForOffline;
        private boolean mAllowOfflineDownloadOverride;
        private List<MapRoyalty> mMapRoyalties;
        private List<MapRasterConfiguration> mRaster;
        private Set<AttributionEntry> mAttributions;

        public Builder() {
        }

        /**
         * Unlike the constructor, this takes the source's lists and attribution set as the same
         * references, without safeCopy. The next build() passes them through safeCopy and a new
         * LinkedHashSet again.
         */
        public Builder(BaseMap src) {
            super(src);
            mName = src.mName;
            mMapType = src.mMapType;
            mSources = src.mSources;
            mStyles = src.mStyles;
            mOverlays = src.mOverlays;
            mPayFeature = src.mPayFeature;
            mMinZoom = src.mMinZoom;
            mMaxZoom = src.mMaxZoom;
            mStyleFile = src.mStyleFile;
            mTitle = src.mTitle;
            mSubtitle = src.mSubtitle;
            mHelpKey = src.mHelpKey;
            mIconUrl = src.mIconUrl;
            mProFeature = src.mProFeature;
            mPreselected = src.mPreselected;
            mAvailableForOffline = src.mAvailableForOffline;
            mAllowOfflineDownloadOverride = src.mAllowOfflineDownloadOverride;
            mMapRoyalties = src.mMapRoyalties;
            mRaster = src.mRaster;
            mAttributions = src.mAttributions;
        }

        /**
         * Each setter stores its value as given and returns this. Int and boolean setters cannot
         * hold null, so an absent JSON property leaves the Builder default in place.
         */
        @JsonProperty("name") public Builder name(String value) { mName = value; return this; }
        @JsonProperty("mapType") public Builder mapType(MapType value) { mMapType = value; return this; }
        @JsonProperty("sources") public Builder sources(List<Source> value) { mSources = value; return this; }
        @JsonProperty("styles") public Builder styles(List<BaseMapStyle> value) { mStyles = value; return this; }
        @JsonProperty("overlays") public Builder overlays(List<BaseMapOverlay> value) { mOverlays = value; return this; }
        @JsonProperty("payFeature") public Builder payFeature(PayFeature value) { mPayFeature = value; return this; }
        @JsonProperty("minZoom") public Builder minZoom(int value) { mMinZoom = value; return this; }
        @JsonProperty("maxZoom") public Builder maxZoom(int value) { mMaxZoom = value; return this; }
        @JsonProperty("styleFile") public Builder styleFile(String value) { mStyleFile = value; return this; }
        @JsonProperty("title") public Builder title(String value) { mTitle = value; return this; }
        @JsonProperty("subtitle") public Builder subtitle(String value) { mSubtitle = value; return this; }
        @JsonProperty("helpKey") public Builder helpKey(String value) { mHelpKey = value; return this; }
        @JsonProperty("iconUrl") public Builder iconUrl(String value) { mIconUrl = value; return this; }
        @JsonProperty("proFeature") public Builder proFeature(int value) { mProFeature = value; return this; }
        @JsonProperty("preselected") public Builder preselected(boolean value) { mPreselected = value; return this; }
        @JsonProperty("availableForOffline") public Builder availableForOffline(boolean value) { mAvailableForOffline = value; return this; }
        @JsonProperty("allowOfflineDownloadOverride") public Builder allowOfflineDownloadOverride(boolean value) { mAllowOfflineDownloadOverride = value; return this; }
        @JsonProperty("mapRoyalties") public Builder mapRoyalties(List<MapRoyalty> value) { mMapRoyalties = value; return this; }
        @JsonProperty("raster") public Builder raster(List<MapRasterConfiguration> value) { mRaster = value; return this; }
        /**
         * The set passed here is only read at build time, when the constructor copies it into a
         * LinkedHashSet. A null value gives an empty set.
         */
        @JsonProperty("attributions") public Builder attributions(Set<AttributionEntry> value) { mAttributions = value; return this; }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BaseMap build() {
            return new BaseMap(this);
        }
    }
}

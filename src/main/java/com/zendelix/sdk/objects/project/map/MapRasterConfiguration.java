/*
 * Holds one raster tile source, read from JSON through the @JsonCreator constructor, which copies
 * the URL template and royalty lists (empty when absent) and fills in default zoom limits.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A raster tile source of a base map, style or overlay: URL templates ({z}/{x}/{y}, {s} for the
 * subdomain, {project}), the zoom range and an optional tile list.
 */
public class MapRasterConfiguration {

    private final String mName;
    private final List<String> mTemplateUrls;
    private final String mSubdomains;
    private final String mTilelistUrl;
    /**
     * May be null; the constructor stores it as given.
     */
    private final BoundingBox mBounds;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final List<MapRoyalty> mMapRoyalties;

    @JsonCreator
    public MapRasterConfiguration(@JsonProperty("name") String name,
                                  @JsonProperty("templateUrls") List<String> templateUrls,
                                  @JsonProperty("subdomains") String subdomains,
                                  @JsonProperty("tilelistUrl") String tilelistUrl,
                                  @JsonProperty("bounds") BoundingBox bounds,
                                  @JsonProperty("minZoom") Integer minZoom,
                                  @JsonProperty("maxZoom") Integer maxZoom,
                                  @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties) {
        mName = name;
        // A new ArrayList that is empty for null, so callers can iterate without a null check.
        mTemplateUrls = CollectionUtils.safeCopy(templateUrls);
        mSubdomains = subdomains;
        mTilelistUrl = tilelistUrl;
        mBounds = bounds;
        // The parameter is Integer rather than int so a missing key arrives as null and can be
        // told apart from an explicit 0; null becomes 0 here.
        mMinZoom = minZoom != null ? minZoom : 0;
        // A missing maxZoom becomes 20, so JSON with only minZoom 5 gives the range 5 to 20, and
        // JSON with neither key gives 0 to 20.
        mMaxZoom = maxZoom != null ? maxZoom : 20;
        mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    public String getName() { return mName; }
    public List<String> getTemplateUrls() { return mTemplateUrls; }
    public String getSubdomains() { return mSubdomains; }
    public String getTilelistUrl() { return mTilelistUrl; }
    public BoundingBox getBounds() { return mBounds; }
    public int getMinZoom() { return mMinZoom; }
    public int getMaxZoom() { return mMaxZoom; }
    public List<MapRoyalty> getMapRoyalties() { return mMapRoyalties; }
}

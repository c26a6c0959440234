package app.geo.bounds;

import java.util.Locale;

/**
 * The GeoJSON sources the app draws its content into, one per kind of content. The id is the
 * style's source and layer id.
 */
public enum LayerType {
    GEOJSON, GEOJSON_SINGLE, GEOJSON_REGIONS, GEOJSON_OVERLAY_POLYGONS, GEOJSON_TEMPLATE, GEOJSON_PLANNING,
    GEOJSON_TRACKING, GEOJSON_MY_MAP, GEOJSON_OFFLINE_MAPS, GEOJSON_CLOSURE, GEOJSON_NOTICE, GEOJSON_NEARBY,
    GEOJSON_AUDIO_GUIDES, GEOJSON_BUDDY_BEACON_ICONS, GEOJSON_IMAGE_ICONS, GEOJSON_WAYPOINT_ICONS("bottom"),
    GEOJSON_WAYPOINT_ICONS_OVERLAY("bottom"), GEOJSON_MAP_ICONS("bottom");

    private final String mAnchor;

    LayerType() {
        this("center");
    }

    LayerType(String anchor) {
        mAnchor = anchor;
    }

    /** Where the icon sits on its point (icon-anchor of the layer). */
    public String getAnchor() {
        return mAnchor;
    }

    /** The icon's shift in dp (icon-offset of the layer). */
    public float[] getOffset() {
        return new float[]{0f, 0f};
    }

    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** None of the app's own sources is a vector tile source. */
    public boolean isVector() {
        return false;
    }
}

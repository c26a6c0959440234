/*
 * Turns route geometry, snippets, planning segments, regions, offline map boxes and detailed
 * objects into lists of MapFeature, each pairing GeoJSON with a target LayerType and, for icon
 * markers, a MapIcon added as state. Line and polygon geometry goes through styleCollection, which
 * normalizes any GeoJSON into a feature collection and stamps a color, and optionally an id, on
 * those features. Point objects become one Point feature whose "marker-symbol" property is either
 * a fixed symbol name or the cacheKey of the attached MapIcon. buildSnippetOverlays chooses the
 * icon from the snippet's type and data, and detailedOverlays dispatches a detailed object through
 * FeatureCollector and can move every result to a forced layer. Many builders return null instead
 * of an empty list when there is nothing to draw, so callers must check for null.
 */
package app.geo.bounds;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.sdk.objects.ooi.verbose.WinterSportsTrackOoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.OAApplication;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.MapState;

import app.livedata.MapContentViewModel;

import com.zendelix.sdk.objects.geojson.edit.SegmentUtils;
import app.route.segment.TourPlannerViewModel;
import app.pelvanix.PositionFreshness;
import app.log.ColorUtils;
import app.log.ResourceHelper;
import app.extensions.LocationExtensionsKt;
import app.extensions.OoiExtensionsKt;
import dradezo.DradeZoExtKt;
import dradezo.DradeZoPrefs;
import app.util.DimensionUtils;
import app.compat.ContextColors;

/**
 * Holds only static builders and the nested FeatureCollector; there are no static fields, so calls
 * share no state.
 */
public class MapFeatures {

    /**
     * Delegates to styleCollection with longclickable false, so an overrideId is stamped as "id"
     * but "longclickable" is never added here; the result is null only when geoJson is null.
     */
    public static GeoJsonFeatureCollection styledFeatureCollection(GeoJson geoJson, String overrideId,
                                                                   String overrideColor) {
        return styleCollection(geoJson, overrideId, overrideColor, false);
    }

    /**
     * The first entry is always the styled route on layerType. Unless layerType is GEOJSON_MY_MAP,
     * it is followed by a start marker at point, an optional end flag and one marker per waypoint,
     * all on GEOJSON_WAYPOINT_ICONS_OVERLAY. Example: layer GEOJSON, withEndWaypoint true and
     * three waypoints give 1 + 1 + 1 + 3 = 6 features; the same input on GEOJSON_MY_MAP gives just
     * the route. Null is returned only when geoJson is null.
     */
    public static List<MapFeature> routeOverlays(Context context, GeoJson geoJson, Category category,
                                                 ApiLocation point, List<Waypoint> waypoints,
                                                 LayerType layerType, boolean withEndWaypoint) {
        // categoryColor never returns null, so the route always gets either the category's color
        // or the default "#CB5942".
        GeoJsonFeatureCollection featureCollection = styledFeatureCollection(geoJson, null, categoryColor(category));
        if (featureCollection != null) {
            List<MapFeature> mapFeatures = new ArrayList<>();

            mapFeatures.add(MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(featureCollection)
                .build());

            // The start marker is built before the layer check but is only added when the layer is
            // not GEOJSON_MY_MAP.
            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(Point.builder()
                    .coordinates(point)
                    .build())
                .addProperty("marker-symbol", "startComb")
                .build();

            if (layerType != LayerType.GEOJSON_MY_MAP) {
                mapFeatures.add(MapFeature.builder()
                    .setLayer(LayerType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                    .setGeoJson(pointFeature)
                    .build());

                // The end flag sits on the last entry of joinedCoordinates; the size check skips
                // it for a geometry with no coordinates, which would otherwise call get(-1).
                List<ApiLocation> allCoordinates = featureCollection.joinedCoordinates();
                if (withEndWaypoint && allCoordinates.size() > 0) {
                    GeoJsonFeature endFeature = GeoJsonFeature.builder()
                        .geometry(Point.builder()
                            .coordinates(allCoordinates.get(allCoordinates.size() - 1))
                            .build())
                        .addProperty("marker-symbol", "waypointFlagComb")
                        .build();

                    mapFeatures.add(MapFeature.builder()
                        .setLayer(LayerType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                        .setGeoJson(endFeature)
                        .build());
                }

                if (waypoints != null) {
                    for (Waypoint waypoint : waypoints) {
                        // A waypoint without a title is labeled with its point as formatted by
                        // toDmsText, using the context passed in.
                        String waypointTitle = waypoint.getTitle() != null ? waypoint.getTitle() : LocationExtensionsKt.toDmsText(waypoint.getPoint(), context);
                        GeoJsonFeature waypointFeature = GeoJsonFeature.builder()
                            .geometry(Point.builder()
                                .coordinates(waypoint.getPoint())
                                .build())
                            .addProperty("title", waypointTitle)
                            .addProperty("marker-symbol", waypoint.getIcon() != null ? waypoint.getIcon().getName().mRawValue : null)
                            .build();

                        mapFeatures.add(MapFeature.builder()
                            .setLayer(LayerType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                            .setGeoJson(waypointFeature)
                            .build());
                    }
                }
            }
            return mapFeatures;
        }

        return null;
    }

    /**
     * The track must be non-null here. isMyMap is forwarded as withEndWaypoint, so passing true
     * adds the end flag at the last route coordinate; the layer alone decides whether markers are
     * drawn.
     */
    public static List<MapFeature> trackOverlays(Context context, Track track, LayerType layerType, boolean isMyMap) {
        return routeOverlays(context, track.getGeoJson(), track.getCategory(), track.getPoint(), track.getWaypoints(), layerType, isMyMap);
    }

    public static List<MapFeature> trackOverlaysIfPresent(Context context, Track track, LayerType layerType) {
        return trackOverlaysIfPresent(context, track, layerType, false);
    }

    /**
     * Guards the track and its start point, both required by routeOverlays for the start marker,
     * and substitutes GEOJSON when no layer is given.
     */
    public static List<MapFeature> trackOverlaysIfPresent(Context context, Track track, LayerType layerType, boolean isMyMap) {
        if (track == null || track.getPoint() == null) {
            return null;
        }

        if (layerType == null) {
            layerType = LayerType.GEOJSON;
        }

        return trackOverlays(context, track, layerType, isMyMap);
    }

    /**
     * Tours never get the end flag, since withEndWaypoint is fixed to false; the tour must be
     * non-null.
     */
    public static List<MapFeature> tourOverlays(Context context, Tour tour, LayerType layerType) {
        return routeOverlays(context, tour.getGeoJson(), tour.getCategory(), tour.getPoint(), tour.getWaypoints(), layerType, false);
    }

    public static List<MapFeature> templateOverlays(GeoJsonFeatureCollection featureCollection) {
        return templateOverlays(featureCollection, null);
    }

    /**
     * Returns null for a null collection; otherwise the color is checked and possibly replaced in
     * styledTemplateOverlays.
     */
    public static List<MapFeature> templateOverlays(GeoJsonFeatureCollection featureCollection, String color) {
        if (featureCollection == null) {
            return null;
        }

        return styledTemplateOverlays(featureCollection, LayerType.GEOJSON_TEMPLATE, color);
    }

    /**
     * Yields one MapFeature on the given layer, or null when the collection is null.
     */
    public static List<MapFeature> styledTemplateOverlays(GeoJsonFeatureCollection featureCollection, LayerType layerType, String color) {

        // Only the "#" prefix and a length of 7 to 9 characters are checked. Example: "#00FF00"
        // (7) and "#00FF00AA" (9) are kept, while "#FFF" (4), "blue" and null all become
        // "#0000FF".
        if (color == null || !color.startsWith("#") || color.length() < 7 || color.length() > 9) {
            color = "#0000FF";
        }

        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(featureCollection, null, color);

        if (styledFeatureCollection != null) {
            return CollectionUtils.wrap(MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(styledFeatureCollection)
                .build());
        }

        return null;
    }

    public static List<MapFeature> pointOverlays(Context context, OoiSnippet snippet) {
        return pointOverlays(context, snippet, false);
    }

    /**
     * Builds one icon marker with id and title properties, or null when the point geometry is
     * empty; the snippet itself must be non-null.
     */
    public static List<MapFeature> pointOverlays(Context context, OoiSnippet snippet, boolean onNearmeLayer) {
        GeoJsonGeometry point = Point.builder()
            .coordinates(snippet.getPoint())
            .build();

        if (!point.isEmpty()) {
            LayerType layerType = LayerType.GEOJSON_MAP_ICONS;

            // The category icon's color value is what gets passed as the second OoiMapIcon
            // argument; without a category icon it is null.
            String markerId;
            if (snippet.getCategory() != null && snippet.getCategory().getIcon() != null) {
                markerId = snippet.getCategory().getIcon().getColor();
            } else {
                markerId = null;
            }
            MapIcon icon = new OoiMapIcon(null, markerId, true);

            // The nearby flag overrides the default map-icons layer after the icon has been
            // chosen.
            layerType = onNearmeLayer ? LayerType.GEOJSON_NEARBY : layerType;

            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.cacheKey(context))
                .build();

            MapFeature pointMapFeature = MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(pointFeature)
                .addState(icon)
                .build();

            return CollectionUtils.wrap(pointMapFeature);
        }

        return null;
    }

    /**
     * Reads the geometry from the MapState returned by OAApplication.getComponents and wraps it as
     * a single feature with id "project_region" on the overlay polygons layer. It returns null
     * when no MapState or no geometry is available.
     */
    public static List<MapFeature> projectRegionOverlays(Context context) {
        MapState mapState = OAApplication.getComponents(context);
        if (mapState == null) {
            return null;
        }
        GeoJsonGeometry projectRegion = mapState.getGeometry();
        if (projectRegion != null) {
            // The feature gets a "#ff0000" stroke and an "opacity" property of 0; it carries no
            // "color" property because it does not go through styleCollection.
            GeoJsonFeature regionFeature = GeoJsonFeature.builder()
                    .geometry(projectRegion)
                    .addProperty("stroke", "#ff0000")
                    .addProperty("opacity", 0D)
                    .build();

            MapFeature regionBorder = MapFeature.builder()
                    .setId("project_region")
                    .setLayer(LayerType.GEOJSON_OVERLAY_POLYGONS)
                    .setGeoJson(regionFeature)
                    .build();

            return CollectionUtils.wrap(regionBorder);
        }
        return null;
    }

    /**
     * Builds the draggable marker for a planner waypoint; a non-null index gives the marker a
     * letter label. The result holds one or two features: an optional waypoint-icon feature first,
     * and the marker itself last. Null is returned for a missing snippet, a missing point or an
     * empty point geometry.
     */
    public static List<MapFeature> waypointMarkerOverlays(Context context, Integer index, OoiSnippet snippet) {
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        GeoJsonGeometry point = Point.builder()
            .coordinates(snippet.getPoint())
            .build();

        if (point.isEmpty()) {
            return null;
        }

        LayerType layerType = LayerType.GEOJSON_WAYPOINT_ICONS;

        List<MapFeature> mapFeatures = new ArrayList<>();

        // The three flags below start at the defaults for a plain lettered marker; only the
        // unmatched SEGMENT_POINT case turns dragging off and switches the layer.
        MapIcon markerIcon;
        String letter = null;
        boolean isDraggable = true;

        if (index != null) {

            // The letter also replaces the snippet title in the "title" property further down.
            letter = TourPlannerViewModel.letterFor(index);

            if (snippet.getType() == OoiType.OTHER) {
                OtherSnippet otherSnippet = (OtherSnippet) snippet;
                boolean bEnterMarker = false;

                // The cast relies on SEGMENT-typed data being a SegmentSnippetData instance.
                if (otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.SEGMENT) {
                    SegmentSnippetData segmentSnippetData = (SegmentSnippetData) otherSnippet.getData();

                    // A valid segment input type selects the blue marker instead of the default
                    // one.
                    bEnterMarker = SegmentUtils.isValidInputType(segmentSnippetData.getSegmentInputType());

                    // draw waypoint icon if available
                    if (segmentSnippetData.getWaypointIconName() != null) {
                        // This extra icon feature goes on the waypoint icons overlay layer and is
                        // listed before the marker, so it shares the marker's point.
                        GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                            .geometry(point)
                            .addProperty("marker-symbol", segmentSnippetData.getWaypointIconName().mRawValue)
                            .build();

                        MapFeature pointMapFeature = MapFeature.builder()
                            .setLayer(LayerType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                            .setGeoJson(pointFeature)
                            .build();

                        mapFeatures.add(pointMapFeature);
                    }
                }

                // Null here makes the next check fall back to the default marker_point drawable
                // with the letter.
                markerIcon = bEnterMarker ? new WaypointMapIcon(ResourceHelper.getResourceUri(context, R.drawable.marker_point_blue), letter) : null;
            } else {
                markerIcon = null;
            }

            if (markerIcon == null) {
                markerIcon = new WaypointMapIcon(ResourceHelper.getResourceUri(context, R.drawable.marker_point), letter);
            }

        } else if (snippet.getType() == OoiType.OTHER) {
            OtherSnippet otherSnippet = (OtherSnippet) snippet;
            // Without an index, only SEGMENT_POINT data changes the default. An existing point
            // with a valid input type gets the blue marker with an empty label; any other
            // SEGMENT_POINT becomes a fixed 14 dp dot on the image-icons layer.
            if (otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.SEGMENT_POINT) {
                SegmentPointSnippetData segmentPointSnippetData = (SegmentPointSnippetData) otherSnippet.getData();
                if (segmentPointSnippetData.exists() && SegmentUtils.isValidInputType(segmentPointSnippetData.getSegmentInputType())) {
                    markerIcon = new WaypointMapIcon(ResourceHelper.getResourceUri(context, R.drawable.marker_point_blue), "");
                } else {
                    // Only this branch turns dragging off, and it writes that to the "draggable"
                    // property.
                    isDraggable = false;
                    markerIcon = new DrawableIcon(R.drawable.marker_dot_blue, DimensionUtils.toPixels(context, 14.0f));
                    layerType = LayerType.GEOJSON_IMAGE_ICONS;
                }
            } else {
                markerIcon = null;
            }
        } else {
            markerIcon = null;
        }

        // This covers every unlabeled case left open above; a null letter is turned into "" so the
        // icon label is never null.
        if (markerIcon == null) {
            markerIcon = new WaypointMapIcon(ResourceHelper.getResourceUri(context, R.drawable.marker_point), letter == null ? "" : letter);
        }

        // When no index is given, the title is the snippet title; otherwise it is the letter.
        GeoJsonFeature pointFeature = GeoJsonFeature.builder()
            .geometry(point)
            .addProperty("id", snippet.getId())
            .addProperty("title", letter == null ? snippet.getTitle() : letter)
            .addProperty("draggable", isDraggable)
            .addProperty("marker-symbol", markerIcon.cacheKey(context))
            .build();

        MapFeature pointMapFeature = MapFeature.builder()
            .setLayer(layerType)
            .setGeoJson(pointFeature)
            .addState(markerIcon)
            .build();

        mapFeatures.add(pointMapFeature);

        return mapFeatures;

    }

    /**
     * Marks the inner points of a routable segment's main geometry. The loop runs from 1 to size −
     * 2, so 5 coordinates give markers at indexes 1, 2 and 3, and 2 coordinates give none. In that
     * case the result is an empty list rather than null; null means the segment is not routable or
     * has no main geometry.
     */
    public static List<MapFeature> segmentMarkerOverlays(Context context, Segment segment) {
        List<GeoJsonFeature> markerFeatures;
        if (!SegmentUtils.isRoutable(segment) || segment.getMain() == null) {
            return null;
        }

        markerFeatures = new ArrayList<>();
        List<MapFeature> mapFeatures = new ArrayList<>();
        // A single DrawableIcon is shared by every marker, so all features carry the same cacheKey
        // and one state entry covers the whole collection.
        MapIcon markerIcon = new DrawableIcon(R.drawable.marker_dot_blue, DimensionUtils.toPixels(context, 14.0f));
        List<ApiLocation> coordinates = segment.getMain().joinedCoordinates();
        // markers for the inner points only, start and end are skipped
        for (int i=1; i<coordinates.size()-1; ++i) {
            ApiLocation coordinate = coordinates.get(i);
            // The Point is turned into a feature and then rebuilt, because the marker-symbol
            // property can only be added through the feature builder.
            GeoJsonFeature markerFeature = Point.builder()
                .coordinates(coordinate)
                .build()
                .asFeature().newBuilder()
                .addProperty("marker-symbol", markerIcon.cacheKey(context))
                .build();
            markerFeatures.add(markerFeature);
        }
        if (!markerFeatures.isEmpty()) {
            // All inner markers go into one feature collection and one MapFeature instead of one
            // per point.
            MapFeature mapFeature = MapFeature.builder()
                .setLayer(LayerType.GEOJSON_IMAGE_ICONS)
                .setGeoJson(GeoJsonFeatureCollection.builder().features(markerFeatures).build())
                .addState(markerIcon)
                .build();
            mapFeatures.add(mapFeature);
        }
        return mapFeatures;
    }

    /**
     * Returns a single MapFeature, or null for null GeoJSON. A non-null overrideId becomes the
     * "id" of every line and polygon feature, and a null color falls back to "#CB5942".
     */
    public static List<MapFeature> geoJsonOverlays(String overrideId, GeoJson geoJson,
                                                   String geoJsonColorHex, LayerType layerType) {
        GeoJsonFeatureCollection featureCollection = styledFeatureCollection(geoJson, overrideId, geoJsonColorHex);
        if (featureCollection == null) {
            return null;
        }

        return CollectionUtils.wrap(MapFeature.builder()
            .setLayer(layerType)
            .setGeoJson(featureCollection)
            .build());
    }

    /**
     * Regions use their category's stroke or icon color on the regions layer.
     */
    public static List<MapFeature> regionOverlays(Region region) {
        return geoJsonOverlays(null, region.getGeoJson(), categoryColor(region.getCategory()), LayerType.GEOJSON_REGIONS);
    }

    /**
     * Avalanche report shapes carry the report id and the default color, since no color is passed.
     */
    public static List<MapFeature> avalancheReportOverlays(AvalancheReport report) {
        return geoJsonOverlays(report.getId(), report.getGeoJson(), null, LayerType.GEOJSON_REGIONS);
    }

    /**
     * Draws a profile-image marker for OTHER snippets whose data is BUDDY_BEACON, with the ring
     * color chosen from how old the last position is. It returns null when the snippet, point or
     * matching data is missing, or when the point geometry is empty.
     */
    public static List<MapFeature> pelvaNixOverlays(Context context, OoiSnippet snippet) {
        if (snippet == null || snippet.getType() != OoiType.OTHER || snippet.getPoint() == null) {
            return null;
        }

        OtherSnippet otherSnippet = (OtherSnippet) snippet;

        if (otherSnippet.getData() == null || otherSnippet.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {
            return null;
        }

        PelvaNixSnippetData beaconSnippetData = (PelvaNixSnippetData) otherSnippet.getData();
        if (beaconSnippetData == null) {
            return null;
        }

        GeoJsonGeometry geometry = Point.builder()
            .coordinates(snippet.getPoint())
            .build();

        if (!geometry.isEmpty()) {
            LayerType layerType = LayerType.GEOJSON_BUDDY_BEACON_ICONS;

            // secondsAgo is −1 unless the message has both a secondsAgo value and an expected next
            // time; it also assumes getMessage() is non-null whenever getPelvaNix() is.
            // classifyAge turns the value into a PositionFreshness, whose color resource is
            // converted to hex for the icon.
            int secondsAgo = beaconSnippetData.getPelvaNix() != null &&
                beaconSnippetData.getPelvaNix().getMessage().getSecondsAgo() != null &&
                beaconSnippetData.getPelvaNix().getMessage().getExpectNextDateTime() != null
                ? beaconSnippetData.getPelvaNix().getMessage().getSecondsAgo().intValue() : -1;

            PositionFreshness freshness = PositionFreshness.classifyAge(secondsAgo);
            String colorHex = ColorUtils.toHexColor(ContextColors.getColor(context, freshness.getColorRes()));

            // The icon shows the buddy's primary image id when one exists; otherwise it uses the
            // URI of the default profile drawable.
            String imageId = null;
            if (beaconSnippetData.getPelvaNix() != null &&
                beaconSnippetData.getPelvaNix().getMessage().getBuddy() != null) {
                imageId = beaconSnippetData.getPelvaNix().getMessage().getBuddy().getPrimaryImage() != null
                    ? beaconSnippetData.getPelvaNix().getMessage().getBuddy().getPrimaryImage().getId() : null;
            }

            // The second argument is a fixed white, and the freshness color goes last.
            MapIcon icon = new PelvaNixMapIcon(imageId != null ? imageId : ResourceHelper.getResourceUri(context, R.drawable.user_profile_image_default), "#FFFFFF", colorHex);

            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.cacheKey(context))
                .build();

            MapFeature pointMapFeature = MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(pointFeature)
                .addState(icon)
                .build();

            return CollectionUtils.wrap(pointMapFeature);
        }

        return null;
    }

    /**
     * Uses the same guards as pelvaNixOverlays but draws the beacon message's GeoJSON instead of a
     * marker. Because no color is passed, templateOverlays hands null to styledTemplateOverlays,
     * which replaces it with "#0000FF".
     */
    public static List<MapFeature> pelvaNixGeoJsonOverlays(OoiSnippet snippet) {
        if (snippet == null || snippet.getType() != OoiType.OTHER || snippet.getPoint() == null) {
            return null;
        }

        OtherSnippet otherSnippet = (OtherSnippet) snippet;

        if (otherSnippet.getData() == null || otherSnippet.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {
            return null;
        }

        PelvaNixSnippetData beaconSnippetData = (PelvaNixSnippetData) otherSnippet.getData();
        if (beaconSnippetData == null) {
            return null;
        }

        GeoJson geoJson = beaconSnippetData.getPelvaNix() != null ? beaconSnippetData.getPelvaNix().getMessage().getGeoJson() : null;

        if (geoJson == null) {
            return null;
        }

        return templateOverlays(GeoJsonUtils.normalize(geoJson));
    }

    /**
     * Styles the condition's GeoJSON with its category color and splits the result by geometry.
     * Point features get the fixed "pin200altComb" symbol on the map-icons layer; every other
     * feature goes to GEOJSON. The input order is kept, and the result is null only when the
     * condition has no GeoJSON.
     */
    public static List<MapFeature> conditionOverlays(Context context, Condition condition) {
        GeoJsonFeatureCollection featureCollection = styledFeatureCollection(condition.getGeoJson(), null, categoryColor(condition.getCategory()));
        if (featureCollection != null) {
            // Collect features first, point features go to the map icon layer
            List<Pair<GeoJson, LayerType>> featureList = new ArrayList<>();
            for (GeoJsonFeature feature : featureCollection.getFeatures()) {
                if (feature.getGeometry().getType() == GeoJson.Type.POINT) {
                    GeoJsonFeature pointFeature = feature.newBuilder()
                        .addProperty("marker-symbol", "pin200altComb")
                        .build();

                    featureList.add(Pair.create(pointFeature, LayerType.GEOJSON_MAP_ICONS));
                } else {
                    featureList.add(Pair.create(feature, LayerType.GEOJSON));
                }
            }

            //Create features
            List<MapFeature> mapFeatures = new ArrayList<>();
            for (Pair<GeoJson, LayerType> feature : featureList) {
                mapFeatures.add(MapFeature.builder()
                    .setLayer(feature.second)
                    .setGeoJson(feature.first)
                    .build());
            }

            return mapFeatures;
        }

        return null;
    }

    /**
     * Builds an ImageMapIcon marker keyed by the snippet id, only for IMAGE snippets with a point.
     * The caller picks the layer: buildSnippetOverlays uses map icons, FeatureCollector uses image
     * icons.
     */
    public static List<MapFeature> imageOverlays(Context context, OoiSnippet snippet, LayerType layerType) {

        if (snippet == null || snippet.getType() != OoiType.IMAGE || snippet.getPoint() == null) {
            return null;
        }

        GeoJsonGeometry point = Point.builder()
            .coordinates(snippet.getPoint())
            .build();

        if (!point.isEmpty()) {

            MapIcon icon = new ImageMapIcon(snippet.getId(), "#FFFFFF");

            GeoJsonFeature imageFeature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.cacheKey(context))
                .build();

            MapFeature imageMapFeature = MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(imageFeature)
                .addState(icon)
                .build();

            return CollectionUtils.wrap(imageMapFeature);
        }

        return null;
    }

    /**
     * All snippetOverlays overloads check the snippet and its point and then go to
     * buildSnippetOverlays; defaults are no color override, no DradeZo and no nearby layer.
     */
    public static List<MapFeature> snippetOverlays(Context context, OoiSnippet snippet) {
        return snippetOverlays(context, snippet, null, false);
    }

    public static List<MapFeature> snippetOverlays(Context context, OoiSnippet snippet, String markerIconColor,
                                                   boolean isDradeZoEnabled) {
        return snippetOverlays(context, snippet, markerIconColor, isDradeZoEnabled, false);
    }

    public static List<MapFeature> snippetOverlays(Context context, OoiSnippet snippet, String markerIconColor,
                                                   boolean isDradeZoEnabled, boolean onNearmeLayer) {
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        return buildSnippetOverlays(context, snippet, markerIconColor, isDradeZoEnabled, onNearmeLayer);
    }

    /**
     * Same as snippetOverlays, but the final feature is moved to GEOJSON_NEARBY, except for the
     * image and beacon paths, which return before that override.
     */
    public static List<MapFeature> snippetOverlaysNearby(Context context, OoiSnippet snippet, boolean isDradeZoEnabled) {
        return snippetOverlays(context, snippet, null, isDradeZoEnabled, true);
    }

    public static List<MapFeature> snippetMarkerOverlays(Context context, OoiSnippet snippet) {
        return snippetMarkerOverlays(context, snippet, null, false);
    }

    /**
     * Skips the null pre-check that snippetOverlays makes, because buildSnippetOverlays repeats
     * it.
     */
    public static List<MapFeature> snippetMarkerOverlays(Context context, OoiSnippet snippet, String markerIconColor,
                                                         boolean isDradeZoEnabled) {
        return buildSnippetOverlays(context, snippet, markerIconColor, isDradeZoEnabled, false);
    }

    /**
     * Checks are made in order and the first match decides. Offline-map snippets return null here,
     * since offlineMapOverlays draws them; images go to imageOverlays and buddy beacons to
     * pelvaNixOverlays, both ignoring markerIconColor and onNearmeLayer. Everything else becomes
     * one point feature whose icon and layer come from the type chain below.
     */
    public static List<MapFeature> buildSnippetOverlays(Context context, OoiSnippet snippet, String markerIconColor,
                                                        boolean isDradeZoEnabled, boolean onNearmeLayer) {
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }
        if (snippet.getType() == OoiType.OTHER) {
            OtherSnippet otherSnippet = (OtherSnippet) snippet;
            if (otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                return null;
            }
        }

        if (snippet.getType() == OoiType.IMAGE && snippet.getPoint() != null) {
            return imageOverlays(context, snippet, LayerType.GEOJSON_MAP_ICONS);
        }

        if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
            return pelvaNixOverlays(context, snippet);
        }

        GeoJsonGeometry point = Point.builder()
            .coordinates(snippet.getPoint())
            .build();

        if (!point.isEmpty()) {
            LayerType layerType = LayerType.GEOJSON_MAP_ICONS;

            // markerIconColor wins over the category color. Example: "#123456" is used even if the
            // category icon is "#FF0000", and with no override and no category icon the color is
            // null.
            String iconId = snippet.getCategory() != null && snippet.getCategory().getIcon() != null ? snippet.getCategory().getIcon().getId() : null;
            String colorHex;
            if (markerIconColor != null) {
                colorHex = markerIconColor;
            } else if (snippet.getCategory() != null && snippet.getCategory().getIcon() != null) {
                colorHex = snippet.getCategory().getIcon().getColor();
            } else {
                colorHex = null;
            }

            MapIcon icon = null;
            String markerSymbol = null;

            // Branch order matters. A REGION with its own category icon skips the region drawable
            // and reaches the default OoiMapIcon at the end, and the DradeZo branch is only tried
            // for snippets that match none of the types before it.
            if (snippet.getType() == OoiType.TOUR) {
                icon = new TourMapIcon(iconId, colorHex);
            } else if (iconId == null && snippet.getType() == OoiType.REGION) {
                icon = new OoiMapIcon(ResourceHelper.getResourceUri(context, R.drawable.ic_suggest_region), "#FFFFFF");
            } else if (snippet.getType() == OoiType.WEBCAM) {
                WebcamSnippet webcamSnippet = (WebcamSnippet) snippet;

                // The webcam's own color is used only when webcams are enabled in
                // MapContentViewModel and the snippet has details; otherwise the category or
                // override color is used.
                boolean hasWebcam = MapContentViewModel.Companion.get((Application) context.getApplicationContext()).isWebcamsEnabled();
                String webcamColor = hasWebcam && webcamSnippet.getDetails() != null ? webcamSnippet.getDetails().getColor() : null;

                icon = new OoiMapIcon(iconId, webcamColor != null ? webcamColor : colorHex, false, true);
            } else if (snippet.getType() == OoiType.AVALANCHE_REPORT) {
                AvalancheReportSnippet reportSnippet = (AvalancheReportSnippet) snippet;
                Danger recentDanger = OoiExtensionsKt.recentDanger(reportSnippet);
                // With no recent danger, both levels are 0.
                int dangerTop = (recentDanger != null ? recentDanger.getDangerLevels().getTop() : 0);
                int dangerBottom = (recentDanger != null ? recentDanger.getDangerLevels().getBottom() : 0);
                icon = new AvalancheReportIcon(dangerTop, dangerBottom);
            } else if (snippet.getType() == OoiType.OTHER && ((OtherSnippet) snippet).getData() != null &&
                ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.CROSSING) {
                // Crossings get a fixed 14 dp dot on the image-icons layer, regardless of category
                // or color.
                icon = new DrawableIcon(R.drawable.marker_dot_deep_pink, DimensionUtils.toPixels(context, 14.0f));
                layerType = LayerType.GEOJSON_IMAGE_ICONS;
            } else if (snippet.getType() == OoiType.OTHER && ((OtherSnippet) snippet).getData() != null &&
                ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.WAYPOINT) {
                OtherSnippet otherSnippet = (OtherSnippet) snippet;
                WaypointSnippetData waypointSnippetData = (WaypointSnippetData) otherSnippet.getData();

                // Waypoints set markerSymbol directly from the icon's raw name and leave icon
                // null, so no cacheKey is computed and addState receives null; the symbol itself
                // is null when the waypoint has no icon.
                String iconUrl = waypointSnippetData != null &&
                    waypointSnippetData.getWaypoint() != null &&
                    waypointSnippetData.getWaypoint().getIcon() != null ?
                    waypointSnippetData.getWaypoint().getIcon().getName().mRawValue
                    : null;

                markerSymbol = iconUrl;
                layerType = LayerType.GEOJSON_WAYPOINT_ICONS_OVERLAY;
            } else if (DradeZoExtKt.isPoiType(snippet) && isDradeZoEnabled) {
                DradeZoPrefs dradeZoPrefs = new DradeZoPrefs(context);
                // When the feature is enabled and the status is active, the snippet whose id
                // matches the currently playing id gets the pause icon and every other POI gets
                // the headphone icon; otherwise the normal category icon is used.
                if (dradeZoPrefs.isStatusActive()) {
                    boolean isActiveOOI = dradeZoPrefs.getCurrentPlayingOoiId() != null && dradeZoPrefs.getCurrentPlayingOoiId().equals(snippet.getId());
                    icon = isActiveOOI ? new OoiMapIcon(ResourceHelper.getResourceUri(context, R.drawable.ic_media_pause_dark), "#CC6F6F6F") :
                        new OoiMapIcon(ResourceHelper.getResourceUri(context, R.drawable.ic_headphone), "#FFFFFFFF");
                } else {
                    icon = new OoiMapIcon(iconId, colorHex);
                }// use default marker
            } else {
                icon = new OoiMapIcon(iconId, colorHex);
            }

            // A symbol already set by the waypoint branch is kept; in every other branch the
            // icon's cacheKey becomes the symbol.
            markerSymbol = markerSymbol == null && icon != null ? icon.cacheKey(context) : markerSymbol;

            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", markerSymbol)
                .build();

            // Applied last, so the nearby layer also replaces the image-icons and waypoint overlay
            // layers chosen above. Example: a crossing shown as nearby ends up on GEOJSON_NEARBY.
            layerType = onNearmeLayer ? LayerType.GEOJSON_NEARBY : layerType;

            MapFeature pointMapFeature = MapFeature.builder()
                .setLayer(layerType)
                .setGeoJson(pointFeature)
                .addState(icon)
                .build();

            return CollectionUtils.wrap(pointMapFeature);
        }

        return null;
    }

    /**
     * Normalizes any GeoJSON into a feature collection, then rebuilds it with the features styled
     * and in the same order; it returns null only for null input. Every feature must have a
     * geometry, because each one's type is read.
     */
    public static GeoJsonFeatureCollection styleCollection(GeoJson geoJson, String featureId, String color, boolean longclickable) {
        if (geoJson == null) {
            return null;
        }

        // Same default as categoryColor, so unstyled routes and category-less objects look alike.
        if (color == null) {
            color = "#CB5942";
        }

        // Normalize and style GeoJSON features
        GeoJsonFeatureCollection fc = GeoJsonUtils.normalize(geoJson);
        List<GeoJsonFeature> normalizedFeatures = new ArrayList<>();
        List<GeoJsonFeature> features = fc.getFeatures();

        for (GeoJsonFeature feature : features) {

            GeoJsonFeature normalizedFeature = null;
            // Only the four line and polygon types are styled; points and any other geometry pass
            // through without id or color.
            if (feature.getGeometry().getType() == GeoJson.Type.LINE_STRING ||
                feature.getGeometry().getType() == GeoJson.Type.MULTI_LINE_STRING ||
                feature.getGeometry().getType() == GeoJson.Type.POLYGON ||
                feature.getGeometry().getType() == GeoJson.Type.MULTI_POLYGON
                ) {
                GeoJsonFeature.Builder styledFeature = feature.newBuilder();

                // "longclickable" is only added together with an id; the flag alone has no effect
                // when featureId is null.
                if (featureId != null) {
                    styledFeature.addProperty("id", featureId);

                    if (longclickable) {
                        styledFeature.addProperty("longclickable", true);
                    }
                }

                normalizedFeature = styledFeature.addProperty("color", color).build();
            } else {
                // don't normalize marker features
                normalizedFeature = feature;
            }

            normalizedFeatures.add(normalizedFeature);

        }

        return fc.newBuilder().features(normalizedFeatures).build();
    }

    /**
     * Picks the category's stroke color, then its icon color, then "#CB5942". Example: stroke null
     * and icon color "#3366FF" give "#3366FF"; a null category gives "#CB5942".
     */
    public static String categoryColor(Category category) {
        String color = category != null ? category.getStrokeColor() : null;
        if (color == null && category != null) {
            color = category.getIcon() != null ? category.getIcon().getColor() : null;
        }
        if (color == null) {
            color = "#CB5942";
        }
        return color;
    }

    public static List<MapFeature> segmentPlanningOverlays(Context context, Segment segment) {
        return segmentPlanningOverlays(context, segment, null);
    }

    /**
     * The segment's line features get the id from segmentKey, the "longclickable" flag and the
     * color (default "#CB5942" when null), all on the planning layer. The inner-point markers from
     * segmentMarkerOverlays are appended after the line. The segment must be non-null; the result
     * is null only when asGeoJson yields null.
     */
    public static List<MapFeature> segmentPlanningOverlays(Context context, Segment segment, String color) {

        GeoJsonFeatureCollection featureCollection = styleCollection(segment.asGeoJson(), segmentKey(segment), color, true);

        if (featureCollection != null) {

            List<MapFeature> mapFeatures = CollectionUtils.wrap(MapFeature.builder()
                .setLayer(LayerType.GEOJSON_PLANNING)
                .setGeoJson(featureCollection)
                .build());

            List<MapFeature> markerFeatures = segmentMarkerOverlays(context, segment);
            if (markerFeatures != null) {
                mapFeatures.addAll(markerFeatures);
            }

            return mapFeatures;
        }

        return null;
    }

    /**
     * Appends "_segment" to the segment id, so id "abc" gives "abc_segment"; the id must be
     * non-null.
     */
    public static String segmentKey(Segment segment){
        return segment.getId().concat("_segment");
    }

    /**
     * Draws a two-point line on the offline-maps layer, green "#00FF00" when allowed and red
     * "#FF0000" otherwise.
     */
    public static List<MapFeature> lineOverlays(ApiLocation fromCoordinate, ApiLocation toCoordinate, boolean allowed) {

        String color = allowed ? "#00FF00" : "#FF0000";

        LineString lineString = LineString.builder()
            .coordinates(Arrays.asList(fromCoordinate, toCoordinate))
            .build();

        GeoJsonFeatureCollection fc = styledFeatureCollection(lineString, null, color);

        if (fc != null) {

            MapFeature feature = MapFeature.builder()
                .setLayer(LayerType.GEOJSON_OFFLINE_MAPS)
                .setGeoJson(fc)
                .build();

            return CollectionUtils.wrap(feature);
        }

        return null;
    }

    /**
     * Draws an OTHER snippet's OFFLINE_MAP bounding box as a rectangle with the given color and
     * opacity. It returns null unless the data has a map config name and the snippet has a bbox;
     * the name is only checked, never added as a property.
     */
    public static List<MapFeature> offlineMapOverlays(OoiSnippet snippet, String color, float opacity) {
        if (snippet == null || snippet.getType() != OoiType.OTHER) {
            return null;
        }

        OtherSnippet otherSnippet = (OtherSnippet) snippet;

        if (otherSnippet.getData() == null || otherSnippet.getData().getType() != OtherSnippetData.Type.OFFLINE_MAP) {
            return null;
        }

        OfflineMapSnippetData snippetData = (OfflineMapSnippetData) otherSnippet.getData();

        String title = snippetData != null && snippetData.getOfflineMap() != null && snippetData.getOfflineMap().getMapConfig() != null ? snippetData.getOfflineMap().getMapConfig().getName() : null;

        if (title == null || otherSnippet.getBbox() == null) {
            return null;
        }

        // The ring runs NE, SE, SW, NW and back to NE, giving five points whose first and last are
        // equal, as a GeoJSON polygon ring requires. Example: NE (48.2, 11.7) and SW (48.0, 11.4)
        // give (48.2,11.7), (48.0,11.7), (48.0,11.4), (48.2,11.4), (48.2,11.7).
        List<ApiLocation> coordinates = new ArrayList<>();
        coordinates.add(otherSnippet.getBbox().getNorthEast());
        coordinates.add(ApiLocation.builder().latitude(otherSnippet.getBbox().getSouthWest().getLatitude()).longitude(otherSnippet.getBbox().getNorthEast().getLongitude()).build());
        coordinates.add(otherSnippet.getBbox().getSouthWest());
        coordinates.add(ApiLocation.builder().latitude(otherSnippet.getBbox().getNorthEast().getLatitude()).longitude(otherSnippet.getBbox().getSouthWest().getLongitude()).build());
        coordinates.add(otherSnippet.getBbox().getNorthEast());

        // The ring is wrapped in a one-element list because polygon coordinates are a list of
        // rings, here just the outer one.
        Polygon polygon = Polygon.builder().coordinates(CollectionUtils.wrap(coordinates)).build();

        GeoJsonFeature feature = GeoJsonFeature.builder()
            .geometry(polygon)
            .addProperty("color", color)
            .addProperty("opacity", opacity)
            .build();

        return CollectionUtils.wrap(MapFeature.builder()
            .setLayer(LayerType.GEOJSON_OFFLINE_MAPS)
            .setGeoJson(feature)
            .build());
    }

    /**
     * Visitor used by detailedOverlays: apply calls the one handle matching the object's type, and
     * that method stores its result in features. Each call overwrites the field, so an instance
     * reflects only the most recent handle call; detailedOverlays creates a fresh one for each
     * object.
     */
    public static class FeatureCollector implements OoiDetailedAction {

        private final Context context;

        public FeatureCollector(Context context) {
            this.context = context;
        }

        /**
         * Stays null when the chosen builder returns null; it is read directly by
         * detailedOverlays.
         */
        private List<MapFeature> features;

        @Override
        public void handle(Tour tour) {
            features = MapFeatures.tourOverlays(context, tour, LayerType.GEOJSON_SINGLE);
        }

        @Override
        public void handle(Track track) {
            features = MapFeatures.trackOverlays(context, track, LayerType.GEOJSON_SINGLE, false);
        }

        /**
         * POIs, webcams and gastronomy get a fixed "pin200altComb" symbol with no MapIcon state
         * and no category styling, unlike the snippet path.
         */
        @Override
        public void handle(Poi poi) {
            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(Point.builder()
                    .coordinates(poi.getPoint())
                    .build())
                .addProperty("id", poi.getId())
                .addProperty("title", poi.getTitle())
                .addProperty("marker-symbol", "pin200altComb")
                .build();

            features = CollectionUtils.wrap(MapFeature.builder()
                .setLayer(LayerType.GEOJSON_MAP_ICONS)
                .setGeoJson(pointFeature)
                .build());
        }

        @Override
        public void handle(Webcam webcam) {
            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(Point.builder()
                    .coordinates(webcam.getPoint())
                    .build())
                .addProperty("id", webcam.getId())
                .addProperty("title", webcam.getTitle())
                .addProperty("marker-symbol", "pin200altComb")
                .build();

            features = CollectionUtils.wrap(MapFeature.builder()
                .setLayer(LayerType.GEOJSON_MAP_ICONS)
                .setGeoJson(pointFeature)
                .build());
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            GeoJsonFeature pointFeature = GeoJsonFeature.builder()
                .geometry(Point.builder()
                    .coordinates(gastronomy.getPoint())
                    .build())
                .addProperty("id", gastronomy.getId())
                .addProperty("title", gastronomy.getTitle())
                .addProperty("marker-symbol", "pin200altComb")
                .build();

            features = CollectionUtils.wrap(MapFeature.builder()
                .setLayer(LayerType.GEOJSON_MAP_ICONS)
                .setGeoJson(pointFeature)
                .build());
        }

        @Override
        public void handle(Region region) {
            features = regionOverlays(region);
        }

        @Override
        public void handle(AvalancheReport avalancheReport) {
            features = avalancheReportOverlays(avalancheReport);
        }

        /**
         * Detailed objects are passed as OoiSnippet here, so they are drawn exactly as
         * buildSnippetOverlays would draw the snippet, without its null pre-check.
         */
        @Override
        public void handle(AccessibilityReport detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Comment detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Condition detailed) {
            // A condition with GeoJSON is drawn as shapes and points through conditionOverlays;
            // one without is drawn as a single marker.
            if (detailed.getGeoJson() != null) {
                features = conditionOverlays(context, detailed);
            } else {
                features = snippetMarkerOverlays(context, detailed);
            }
        }

        @Override
        public void handle(Event detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Lodging detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Offer detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Story detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(SkiResort detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Literature detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Basket detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Hut detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(User detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Guide detailed) {
            // The guide's geometry is tried first; when guideOverlays returns null because the
            // guide has no GeoJSON, a marker is drawn instead.
            features = guideOverlays(detailed);
            if (features == null) {
                features = snippetMarkerOverlays(context, detailed);
            }
        }

        @Override
        public void handle(CustomPage detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(LandingPage detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(KnowledgePage detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Organization detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Facility detailed) {
            features = snippetMarkerOverlays(context, detailed);
        }

        @Override
        public void handle(Task detailed) { features = snippetMarkerOverlays(context, detailed); }

        @Override
        public void handle(Image detailed) { features = imageOverlays(context, detailed, LayerType.GEOJSON_IMAGE_ICONS); }

        @Override
        public void handle(Document detailed) { features = snippetMarkerOverlays(context, detailed); }

        @Override
        public void handle(Challenge detailed) { features = snippetMarkerOverlays(context, detailed); }

        @Override
        public void handle(SocialGroup detailed) { features = snippetMarkerOverlays(context, detailed); }

        @Override
        public void handle(TeamActivity detailed) { features = snippetMarkerOverlays(context, detailed); }

        @Override
        public void handle(MountainLift detailed) {
            // Lifts follow the same geometry-first, marker-fallback rule as guides, using the lift
            // id as the feature id.
            features = geoJsonOverlays(detailed.getId(), detailed.getGeoJson(), null, LayerType.GEOJSON_REGIONS);
            if (features == null) {
                features = snippetMarkerOverlays(context, detailed);
            }
        }

        @Override
        public void handle(SkiRun detailed) {
            ski(detailed);
        }

        @Override
        public void handle(CrossCountrySkiRun detailed) {
            ski(detailed);
        }

        @Override
        public void handle(SledgingTrack detailed) {
            ski(detailed);
        }

        @Override
        public void handle(SnowShoeingTrack detailed) {
            ski(detailed);
        }

        @Override
        public void handle(WinterHikingTrack detailed) {
            ski(detailed);
        }

        /**
         * Shared by the five winter track types: their GeoJSON goes on the regions layer with the
         * object's id and the default color, falling back to a marker when there is no GeoJSON.
         */
        public final void ski(WinterSportsTrackOoiDetailed ooiDetailed) {
            features = geoJsonOverlays(ooiDetailed.getId(), ooiDetailed.getGeoJson(), null, LayerType.GEOJSON_REGIONS);
            if (features == null) {
                features = snippetMarkerOverlays(context, ooiDetailed);
            }
        }
    }

    /**
     * Uses the guide id as feature id and the default color on the regions layer; returns null
     * when the guide has no GeoJSON.
     */
    public static List<MapFeature> guideOverlays(Guide guide) {
        return geoJsonOverlays(guide.getId(), guide.getGeoJson(), null, LayerType.GEOJSON_REGIONS);
    }

    public static List<MapFeature> detailedOverlays(Context context, OoiDetailed ooiDetailed) {
        return detailedOverlays(context, ooiDetailed, null);
    }

    /**
     * Returns null when the object or its point is missing, before any dispatch. With a toLayer,
     * every resulting feature is rebuilt with only its layer changed. Example: a Tour is built
     * with GEOJSON_SINGLE, so it includes start and waypoint markers, and with toLayer
     * GEOJSON_MY_MAP the markers are moved to that layer too instead of being left out.
     */
    public static List<MapFeature> detailedOverlays(Context context, OoiDetailed ooiDetailed, LayerType toLayer) {
        if (ooiDetailed == null || ooiDetailed.getPoint() == null) {
            return null;
        }

        FeatureCollector featureCollector = new FeatureCollector(context);
        ooiDetailed.apply(featureCollector);

        List<MapFeature> mapFeatures = featureCollector.features;

        // Without a toLayer, the features are returned exactly as the collector produced them,
        // including a null result.
        if (mapFeatures == null || toLayer == null) {
            return mapFeatures;
        }

        List<MapFeature> rebuiltFeatures = new ArrayList<>();
        for (MapFeature mapFeature : mapFeatures) {
            final MapFeature rebuiltFeature = mapFeature.toBuilder()
                .setLayer(toLayer)
                .build();
            rebuiltFeatures.add(rebuiltFeature);
        }
        return rebuiltFeatures;
    }

}

/*
 * Works on GeoJSON trees by bringing them into feature collection form with normalize and merge,
 * then walking features and geometries through class checks. reverse rebuilds a collection through
 * the builders, flipping feature order, line order and per-position property arrays together. The
 * other helpers fold over flattened coordinates or bounding boxes to get a combined bbox, a length
 * in meters, altitude extremes or a meta value.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Geometry helpers over {@link GeoJson} objects.
 */
public final class GeoJsonUtils {

    private GeoJsonUtils() {
    }

    /**
     * Any GeoJSON object as a feature collection: a collection is returned as it is, a feature or
     * geometry is wrapped. Null gives an empty collection.
     */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
        // A collection comes back as the same instance, not a new one.
        if (geoJson instanceof GeoJsonFeatureCollection) {
            return (GeoJsonFeatureCollection) geoJson;
        }
        List<GeoJsonFeature> features = new ArrayList<>();
        if (geoJson instanceof GeoJsonFeature) {
            features.add((GeoJsonFeature) geoJson);
        } else if (geoJson instanceof GeoJsonGeometry) {
            // A bare geometry becomes a feature through asFeature; anything else, null included,
            // adds nothing and yields an empty collection.
            features.add(((GeoJsonGeometry<?>) geoJson).asFeature());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * The features of all given objects, in order, in one collection.
     */
    public static GeoJsonFeatureCollection merge(List<? extends GeoJson> geoJsons) {
        // Null entries are skipped and each other entry is normalized, so features, geometries and
        // collections can be mixed. Example: a Point and a collection of two features give three
        // features.
        List<GeoJsonFeature> features = new ArrayList<>();
        if (geoJsons != null) {
            for (GeoJson geoJson : geoJsons) {
                if (geoJson != null) {
                    features.addAll(normalize(geoJson).getFeatures());
                }
            }
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * A copy with the features in reverse order and each line run backwards. Per-position
     * property arrays (such as "times") are reversed with their positions.
     */
    public static GeoJsonFeatureCollection reverse(GeoJsonFeatureCollection collection) {
        List<GeoJsonFeature> features = new ArrayList<>();
        for (GeoJsonFeature feature : collection.getFeatures()) {
            // Inserting at index 0 reverses the feature order, while each feature is reversed on
            // its own.
            features.add(0, reverse(feature));
        }
        // The bbox is set to null rather than carried over from the original collection.
        return collection.newBuilder().features(features).bbox((BoundingBox) null).build();
    }

    private static GeoJsonFeature reverse(GeoJsonFeature feature) {
        GeoJsonGeometry<?> geometry = feature.getGeometry();
        GeoJsonFeature.Builder builder = feature.newBuilder();
        // size stays 0 for geometries other than lines, so their properties are left as they are.
        int size = 0;
        if (geometry instanceof LineString && ((LineString) geometry).getCoordinates() != null) {
            List<ApiLocation> coordinates = new ArrayList<>(((LineString) geometry).getCoordinates());
            size = coordinates.size();
            Collections.reverse(coordinates);
            builder.geometry(((LineString) geometry).newBuilder().coordinates(coordinates).build());
        } else if (geometry instanceof MultiLineString && ((MultiLineString) geometry).getCoordinates() != null) {
            // Each line is reversed and also prepended, so the last line comes first and the whole
            // MultiLineString reads as one path run backwards.
            List<List<ApiLocation>> lines = new ArrayList<>();
            for (List<ApiLocation> line : ((MultiLineString) geometry).getCoordinates()) {
                List<ApiLocation> reversed = new ArrayList<>(line);
                Collections.reverse(reversed);
                lines.add(0, reversed);
            }
            // Counts positions across all lines, matching property arrays that hold one entry per
            // position of the flattened geometry.
            size = geometry.joinedCoordinates().size();
            builder.geometry(((MultiLineString) geometry).newBuilder().coordinates(lines).build());
        }
        ObjectNode properties = feature.getProperties();
        if (properties != null && size > 0) {
            // Edits a deep copy, so the original feature's properties stay unchanged; putArray
            // replaces the copied array under the same key.
            ObjectNode reversedProperties = properties.deepCopy();
            Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Only arrays whose length equals the position count are reversed; others stay as
                // copied. Example: 5 positions with times [t0..t4] give [t4..t0], while a
                // 3-element array is kept.
                if (field.getValue().isArray() && field.getValue().size() == size) {
                    ArrayNode reversed = reversedProperties.putArray(field.getKey());
                    for (int i = size - 1; i >= 0; i--) {
                        reversed.add(field.getValue().get(i));
                    }
                }
            }
            builder.properties(reversedProperties);
        }
        return builder.build();
    }

    /**
     * Unions the bboxes by feeding both corners of each into Builder.points, which takes per-axis
     * min and max; objects without a bbox are skipped, and if none has one the result is null.
     */
    public static BoundingBox bbox(List<? extends GeoJson> geoJsons) {
        List<ApiLocation> points = new ArrayList<>();
        if (geoJsons != null) {
            for (GeoJson geoJson : geoJsons) {
                BoundingBox bbox = geoJson != null ? geoJson.getBbox() : null;
                if (bbox != null) {
                    points.add(bbox.getSouthWest());
                    points.add(bbox.getNorthEast());
                }
            }
        }
        return BoundingBox.builder().points(points).build();
    }

    public static List<ApiLocation> joinedCoordinates(List<GeoJsonFeature> features) {
        // Concatenates in feature order; a null list gives an empty list.
        List<ApiLocation> coordinates = new ArrayList<>();
        if (features != null) {
            for (GeoJsonFeature feature : features) {
                coordinates.addAll(feature.joinedCoordinates());
            }
        }
        return coordinates;
    }

    public static List<Long> joinedTimestamps(List<GeoJsonFeature> features) {
        List<Long> timestamps = new ArrayList<>();
        if (features != null) {
            for (GeoJsonFeature feature : features) {
                timestamps.addAll(feature.joinedTimestamps());
            }
        }
        return timestamps;
    }

    /**
     * The length in meters along the lines of the object; points add nothing, rings count their
     * outline.
     */
    public static double length(GeoJson geoJson) {
        // Collections and features recurse down to geometries; anything unmatched, such as a Point
        // or null, stays at 0.
        if (geoJson instanceof GeoJsonFeatureCollection) {
            double length = 0;
            for (GeoJsonFeature feature : ((GeoJsonFeatureCollection) geoJson).getFeatures()) {
                length += length(feature);
            }
            return length;
        }
        if (geoJson instanceof GeoJsonFeature) {
            return length(((GeoJsonFeature) geoJson).getGeometry());
        }
        if (geoJson instanceof LineString) {
            return length(((LineString) geoJson).getCoordinates());
        }
        double length = 0;
        if (geoJson instanceof MultiLineString && ((MultiLineString) geoJson).getCoordinates() != null) {
            for (List<ApiLocation> line : ((MultiLineString) geoJson).getCoordinates()) {
                length += length(line);
            }
        } else if (geoJson instanceof Polygon && ((Polygon) geoJson).getCoordinates() != null) {
            // Every ring of a polygon counts, holes included, as the sum of its segment lengths.
            for (List<ApiLocation> ring : ((Polygon) geoJson).getCoordinates()) {
                length += length(ring);
            }
        } else if (geoJson instanceof MultiPolygon && ((MultiPolygon) geoJson).getCoordinates() != null) {
            for (List<List<ApiLocation>> polygon : ((MultiPolygon) geoJson).getCoordinates()) {
                for (List<ApiLocation> ring : polygon) {
                    length += length(ring);
                }
            }
        }
        return length;
    }

    private static double length(List<ApiLocation> line) {
        double length = 0;
        // Sums distances between consecutive positions; fewer than two positions or a null line
        // give 0. Example: three positions 100 m apart give 200.
        for (int i = 1; line != null && i < line.size(); i++) {
            length += line.get(i - 1).distanceTo(line.get(i));
        }
        return length;
    }

    /**
     * The lowest altitude of all positions that have one, or null.
     */
    public static Double minAltitude(GeoJson geoJson) {
        return extremeAltitude(geoJson, false);
    }

    public static Double maxAltitude(GeoJson geoJson) {
        return extremeAltitude(geoJson, true);
    }

    private static Double extremeAltitude(GeoJson geoJson, boolean max) {
        // One pass keeps the running extreme; null positions and positions without an altitude are
        // skipped, so if none has an altitude the result is null.
        Double result = null;
        if (geoJson != null) {
            for (ApiLocation location : geoJson.joinedCoordinates()) {
                if (location != null && location.hasAltitude()
                        && (result == null || (max ? location.getAltitude() > result : location.getAltitude() < result))) {
                    result = location.getAltitude();
                }
            }
        }
        return result;
    }

    /**
     * The number under key in the "meta" properties of the first feature that has it, or null.
     */
    public static Double getMetaValueAsDouble(GeoJsonFeatureCollection collection, String key) {
        if (collection == null || collection.getFeatures() == null) {
            return null;
        }
        for (GeoJsonFeature feature : collection.getFeatures()) {
            // path never returns null, so a missing "meta" or key yields a missing node, which
            // fails isNumber and moves on to the next feature.
            JsonNode value = feature.getProperties() != null ? feature.getProperties().path("meta").path(key) : null;
            if (value != null && value.isNumber()) {
                return value.asDouble();
            }
        }
        return null;
    }
}

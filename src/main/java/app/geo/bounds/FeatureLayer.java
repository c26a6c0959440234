package app.geo.bounds;

import android.content.Context;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Content drawn into the map's GeoJSON sources: one source per {@link LayerType}, holding the
 * features of that kind. Keeps what it drew last, so a later layer skips sources that stay empty.
 */
public abstract class FeatureLayer {

    private final Map<LayerType, List<MapFeature>> drawn;

    protected FeatureLayer(FeatureLayer copyFrom) {
        drawn = copyFrom != null ? new EnumMap<>(copyFrom.drawn) : new EnumMap<>(LayerType.class);
    }

    public abstract Set<MapFeature> collectFeatures(Context context);

    /**
     * Puts the features into the style's sources. A source or layer the style lacks is added: a
     * fill, a line and a circle layer each. With force, every source is rewritten (e.g. after a
     * new style loaded).
     */
    public void draw(Context context, Style style, boolean force) {
        Map<LayerType, List<MapFeature>> byLayer = new LinkedHashMap<>();
        for (LayerType type : LayerType.values()) byLayer.put(type, new ArrayList<>());
        for (MapFeature feature : collectFeatures(context)) {
            if (feature.layer != null && feature.geoJson != null) byLayer.get(feature.layer).add(feature);
        }
        for (Map.Entry<LayerType, List<MapFeature>> entry : byLayer.entrySet()) {
            String id = entry.getKey().getId();
            GeoJsonSource source = style.getSource(id) instanceof GeoJsonSource ? (GeoJsonSource) style.getSource(id) : null;
            List<MapFeature> before = drawn.get(entry.getKey());
            if (!force && source != null && entry.getValue().isEmpty() && (before == null || before.isEmpty())) continue;
            List<Feature> features = new ArrayList<>();
            for (MapFeature feature : entry.getValue()) features.addAll(toFeatures(feature));
            FeatureCollection collection = FeatureCollection.fromFeatures(features);
            if (source == null) {
                if (features.isEmpty()) continue;
                style.addSource(new GeoJsonSource(id, collection));
                style.addLayer(new FillLayer(id + "_fill", id));
                style.addLayer(new LineLayer(id + "_line", id));
                style.addLayer(new CircleLayer(id, id));
            } else {
                source.setGeoJson(collection);
            }
            drawn.put(entry.getKey(), entry.getValue());
        }
    }

    private static List<Feature> toFeatures(MapFeature feature) {
        List<Feature> result = new ArrayList<>();
        String json = feature.geoJson.asJson();
        if (json == null) return result;
        if (feature.geoJson.getType() == com.zendelix.sdk.objects.geojson.GeoJson.Type.FEATURE_COLLECTION) {
            List<Feature> features = FeatureCollection.fromJson(json).features();
            if (features != null) result.addAll(features);
        } else if (feature.geoJson.getType() == com.zendelix.sdk.objects.geojson.GeoJson.Type.FEATURE) {
            // A feature without a position (e.g. the start marker of a recording that has no point yet) draws nothing.
            if (!((com.zendelix.sdk.objects.geojson.GeoJsonFeature) feature.geoJson).isEmpty()) result.add(Feature.fromJson(json));
        } else {
            Feature plain = Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + json + ",\"properties\":{}}");
            if (feature.id != null) plain.addStringProperty("id", feature.id);
            result.add(plain);
        }
        return result;
    }
}

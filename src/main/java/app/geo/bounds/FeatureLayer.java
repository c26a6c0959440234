package app.geo.bounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zendelix.sdk.OAGlide;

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
            if (feature.states != null) for (MapIcon icon : feature.states) addImage(context, style, icon);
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

    /**
     * Adds the image of a feature's icon to the style under the key its features name as marker-symbol, as first-commit
     * MyMapTileProvider.updateIcon does for its pins: the marker drawn at once where it can be, then the icon's image made a marker.
     */
    private static void addImage(Context context, Style style, MapIcon icon) {
        String key = icon.cacheKey(context);
        if (style.getImage(key) != null) return;
        Bitmap marker = MarkerFactory.createMarkerIcon(context, icon);
        if (marker != null) style.addImage(key, marker);
        Object model = icon.toImage(context);
        if (model == null) return;
        int size = MarkerFactory.iconSize(context, icon);
        // A resource's URI is loaded as a Uri, which Glide decodes as the resource's drawable (a vector one too).
        OAGlide.with(context).asBitmap().load(model instanceof String ? Uri.parse((String) model) : model).override(size, size).transform(new MarkerFactory.MarkerTransformation(context, icon))
                .into(new SimpleTarget<Bitmap>(size, size) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        style.addImage(key, resource);
                    }
                });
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

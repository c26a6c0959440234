// Stand-in for MapLibre's GeoJsonSource (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps its GeoJSON
// features, which the stand-in map queries when tapped.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Evaluator;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();
    private String uri;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, Geometry geometry) {
        super(id);
        setGeoJson(geometry);
    }

    public void setGeoJson(Feature feature) {
        features = feature != null ? Collections.singletonList(feature) : Collections.emptyList();
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(geometry != null ? Feature.fromGeometry(geometry) : null);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection != null ? featureCollection.features() : null;
        features = list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    /** Takes a FeatureCollection, a Feature or a bare geometry as JSON. */
    public void setGeoJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            features = Collections.emptyList();
        } else if (json.contains("\"FeatureCollection\"")) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else {
            Feature feature = Feature.fromJson(json);
            setGeoJson(feature.geometry() != null || feature.properties() != null ? feature
                    : Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + json + "}"));
        }
    }

    public void setUri(String uri) {
        // The address is only kept and nothing is loaded from it, unlike MapLibre, which fetches
        // the GeoJSON found there.
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        // Every stored feature is checked, with zoom read as 0, unlike MapLibre, which searches
        // only the tiles it has loaded.
        List<Feature> result = new ArrayList<>();
        for (Feature f : features) if (Evaluator.matches(filter, f, 0)) result.add(f);
        return result;
    }
}

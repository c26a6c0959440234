// Stand-in for MapLibre's HeatmapLayer (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): state only, see Layer.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class HeatmapLayer extends Layer {
    public HeatmapLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public HeatmapLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public HeatmapLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}

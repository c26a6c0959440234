// Stand-in for MapLibre's LineLayer (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): state only, see Layer.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public LineLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}

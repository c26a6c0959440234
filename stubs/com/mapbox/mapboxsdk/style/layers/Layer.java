// Stand-in for MapLibre's Layer (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps a layer's id, source,
// filter, zoom range and the properties set on it; the source-layer members of the subclasses live here once.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Expression filter;
    private float minZoom = 0f;
    private float maxZoom = 24f;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) this.properties.put(p.name, p);
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name, T defaultValue) {
        PropertyValue<?> p = properties.get(name);
        return p != null ? (PropertyValue<T>) p : new PropertyValue<>(name, defaultValue);
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }

    public PropertyValue<String> getVisibility() {
        return getProperty("visibility", Property.VISIBLE);
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }
}

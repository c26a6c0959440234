// Stand-in for MapLibre's PropertyValue (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): a named layer property.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public boolean isExpression() {
        return value instanceof Expression;
    }

    public boolean isValue() {
        return value != null && !isExpression();
    }

    public T getValue() {
        return isValue() ? value : null;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", name, value);
    }
}

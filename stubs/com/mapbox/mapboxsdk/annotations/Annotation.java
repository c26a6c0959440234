// Stand-in for MapLibre's Annotation (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation implements Comparable<Annotation> {
    private long id = -1;
    protected MapboxMap mapboxMap;
    protected MapView mapView;

    protected Annotation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public int compareTo(Annotation annotation) {
        return Long.compare(annotation.getId(), id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Annotation && ((Annotation) o).getId() == id && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}

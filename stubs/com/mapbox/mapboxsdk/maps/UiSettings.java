// Stand-in for MapLibre's UiSettings (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): gesture and ornament flags.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private final MapView mapView;
    private boolean rotateGestures = true, tiltGestures = true, zoomGestures = true, scrollGestures = true,
            doubleTapGestures = true, deselectMarkersOnTap = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = tiltGestures = zoomGestures = scrollGestures = doubleTapGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public void setDeselectMarkersOnTap(boolean deselect) {
        deselectMarkersOnTap = deselect;
    }

    public boolean isDeselectMarkersOnTap() {
        return deselectMarkersOnTap;
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public float getWidth() {
        return mapView.getWidth();
    }
}

// Stand-in for MapLibre's OnCameraTrackingChangedListener (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}

// Stand-in for MapLibre's MapboxMapOptions (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): initial map options.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {
    private CameraPosition cameraPosition;
    private boolean attributionEnabled = true;
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;
    private boolean textureMode;

    public MapboxMapOptions attributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
        return this;
    }

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public MapboxMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public MapboxMapOptions logoEnabled(boolean enabled) {
        logoEnabled = enabled;
        return this;
    }

    public MapboxMapOptions textureMode(boolean textureMode) {
        this.textureMode = textureMode;
        return this;
    }

    public CameraPosition getCamera() {
        return cameraPosition;
    }

    public boolean getAttributionEnabled() {
        return attributionEnabled;
    }

    public boolean getCompassEnabled() {
        return compassEnabled;
    }

    public boolean getLogoEnabled() {
        return logoEnabled;
    }

    public boolean getTextureMode() {
        return textureMode;
    }
}

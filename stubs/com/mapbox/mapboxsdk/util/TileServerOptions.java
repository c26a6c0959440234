// Stand-in for MapLibre's TileServerOptions (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.util;

/**
 * Keeps only the API-key flag, while MapLibre's TileServerOptions also holds the tile server's
 * base URL and URL templates.
 */
public class TileServerOptions {
    private boolean apiKeyRequired;

    public void setApiKeyRequired(boolean apiKeyRequired) {
        this.apiKeyRequired = apiKeyRequired;
    }

    public boolean getApiKeyRequired() {
        return apiKeyRequired;
    }
}

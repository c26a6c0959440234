// Stand-in for MapLibre's OfflineRegionDefinition (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();

    String getStyleURL();

    double getMinZoom();

    double getMaxZoom();

    float getPixelRatio();

    boolean getIncludeIdeographs();

    String getType();
}

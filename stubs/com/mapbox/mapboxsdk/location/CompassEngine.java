// Stand-in for MapLibre's CompassEngine (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {
    void addCompassListener(CompassListener compassListener);

    void removeCompassListener(CompassListener compassListener);

    float getLastHeading();

    int getLastAccuracySensorStatus();
}

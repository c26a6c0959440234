// Stand-in for MapLibre's CameraUpdateFactory (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Values left unset (-1 or null) in the position keep the map's current ones. */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> {
            CameraPosition cur = map.getCameraPosition();
            CameraPosition p = cameraPosition;
            return new CameraPosition(p.target != null ? p.target : cur.target, p.zoom < 0 ? cur.zoom : p.zoom,
                    p.tilt < 0 ? cur.tilt : p.tilt, p.bearing < 0 ? cur.bearing : p.bearing,
                    p.padding != null ? p.padding : cur.padding);
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }
}

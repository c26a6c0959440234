// Stand-in for MapLibre's Projection (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): web mercator math for
// the map's camera (target, zoom, bearing, padding; tilt is ignored) and the MapView's size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    static final double TILE_SIZE = 512.0;
    private static final double MAX_LAT = 85.051128779806604;
    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    static double mercatorY(double lat) {
        double l = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return (1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2;
    }

    static LatLng unproject(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0).wrap();
    }

    private double[] padding() {
        double[] p = map.getCameraPosition().padding;
        return p != null && p.length >= 4 ? p : new double[4];
    }

    /**
     * Screen pixels here map one to one onto the 512-unit world, with no device pixel ratio
     * applied. MapLibre scales by the pixel ratio, so on dense screens its points differ from
     * these, and so do the values from fromScreenLocation and getMetersPerPixelAtLatitude.
     */
    public PointF toScreenLocation(LatLng location) {
        CameraPosition c = map.getCameraPosition();
        double world = TILE_SIZE * Math.pow(2, c.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(c.target.getLongitude())) * world;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(c.target.getLatitude())) * world;
        double a = Math.toRadians(c.bearing);
        double[] p = padding();
        double ox = (p[0] + mapView.getWidth() - p[2]) / 2, oy = (p[1] + mapView.getHeight() - p[3]) / 2;
        return new PointF((float) (ox + dx * Math.cos(a) + dy * Math.sin(a)), (float) (oy - dx * Math.sin(a) + dy * Math.cos(a)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        double world = TILE_SIZE * Math.pow(2, c.zoom);
        double[] p = padding();
        double sx = point.x - (p[0] + mapView.getWidth() - p[2]) / 2, sy = point.y - (p[1] + mapView.getHeight() - p[3]) / 2;
        double a = Math.toRadians(c.bearing);
        double dx = sx * Math.cos(a) - sy * Math.sin(a), dy = sx * Math.sin(a) + sy * Math.cos(a);
        double y = Math.max(0, Math.min(1, mercatorY(c.target.getLatitude()) + dy / world));
        return unproject(mercatorX(c.target.getLongitude()) + dx / world, y);
    }

    public VisibleRegion getVisibleRegion() {
        return getVisibleRegion(true);
    }

    public VisibleRegion getVisibleRegion(boolean ignorePadding) {
        double[] p = ignorePadding ? new double[4] : padding();
        float left = (float) p[0], top = (float) p[1];
        float right = (float) (mapView.getWidth() - p[2]), bottom = (float) (mapView.getHeight() - p[3]);
        LatLng farLeft = fromScreenLocation(new PointF(left, top));
        LatLng farRight = fromScreenLocation(new PointF(right, top));
        LatLng nearLeft = fromScreenLocation(new PointF(left, bottom));
        LatLng nearRight = fromScreenLocation(new PointF(right, bottom));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight).include(nearLeft)
                .include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6378137.0 / (TILE_SIZE * Math.pow(2, map.getCameraPosition().zoom));
    }

    public double calculateZoom(float minScale) {
        return map.getCameraPosition().zoom + Math.log(minScale) / Math.log(2);
    }
}

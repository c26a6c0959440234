// Stand-in for MapLibre's LocationComponent (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps activation,
// modes, the last forced location and the compass engine; in a tracking camera mode it moves the map's camera to the
// location (and bearing), a map drag dismisses tracking, and a tap on the location reports a click. It draws no puck and
// reads no location engine: the app feeds locations through forceLocationUpdate.
package com.mapbox.mapboxsdk.location;

import android.graphics.PointF;
import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent {
    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final List<OnLocationClickListener> clickListeners = new ArrayList<>();
    private final CompassListener compassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float userHeading) {
            heading = userHeading;
            if (cameraMode == CameraMode.TRACKING_COMPASS || cameraMode == CameraMode.NONE_COMPASS) follow();
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus) {
        }
    };
    private LocationComponentActivationOptions activationOptions;
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;
    private CompassEngine compassEngine;
    private float heading;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        if (options.style() == null || !options.style().isFullyLoaded()) {
            throw new IllegalStateException("Style is invalid, provide the most recently loaded one.");
        }
        activationOptions = options;
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    private void checkActivationState() {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        checkActivationState();
        enabled = isEnabled;
        if (compassEngine != null) {
            if (isEnabled) compassEngine.addCompassListener(compassListener);
            else compassEngine.removeCompassListener(compassListener);
        }
        if (isEnabled) follow();
    }

    public LocationComponentOptions getLocationComponentOptions() {
        checkActivationState();
        return activationOptions.locationComponentOptions();
    }

    public void setCameraMode(int cameraMode) {
        checkActivationState();
        if (this.cameraMode == cameraMode) return;
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener l : new ArrayList<>(trackingListeners)) l.onCameraTrackingChanged(cameraMode);
        follow();
    }

    public int getCameraMode() {
        checkActivationState();
        return cameraMode;
    }

    /**
     * Only the mode is kept; no puck is drawn, so unlike MapLibre the render mode changes nothing
     * on screen.
     */
    public void setRenderMode(int renderMode) {
        checkActivationState();
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        checkActivationState();
        return renderMode;
    }

    /** Takes effect only while the camera tracks the location, as in MapLibre. */
    public void paddingWhileTracking(double[] padding) {
        checkActivationState();
        if (cameraMode == CameraMode.NONE || cameraMode == CameraMode.NONE_COMPASS || cameraMode == CameraMode.NONE_GPS) return;
        // MapLibre eases the camera to the new padding; this stub jumps with moveCamera and leaves
        // target, zoom and bearing as they are.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().padding(padding).build()));
    }

    public void forceLocationUpdate(Location location) {
        checkActivationState();
        lastLocation = location;
        follow();
    }

    public Location getLastKnownLocation() {
        checkActivationState();
        return lastLocation;
    }

    public void setCompassEngine(CompassEngine compassEngine) {
        checkActivationState();
        if (this.compassEngine != null) this.compassEngine.removeCompassListener(compassListener);
        this.compassEngine = compassEngine;
        if (compassEngine != null && enabled) compassEngine.addCompassListener(compassListener);
    }

    public void addOnLocationClickListener(OnLocationClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.remove(listener);
    }

    private boolean tracking() {
        return cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS
                || cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.TRACKING_GPS_NORTH;
    }

    /**
     * Unlike MapLibre, which animates the tracked camera, this jumps it with moveCamera on every
     * location, heading or mode change.
     */
    private void follow() {
        if (!activated || !enabled || lastLocation == null) return;
        CameraPosition.Builder camera = new CameraPosition.Builder();
        if (tracking()) camera.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.NONE_GPS) camera.bearing(lastLocation.getBearing());
        else if (cameraMode == CameraMode.TRACKING_COMPASS || cameraMode == CameraMode.NONE_COMPASS) camera.bearing(heading);
        else if (cameraMode == CameraMode.TRACKING_GPS_NORTH) camera.bearing(0);
        if (cameraMode != CameraMode.NONE) mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }

    /** Called by the stand-in map when a drag starts: location tracking ends, as MapLibre's gesture handling does. */
    public void onGesture() {
        if (!activated || !tracking()) return;
        setCameraMode(CameraMode.NONE);
        for (OnCameraTrackingChangedListener l : new ArrayList<>(trackingListeners)) l.onCameraTrackingDismissed();
    }

    /** Called by the stand-in map for a tap: a tap within 30 px of the shown location is a location click. */
    public boolean onTap(PointF point) {
        if (!activated || !enabled || lastLocation == null || clickListeners.isEmpty()) return false;
        PointF p = mapboxMap.getProjection().toScreenLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        // MapLibre hit-tests the drawn puck's layers; with no puck here, a fixed radius decides
        // instead, e.g. a tap 20 px right and 25 px down is about 32 px away and misses.
        if (Math.hypot(p.x - point.x, p.y - point.y) > 30) return false;
        for (OnLocationClickListener l : new ArrayList<>(clickListeners)) l.onLocationComponentClick();
        return true;
    }
}

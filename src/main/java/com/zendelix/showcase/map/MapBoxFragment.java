/*
 * Hosts a map view that is torn down and rebuilt whenever the project source, offline mode or a
 * map preference changes. Map operations are exposed through the inner MapInteraction once the map
 * is ready. Calls made earlier wait in pendingResults and are flushed on the main-thread handler
 * once mapView, interaction and ooiProvider all exist. Camera, gesture, marker and tap events flow
 * from the map into this fragment, are resolved against the OOI item layer and forwarded to the
 * MapFragmentListener delegate. Location updates come in through LiveData feeds chosen by the
 * camera tracking mode and drive the location component, the altitude label and a one-time camera
 * move on the first fix. Project-region and download-region flags are recomputed on camera changes
 * and reported only when they flip.
 */
package com.zendelix.showcase.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings;

import app.basemap.LocationItems;
import app.basemap.MapLayerPreferences;
import app.basemap.OfflineMapConfig2;
import app.geo.bounds.BoundingBoxes;
import app.geo.bounds.BoundsCameraPosition;
import app.geo.bounds.MapItems;
import app.geo.bounds.MarkerFactory;
import app.geo.bounds.TapResolver;
import app.common.AppConfig;
import app.common.MapState;
import de.geomobile.tourinfo.R;
import app.dialog2.AlertDialogFragment;
import app.extensions.LocationExtensionsKt2;
import app.extensions.ViewUtils;
import app.map.features.MapSelection;
import app.map.features.SearchResult;
import app.format.FormattedText;
import app.format2.FormatterFactory;
import geo.BoundsUtils;
import app.geo.ElevationCalculator;
import app.location.ForegroundLocationData;
import app.location.LocationHelper;
import app.location.LocationProvider;
import app.location.TrackingLocationData;
import app.view.inflate.LayoutHolder;
import geo.location.GeoDistances;
import ui.ButtonHelper;
import app.log.ViewHelpers;
import com.zendelix.showcase.framework.BaseFragment;
import app.membership.MembershipGuards;
import com.zendelix.showcase.offline.OfflineSettings;
import app.permissions.PermissionHelper;
import app.purchase.PurchaseManager;
import app.util.DimensionUtils;
import app.viewmodel.MapViewModel;
import app.wear.map.WearMapResponder;
import insets.ViewInsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;

/**
 * The fragment is its own OnMapReadyCallback, location Observer and camera-tracking listener, so
 * one instance is registered with, and removed from, several sources; every removeObserver and
 * removeOn...Listener call relies on that identity.
 */
public class MapBoxFragment extends BaseFragment implements OnMapReadyCallback,
        AlertDialogFragment.ButtonClickListener, Observer<Location>, OnCameraTrackingChangedListener {

    /**
     * External location feed bound through bindLocationSource; while it reports active and its
     * LiveData has active observers, onChanged ignores the fragment's own feeds and only
     * locationSourceObserver drives updateLocation.
     */
    public interface LocationSource {
        boolean isActive();

        LiveData<Location> getLocationLiveData();
    }

    /**
     * Supply a custom {@link android.view.View} for an info window. Returning
     * <code>null</code> in any of the view methods will cause the default view
     * to be used instead.
     */
    public interface MapFragmentListener {
        /**
         * Called from createInfoWindow for any marker other than the hidden info marker; a null
         * return here gives an empty FrameLayout as the window.
         */
        View createMarkerInfoView(MapBoxFragment fragment, String key, Marker marker);
        /**
         * Called for the hidden info marker after viewModel.search has been given the snippet id;
         * a null return gives an empty FrameLayout.
         */
        View createSnippetInfoView(MapBoxFragment fragment, OoiSnippet snippet);
        /**
         * Fired when the user clicks the location puck, with the component's last known location;
         * skipped when that location is null.
         */
        void onLocationUpdated(MapBoxFragment fragment, Location location);
        /**
         * Called when the map config has changed.
         */
        void onMapConfigChanged(MapBoxFragment fragment, OfflineMapConfig2 baseMap);
        /**
         * Fired from updateMapState only when inProjectRegion flips, and unconditionally by
         * refreshRegionState once the map is ready.
         */
        void onRegionStateChanged(MapBoxFragment fragment, boolean inRegion);
        /**
         * Fired from the offline-access callback in onCameraChanged, only when inDownloadRegion
         * flips.
         */
        void onDownloadRegionChanged(MapBoxFragment fragment, boolean inRegion);
        /**
         * Fired when a pinch-scale gesture begins while the fragment is resumed.
         */
        void onCameraMoveStarted(MapBoxFragment fragment);
        /**
         * Fired on every camera move while resumed, with the current camera and the visible
         * bounds.
         */
        void onCameraUpdated(MapBoxFragment fragment, CameraPosition cameraPosition, LatLngBounds bounds);
        /**
         * Fired when a pinch-scale gesture ends, not when a camera animation is cancelled.
         */
        void onCameraMoveCancelled(MapBoxFragment fragment);
        /**
         * Fired on every step of a pinch-scale gesture, not from the map's camera-idle listener.
         */
        void onCameraIdle(MapBoxFragment fragment);
        /**
         * Fired when the scale view's visibility changes in updateScaleOverlay, or when its fade
         * animation ends.
         */
        void onOverlayVisibilityChanged(MapBoxFragment fragment, boolean visible);
        /**
         * The three move callbacks follow the pan gesture's begin, move and end while the fragment
         * is resumed.
         */
        void onMapMoveStarted(MapBoxFragment fragment);
        void onMapMoved(MapBoxFragment fragment);
        void onMapMoveEnded(MapBoxFragment fragment);
        /**
         * Its return value becomes dispatchMapClick's result; it is asked only when the tap
         * neither dismissed a selection nor hit a map item.
         */
        boolean onMapClicked(MapBoxFragment fragment, LatLng point);
        /**
         * Same rule as onMapClicked, for long clicks that the drag handler did not take.
         */
        boolean onMapLongClicked(MapBoxFragment fragment, LatLng point);
        /**
         * Used as the drop check for dragged snippets: a drop is allowed when no listener is set
         * or this returns true.
         */
        boolean onSnippetClicked(MapBoxFragment fragment, OoiSnippet snippet, LatLng point);
        /**
         * Fired when a tap dismisses the hidden info marker; the snippet may be null when it can
         * no longer be resolved.
         */
        void onSnippetSelected(MapBoxFragment fragment, OoiSnippet snippet);
        /**
         * Fired when a tap deselects a client marker; the key is null for markers not added
         * through addMarker.
         */
        void onMarkerSelected(MapBoxFragment fragment, String markerKey, Marker marker);
        /**
         * Fired for taps on client markers; taps on the hidden info marker go to
         * onMarkerInfoWindowClicked.
         */
        void onMarkerClicked(MapBoxFragment fragment, String markerKey, Marker marker);
        /**
         * Fired when the hidden info marker itself is tapped and its snippet still resolves.
         */
        void onMarkerInfoWindowClicked(MapBoxFragment fragment, OoiSnippet snippet);
        /**
         * Called from onInfoWindowClick for markers that have a key other than the info marker's.
         */
        void onMarkerLongPressed(MapBoxFragment fragment, String markerKey, Marker marker);
        void onSnippetTapped(MapBoxFragment fragment, OoiSnippet snippet);
        void onSnippetLongPressed(MapBoxFragment fragment, OoiSnippet snippet);
        void onSegmentTapped(MapBoxFragment fragment, Segment segment, LatLng point);
        void onSegmentLongPressed(MapBoxFragment fragment, Segment segment, LatLng point);
        /**
         * Called on every drag move reported by SnippetMarkerDragger, not just once at the start.
         */
        void onSnippetDragStarted(MapBoxFragment fragment, OoiSnippet snippet, LatLng from, LatLng to);
        void onSnippetDragEnded(MapBoxFragment fragment, OoiSnippet snippet, LatLng from, LatLng to);
        /**
         * Select one or more ooi snippets.
         * @param fragment current map fragment
         * @param point map tap location
         * @param snippets all snippets describing the touched map ooi
         */
        void onOoiListTapped(MapBoxFragment fragment, LatLng point, List<OoiSnippet> snippets);
        /**
         * Long-press counterpart of onOoiListTapped, used when the tap resolves to a list rather
         * than a single snippet or segment.
         */
        void onOoiListLongPressed(MapBoxFragment fragment, LatLng point, List<OoiSnippet> snippets);
        /**
         * Fired on camera idle only when the visible bounds differ from the last ones seen.
         */
        void onVisibleAreaChanged(MapBoxFragment fragment);
        /**
         * Fired at the end of every changeTrackingMode run that passes its guard, even when the
         * mode did not change.
         */
        void onTrackingModeChanged(MapBoxFragment fragment, CameraTrackingMode mode);
    }

    /**
     * Can be used to receive additional information about loaded map items.
     */
    public interface OoiDataListener {
        /**
         * Receives every non-null search result, whether or not compass data was set from it.
         */
        void onOoiDataLoaded(MapBoxFragment fragment, SearchResult result);
    }

    /**
     * cancelled is true only when a camera animation was cancelled; moveToBox also reports false
     * without moving when the box lies outside the project region.
     */
    public interface CameraCallback {
        /**
         * Not called while the fragment is detached or being removed, nor when no camera position
         * could be built from the box.
         */
        void onAnimationFinished(MapInteraction interaction, boolean cancelled);
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment MapBoxFragment.
     */
    public static MapBoxFragment newInstance() {
        // Same as newInstance(true): an interactive map.
        return newInstance(true);
    }

    /**
     * A false value turns off all gestures, location tracking, view-model bounds and map updates,
     * the altitude label and search clearing on info-window close.
     */
    public static MapBoxFragment newInstance(boolean interactive) {
        MapBoxFragment fragment = new MapBoxFragment();
        Bundle args = new Bundle();
        args.putBoolean("interactive", interactive);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Container class holding various convenience methods to interact with a map.
     */
    public class MapInteraction {

        /**
         * Every other piece of state this class reads or writes lives in the enclosing fragment,
         * so several instances around the same map share it.
         */
        public final MapboxMap map;

        /**
         * createCameraCallback builds a fresh instance per finished animation around this same
         * map.
         */
        public MapInteraction(MapboxMap map) {
            this.map = map;
        }

        /**
         * Registered as the puck click listener only after the location component exists, so
         * locationComponent is non-null when it runs.
         */
        private void onLocationUpdated() {
            Location location = locationComponent.getLastKnownLocation();
            if (listener != null && location != null) {
                listener.onLocationUpdated(MapBoxFragment.this, location);
            }
        }

        /**
         * The scale shows only when enabled and the zoom is at least 5: zoom 4.9 hides it, 5.0
         * shows it. The listener hears only about actual visibility changes.
         */
        public final void updateScaleOverlay(CameraPosition cameraPosition) {
            int oldVisibility = scaleView.getVisibility();
            // Don't display overlay at low zoom levels.
            scaleView.setVisibility(showMapScale && (cameraPosition.zoom >= 5.0) ? View.VISIBLE : View.GONE);

            if (oldVisibility != scaleView.getVisibility() && listener != null) {
                listener.onOverlayVisibilityChanged(MapBoxFragment.this, isScaleVisible());
            }
        }

        /**
         * Returns true only when a style switch was applied. False when offline maps are absent,
         * no regions are selected, no map name or bounds are known, or the current base map
         * already covers an intersecting region.
         */
        public boolean hasOfflineRegion(BoundingBox bounds) {
            if (!new OfflineSettings(requireContext()).hasOfflineMaps()) {
                return false;
            }

            List<MapSelection.MapSelectionItem> regions = viewModel.getSelectedItems();
            String mapName = baseMap != null && baseMap.getBaseMap() != null ? baseMap.getBaseMap().getName() : null;
            if (bounds == null) {
                // A null argument means the currently visible bounds are checked.
                bounds = interaction != null ? interaction.getVisibleBoundingBox() : null;
            }
            if (regions.isEmpty() || mapName == null || bounds == null) {
                return false;
            }

            boolean onTop = false;
            // First pass: does a selected region that uses the current map intersect the view?
            // Then nothing needs to change.
            for (MapSelection.MapSelectionItem region : regions) {
                // Check if current map is already used for this region
                if (mapName.equals(region.getBaseMapName()) && bounds.intersects(region.getBbox())) {
                    onTop = true;
                    break;
                }
            }
            // Switch to the map of the first region in view
            if (!onTop) {
                for (MapSelection.MapSelectionItem region : regions) {
                    if (bounds.intersects(region.getBbox())) {
                        // Regions are tried in list order and the first intersecting one wins; the
                        // return is MapLayerPreferences.applyBaseMap's result.
                        return interaction.activateMapStyle(region.getBaseMapName(), region.getStyle());
                    }
                }
            }
            return false;
        }

        /**
         * Depends only on the base map config's isOfflineDownloadOverride flag; locationSource is
         * not consulted.
         */
        public boolean hasLocationSource() {
            return baseMap != null && baseMap.isOfflineDownloadOverride();
        }

        /**
         * Falls back to getVisibleRegion(true) when getVisibleRegion(false) throws NullPointerException.
         */
        public BoundingBox getVisibleBoundingBox() {
            try {
                // BoundsUtils.fromVisibleBounds turns the map's LatLngBounds into the SDK
                // BoundingBox used by the region checks.
                return BoundsUtils.fromVisibleBounds(map.getProjection().getVisibleRegion(false).latLngBounds);
            } catch (NullPointerException ignore) {
                return BoundsUtils.fromVisibleBounds(map.getProjection().getVisibleRegion(true).latLngBounds);
            }
        }

        /**
         * zoomLevel matters only when the suggestion's box has an empty span; wider boxes are
         * fitted by createCameraUpdate with its own fixed 16.0.
         */
        public void moveToSuggestionAtZoom(LocationSuggestion suggestion, boolean animate, double zoomLevel) {
            zoomToBox(BoundingBoxes.ofSuggestion(suggestion), animate, zoomLevel, null);
        }

        public void moveToLocationSuggestion(LocationSuggestion suggestion, boolean animate) {
            // Uses 13.0 as the point zoom, the same default the other moveTo helpers use.
            moveToSuggestionAtZoom(suggestion, animate, 13.0);
        }

        public void moveToCoordinateAtZoom(CoordinateSuggestion suggestion, boolean animate, double zoomLevel) {
            zoomToBox(BoundingBoxes.ofCoordinateSuggestion(suggestion), animate, zoomLevel, null);
        }

        public void moveToCoordinate(CoordinateSuggestion suggestion, boolean animate) {
            moveToCoordinateAtZoom(suggestion, animate, 13.0);
        }

        /**
         * Keeps the current zoom, bearing and tilt and replaces only the target. A null or invalid
         * location, or no camera, is a no-op. Unlike moveToBox, it neither checks the project
         * region nor resets tracking.
         */
        public void moveToLocation(ApiLocation location, boolean animate) {
            CameraPosition currentCamera = map != null ? map.getCameraPosition() : null;
            if (location != null && location.isValid() && currentCamera != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder(currentCamera)
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .build();
                // Both branches replace the copied padding with the fragment padding, through
                // animateCamera or moveCamera.
                if (animate) {
                    animateToPosition(cameraPosition);
                } else {
                    moveToPosition(cameraPosition);
                }
            }
        }

        public void moveToApiLocation(ApiLocation location) {
            moveToLocation(location, true);
        }

        /**
         * Steps run in order: project-region check, camera computation, tracking reset, then the
         * animated or instant move.
         */
        public void moveToBox(BoundingBox box, boolean animate, int[] padding,
                              double zoomLevel, CameraCallback callback) {
            // An out-of-region box shows a toast and reports a finished, uncancelled move without
            // touching the camera.
            if (ElevationCalculator.isBoxOutsideProjectRegion(getContext(), box)) {
                Toast.makeText(getContext(), R.string.alert_content_not_in_project_region, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onAnimationFinished(MapInteraction.this, false);
                }
                return;
            }

            CameraPosition position = computeCameraPositionWithPadding(box, padding, zoomLevel);
            // A null or invalid box yields no position; the callback is then never invoked.
            if (position == null) {
                return;
            }

            // Guarded, so this does nothing when tracking is already NONE; otherwise it drops the
            // follow camera mode before the camera jumps to the box.
            setTrackingMode(CameraTrackingMode.NONE);
            if (animate) {
                animateCamera(position, callback);
            } else {
                moveToPositionWithCallback(position, callback);
            }
        }

        public void moveToBoxCurrentZoom(BoundingBox box, boolean animate, int[] padding,
                                         CameraCallback callback) {
            // Passes the map's maximum zoom, so a point-sized box is shown at maximum zoom despite
            // the method name.
            moveToBox(box, animate, padding, map.getMaxZoomLevel(), callback);
        }

        /**
         * Keys are unique. A null or already used key adds nothing and returns null, so a marker
         * is replaced by removing it first, as showInfoWindow does. snippetId is stored beside the
         * marker for getMarkerSnippetId.
         */
        public Marker addMarker(String key, String snippetId, MarkerOptions markerOptions) {
            if (key == null || markers.containsKey(key)) {
                return null;
            }

            Marker marker = map.addMarker(markerOptions);
            markers.put(key, new Pair<>(marker, snippetId));

            return marker;
        }

        public Marker addMarkerWithoutSnippet(String key, MarkerOptions markerOptions) {
            return addMarker(key, null, markerOptions);
        }

        public Marker removeMarker(String key) {
            // Removing the entry first means a key with no marker still leaves the map untouched
            // and returns null.
            Pair<Marker, String> markerData = markers.remove(key);
            if (markerData == null) {
                return null;
            }
            Marker marker = markerData.getFirst();
            if (marker != null) {
                map.removeMarker(marker);
            }
            return marker;
        }

        public Marker getMarker(String key) {
            Pair<Marker, String> markerData = markers.get(key);
            return markerData != null ? markerData.getFirst() : null;
        }

        /**
         * map.clear drops every annotation, including the hidden info marker, so the key map is
         * emptied with it. When an item layer exists, it is cleared and the view model asked to
         * refresh.
         */
        public void clear() {
            map.clear();
            markers.clear();
            if (ooiProvider != null) {
                ooiProvider.edit().clear().apply(getContext(), "MapBoxFragment#MapInteraction#clear()");
                viewModel.refreshMap();
            }
        }

        /**
         * No-op without a map, and the callback is then never called.
         */
        public void takeSnapshot(MapboxMap.SnapshotReadyCallback callback) {
            if (map != null) {
                map.snapshot(callback);
            }
        }

        /**
         * Any open info window is closed first, so a null snippet or a snippet without a point
         * just closes it.
         */
        public void showInfoWindow(OoiSnippet snippet) {
            Context context = getContext();
            if (context == null) {
                return;
            }

            clearInfoWindow();

            if (snippet == null || snippet.getPoint() == null) {
                return;
            }

            // The anchor bitmap is 20dp wide and as tall as the snippet icon's offset, so the
            // window sits above the icon. At a density of 3, the width is 60 px.
            int markerIconOffset = MarkerFactory.iconOffset(context, snippet);
            int infoWindowOffset = DimensionUtils.dpToPx(context, 20.0f);

            // Invisible marker that anchors the info window above the snippet icon
            Bitmap bitmap = Bitmap.createBitmap(infoWindowOffset, markerIconOffset, Bitmap.Config.ALPHA_8);
            // addMarker refuses existing keys, so the old info marker must be removed before the
            // new one is added.
            removeMarker(INFO_MARKER_KEY);

            Marker marker = addMarker(INFO_MARKER_KEY, snippet.getId(), new MarkerOptions()
                    .position(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()))
                    .icon(IconFactory.getInstance(context).fromBitmap(bitmap))
                    .title(snippet.getTitle()));
            // Selecting the marker opens its window, which the adapter set in onMapReady builds
            // through createInfoWindow.
            map.selectMarker(marker);
        }

        /**
         * Order matters. Each call looks only at the first entry of map.getSelectedMarkers(). popDummySnippet
         * handles the hidden info marker, and popFirstMarker never touches it.
         */
        public void clearInfoWindow() {
            popDummySnippet();
            popFirstMarker();
        }

        /**
         * Returns null when the selection is empty or its first entry is the info marker.
         * Otherwise it passes the marker to map.deselectMarker and returns its key, which is null for markers
         * not added through addMarker.
         */
        public final Pair<String, Marker> popFirstMarker() {
            // Only the first selected marker is examined; any further selected markers stay
            // selected.
            List<Marker> selectedMarkers = map.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                Marker marker = selectedMarkers.get(0);
                String markerKey = findMarkerKey(marker);
                if (!INFO_MARKER_KEY.equals(markerKey)) {
                    map.deselectMarker(marker);
                    return new Pair<>(markerKey, marker);
                }
            }
            return null;
        }

        /**
         * When the first selected marker is the info marker, this removes it and returns its key
         * with the resolved snippet, which may be null. Otherwise it returns null and changes
         * nothing.
         */
        public final Pair<String, OoiSnippet> popDummySnippet() {
            List<Marker> selectedMarkers = map.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                String markerKey = findMarkerKey(selectedMarkers.get(0));
                if (INFO_MARKER_KEY.equals(markerKey)) {
                    // The snippet id must be read before removeMarker, which drops the stored
                    // pair.
                    String snippetId = getMarkerSnippetId(markerKey);
                    removeMarker(INFO_MARKER_KEY);
                    OoiSnippet snippet = ooiProvider != null ? ooiProvider.getSnippet(snippetId) : null;
                    return new Pair<>(markerKey, snippet);
                }
            }
            return null;
        }

        /**
         * Returns null for a null or invalid box. A box with an empty span becomes a point zoom on
         * its north-east corner; any other box is fitted with the given padding and a 16.0 value
         * handed to BoundsCameraPosition.
         */
        public final CameraUpdate createCameraUpdate(BoundingBox box, int[] padding, double zoomLevel) {
            if (box == null || !box.isValid()) {
                return null;
            }

            CameraUpdate cameraUpdate;

            if (box.isEmptySpan()) {
                ApiLocation northEast = box.getNorthEast();
                CameraPosition oldCamera = map != null ? map.getCameraPosition() : null;

                BoundingBox visibleBounds = getVisibleBoundingBox();
                // A point already in view never zooms out. Example: current zoom 15, requested 13
                // gives 15. A point off-screen gets the requested 13.
                if (visibleBounds != null && visibleBounds.contains(northEast)) {
                    double oldZoomLevel = oldCamera != null ? oldCamera.zoom : zoomLevel;
                    zoomLevel = Math.max(zoomLevel, oldZoomLevel);
                }

                cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(northEast.getLatitude(), northEast.getLongitude()), zoomLevel);
            } else {
                // padding needs four entries, read in index order 0 to 3.
                cameraUpdate = new BoundsCameraPosition(LocationExtensionsKt2.toLatLngBounds(box),
                        padding[0], padding[1], padding[2], padding[3], 16.0);
            }

            return cameraUpdate;
        }

        public CameraPosition computeCameraPosition(BoundingBox box, double zoomLevel) {
            // 40dp on every side, for example 120 px at a density of 3.
            int padding = DimensionUtils.dpToPx(requireContext(), 40.0f);
            return computeCameraPositionWithPadding(
                    box,
                    new int[]{padding, padding, padding, padding},
                    zoomLevel);
        }

        public CameraPosition computeDefaultCameraPosition(BoundingBox box) {
            // Uses the map's maximum zoom, which only affects point-sized boxes.
            return computeCameraPosition(box, map.getMaxZoomLevel());
        }

        public CameraPosition computeCameraPositionWithPadding(BoundingBox box, int[] padding, double zoomLevel) {
            CameraUpdate cameraUpdate = createCameraUpdate(box, padding, zoomLevel);
            // getCameraPosition resolves the update against this map's current viewport.
            return cameraUpdate != null ? cameraUpdate.getCameraPosition(map) : null;
        }

        /**
         * overrideAnimate true keeps the position's own padding. Otherwise the fragment padding
         * replaces it. A null position is a no-op and the callback never fires.
         */
        public void moveCamera(CameraPosition position, boolean overrideAnimate, CameraCallback callback) {
            if (position == null) {
                return;
            }
            if (!overrideAnimate) {
                position = adjustPadding(position);
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position), createCameraCallback(callback));
            // The scale view is refreshed right after the instant move.
            scaleView.setMetersPerPixel(getMetersPerPixel(map.getProjection()));
        }

        /**
         * Copies every field of the position and swaps in the four fragment padding values.
         */
        public final CameraPosition adjustPadding(CameraPosition position) {
            return new CameraPosition.Builder(position)
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        public CameraPosition getCameraPosition() {
            return map.getCameraPosition();
        }

        public LatLng getTarget() {
            return map.getCameraPosition().target;
        }

        public double getZoom() {
            return map.getCameraPosition().zoom;
        }

        public CameraTrackingMode getTrackingMode() {
            return trackingMode;
        }

        public OfflineMapConfig2 getMapConfig() {
            return baseMap;
        }

        public boolean isMapDownloadable() {
            return baseMap != null && baseMap.isAvailableForOffline2();
        }

        public boolean isDarkMode() {
            return baseMap != null && baseMap.isDarkModeEnabled(requireContext());
        }

        public boolean isInDownloadRegion() {
            // Holds the value from the last updateDownloadRegion run, not a fresh check.
            return inDownloadRegion;
        }

        public void refreshLocation() {
            // false: never prompts; it only reads the last location if permission and location
            // services allow it.
            updatePermissionState(false);
        }

        public void requestLocationPermission() {
            // The answer arrives in onRequestPermissionsResult, which calls
            // updatePermissionState(false).
            updatePermissionState(true);
        }

        /** Subscribes the map to the location feed of the current tracking mode again. */
        public void startLocationUpdates() {
            // guard is false, so the observers and camera mode are applied again even though the
            // mode is unchanged.
            changeTrackingMode(trackingMode, false);
        }

        /** Unsubscribes the map from every location feed until the tracking mode is applied again. */
        public void stopLocationUpdates() {
            // Needs a context because the three feeds are per-context singletons.
            if (getContext() == null) {
                return;
            }
            TrackingLocationData.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
            ForegroundLocationData.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
            LocationProvider.getInstance(getContext()).removeObserver(MapBoxFragment.this);
        }

        /**
         * Requires an item layer; edits take effect through applyOoiLayer.
         */
        public MapItems.Editor editOoiLayer() {
            return ooiProvider.edit();
        }

        public MapItems getSnippetProvider() {
            return ooiProvider;
        }

        public void moveToCurrentCamera() {
            // An instant move to the position from getInitialCameraPosition, with the fragment
            // padding applied by moveCamera.
            moveToPositionWithCallback(getInitialCameraPosition(), null);
        }

        /**
         * A null callback yields a null CancelableCallback, so the SDK gets no listener.
         */
        public final MapboxMap.CancelableCallback createCameraCallback(CameraCallback callback) {
            if (callback == null) {
                return null;
            }
            return new MapboxMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // Finish and cancel are both dropped once the fragment is detached or being
                    // removed.
                    if (!MapBoxFragment.this.isDetached() && !MapBoxFragment.this.isRemoving() && map != null) {
                        callback.onAnimationFinished(new MapInteraction(map), false);
                    }
                }

                @Override
                public void onCancel() {
                    if (!MapBoxFragment.this.isDetached() && !MapBoxFragment.this.isRemoving() && map != null) {
                        callback.onAnimationFinished(new MapInteraction(map), true);
                    }
                }
            };
        }

        public void applyOoiLayer(MapItems.Editor updateItems) {
            // The context and tag string go to MapItems.Editor.apply, and then the view model is
            // asked to refresh.
            updateItems.apply(getContext(), "MapBoxFragment#MapInteraction#apply()");
            viewModel.refreshMap();
        }

        public void zoomToBox(BoundingBox box, boolean animate, double zoomLevel, CameraCallback callback) {
            // 40dp padding on each side, for example 120 px at a density of 3.
            int padding = DimensionUtils.dpToPx(requireContext(), 40.0f);
            moveToBox(box, animate, new int[]{padding, padding, padding, padding}, zoomLevel, callback);
        }

        public void fitToBox(BoundingBox box) {
            // Animated, with the map's maximum zoom as the point zoom.
            fitToBoxAtZoom(box, map.getMaxZoomLevel());
        }

        public void fitToBoxAtZoom(BoundingBox box, double zoomLevel) {
            zoomToBoxAtZoom(box, true, zoomLevel);
        }

        public void zoomToBoxCurrent(BoundingBox box, boolean animate) {
            // Also uses the maximum zoom, whatever the method name says.
            zoomToBoxAtZoom(box, animate, map.getMaxZoomLevel());
        }

        public void zoomToBoxAtZoom(BoundingBox box, boolean animate, double zoomLevel) {
            zoomToBox(box, animate, zoomLevel, null);
        }

        public void zoomToSnippet(OoiSnippet snippet, boolean animate, double zoomLevel, CameraCallback callback) {
            // The box comes from BoundingBoxes.ofSnippet, so a point snippet is zoomed to
            // zoomLevel.
            zoomToBox(BoundingBoxes.ofSnippet(snippet), animate, zoomLevel, callback);
        }

        public void moveToSnippet(OoiSnippet snippet, boolean animate, CameraCallback callback) {
            zoomToSnippet(snippet, animate, 13.0, callback);
        }

        public void moveToDetailed(OoiDetailed detailed, boolean animate) {
            moveToDetailedAtZoom(detailed, animate, 13.0);
        }

        public void moveToDetailedAtZoom(OoiDetailed detailed, boolean animate, double zoomLevel) {
            moveToDetailedWithCallback(detailed, animate, zoomLevel, null);
        }

        public void moveToDetailedWithCallback(OoiDetailed detailed, boolean animate, double zoomLevel, CameraCallback callback) {
            // Detailed objects go through the same ofSnippet box as snippets.
            zoomToBox(BoundingBoxes.ofSnippet(detailed), animate, zoomLevel, callback);
        }

        public void moveToDetailedDefault(OoiDetailed detailed, boolean animate, CameraCallback callback) {
            moveToDetailedWithCallback(detailed, animate, 13.0, callback);
        }

        /**
         * The top-left and bottom-right screen corners are converted and wrapped in bounds.
         * Returns null without a map.
         */
        public LatLngBounds getBoundsForRect(Rect rect) {
            LatLngBounds result = null;
            if (map != null) {
                Projection projection = map.getProjection();
                result = new LatLngBounds.Builder()
                        .include(projection.fromScreenLocation(new PointF(rect.left, rect.top)))
                        .include(projection.fromScreenLocation(new PointF(rect.right, rect.bottom)))
                        .build();
            }
            return result;
        }

        public void bindLocationSource(LifecycleOwner owner, LocationSource source) {
            // Replaces any earlier source. Its LiveData is observed by locationSourceObserver
            // whenever changeTrackingMode runs past its guard.
            locationSource = source;

            owner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    // The reference is dropped when the owner is destroyed, so onChanged falls
                    // back to the fragment's own feeds.
                    locationSource = null;
                    setTrackingMode(trackingMode);
                }
            });
            setTrackingMode(trackingMode);
        }

        public void moveToPositionWithCallback(CameraPosition position, CameraCallback callback) {
            moveCamera(position, false, callback);
        }

        public double getScaleAt(double latitude) {
            // Returns 1.0 without a map.
            return map != null ? map.getProjection().getMetersPerPixelAtLatitude(latitude) : 1.0;
        }

        /**
         * Matches on equal getId() values, not on reference equality. The scan is linear in the number
         * of markers. Returns null for a null or unknown marker.
         */
        public final String findMarkerKey(Marker marker) {
            if (marker == null) {
                return null;
            }
            for (Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                Marker candidate = entry.getValue() != null ? entry.getValue().getFirst() : null;
                if (candidate != null && candidate.getId() == marker.getId()) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Returns null for a null key, an unknown key, or a marker added without a snippet id.
         */
        public final String getMarkerSnippetId(String markerKey) {
            if (markerKey == null) {
                return null;
            }
            Pair<Marker, String> markerData = markers.get(markerKey);
            return markerData != null ? markerData.getSecond() : null;
        }

        /**
         * Always 700 ms with the fragment padding; a null position is a no-op and the callback
         * never fires.
         */
        public void animateCamera(CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }
            map.animateCamera(CameraUpdateFactory.newCameraPosition(adjustPadding(position)), 700,
                    createCameraCallback(callback));
        }

        /**
         * Does nothing for non-interactive maps, or while map.getStyle() is null or its isFullyLoaded() is false. The
         * component is built and activated once per map. releaseLocationComponent nulls it so the
         * next map builds a fresh one. Later calls only reapply the tracking mode.
         */
        @SuppressLint("MissingPermission")
        public final void initLocationTracking() {
            if (!interactive) {
                return;
            }

            if (map.getStyle() == null || !map.getStyle().isFullyLoaded()) {
                return;
            }

            if (locationComponent == null) {
                locationComponent = map.getLocationComponent();
                // With the default engine off, locations reach the component only through
                // forceLocationUpdate from updateLocation and initLocationTracking.
                locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), map.getStyle())
                        .useDefaultLocationEngine(false)
                        .locationComponentOptions(LocationComponentOptions.builder(requireContext())
                                .gpsDrawable(R.drawable.tracking_marker)
                                .enableStaleState(true)
                                .trackingGesturesManagement(true)
                                .trackingInitialMoveThreshold(DimensionUtils.dpToPxFloat(requireContext(), 50.0f))
                                .trackingMultiFingerMoveThreshold(DimensionUtils.dpToPxFloat(requireContext(), 75.0f))
                                .staleStateTimeout(3000L)
                                .build())
                        .build());

                // setFollowMode sets map.setMinZoomPreference from the save-offline or minimum zoom. fitBounds runs
                // after it, so its own setMinZoomPreference value wins whenever a project box exists.
                interaction.setFollowMode(saveOfflineMode);
                interaction.fitBounds();

                // trackDrawing receives compass data in onDataLoaded while the component is
                // activated.
                locationComponent.setCompassEngine(trackDrawing);
                locationComponent.setLocationComponentEnabled(true);
                // Replays the last known fix so the puck shows without waiting for the next
                // update.
                if (lastLocation != null) {
                    locationComponent.forceLocationUpdate(lastLocation);
                }

                // Puck clicks report the component's last known location to the listener.
                locationComponent.addOnLocationClickListener(this::onLocationUpdated);
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // guard false applies the stored mode's observers and camera mode even when the
            // component was just built.
            changeTrackingMode(trackingMode, false);
        }

        /**
         * Does nothing before the map is ready.
         */
        public void recenterCamera() {
            if (interaction == null) {
                return;
            }

            // FOLLOW_WITH_BEARING is lowered to FOLLOW, then running transitions are cancelled
            // before the north-up animation.
            if (trackingMode == CameraTrackingMode.FOLLOW_WITH_BEARING) {
                setTrackingMode(CameraTrackingMode.FOLLOW);
            }
            interaction.map.cancelTransitions();
            animateToPosition(new CameraPosition.Builder(map.getCameraPosition())
                    .bearing(0.0)  // rotate north
                    .build()
            );
        }

        public void setScaleVisible(boolean visible) {
            // The altitude label follows the flag directly here; the next updateAltitudeView
            // applies its own conditions.
            showMapScale = visible;
            updateScaleOverlay(map.getCameraPosition());
            altitudeView.setVisibility(showMapScale ? View.VISIBLE : View.GONE);
        }

        public boolean isScaleVisible() {
            // Checks alpha, so a faded-out scale counts as hidden even while its visibility is
            // VISIBLE.
            return showMapScale && scaleView != null && scaleView.getAlpha() > 0.0f;
        }

        public void moveToPosition(CameraPosition cameraPosition) {
            moveToPositionWithCallback(cameraPosition, null);
        }

        public void animateToPosition(CameraPosition cameraPosition) {
            animateCamera(cameraPosition, null);
        }

        @SuppressLint("MissingPermission")
        public void setTrackingMode(CameraTrackingMode mode) {
            changeTrackingMode(mode, true);
        }

        /**
         * Does nothing while the scale is disabled. true schedules a fade-out after 30 s (30000
         * ms); false cancels every pending fade and restores full alpha at once.
         */
        public final void animateOverlays(boolean animate) {
            if (!showMapScale) {
                return;
            }
            AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs when the scale's alpha animation ends, reporting the visibility now
                    // seen by isScaleVisible.
                    if (MapBoxFragment.this.listener != null) {
                        MapFragmentListener fragmentListener = MapBoxFragment.this.listener;
                        fragmentListener.onOverlayVisibilityChanged(MapBoxFragment.this, isScaleVisible());
                    }
                }
            };

            if (animate) {
                timeoutHandler.postDelayed(() -> fadeOutOverlays(adapter), TimeUnit.SECONDS.toMillis(30L));
            } else {
                scaleView.animate().cancel();
                // Clears every message on timeoutHandler; pendingResults runs on the separate
                // handler and is not affected.
                timeoutHandler.removeCallbacksAndMessages(null);
                scaleView.animate().setListener(adapter).alpha(1.0f);
                altitudeView.animate().alpha(1.0f);
            }
        }

        private void fadeOutOverlays(AnimatorListenerAdapter adapter) {
            scaleView.animate().setListener(adapter).alpha(0.0f);
            altitudeView.animate().alpha(0.0f);
        }

        /**
         * The flag is set only when the setting (default true) is on and either focus is given or
         * a track is recording. Example: setting on, focus false, recording on sets it; setting
         * off always clears it.
         */
        public final void setKeepScreenOn(boolean focus) {
            Window window = getActivity() != null ? getActivity().getWindow() : null;
            if (window != null && getContext() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean keepScreenOnSetting = prefs.getBoolean(
                        getContext().getString(R.string.preference_key_app_tracking_and_gps_keep_screen_on),
                        true);
                boolean trackIsRecording = new TrackRecorderSettings(requireContext()).isActive();

                if (keepScreenOnSetting && (focus || trackIsRecording)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        /**
         * Runs once the zoom-in animation started by changeTrackingMode ends, whether it finished
         * or was cancelled, and does the same steps as the branches that need no animation.
         */
        private void applyLocationTracking(Location location, int cameraMode,
                                           MapInteraction map, boolean canceled) {
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            onChanged(location);

            if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                locationComponent.setCameraMode(cameraMode);
            }
        }

        /**
         * Configure the location component and the location observers for the given tracking mode.
         * @param mode The new camera tracking mode.
         * @param guard skip the change if the mode is already active
         */
        public final void changeTrackingMode(CameraTrackingMode mode, boolean guard) {
            // Without a context nothing happens; with guard set, an unchanged mode returns at
            // once.
            if (getContext() == null || (guard && mode == trackingMode)) {
                return;
            }

            // The old mode is kept so that a start from NONE can be detected for the zoom-in
            // below.
            CameraTrackingMode oldMode = trackingMode;
            trackingMode = mode;

            // Every exit path below calls locationComponent.addOnCameraTrackingChangedListener(this) again after this removeOnCameraTrackingChangedListener(this),
            // including the path that first waits for the zoom animation.
            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // Only FOLLOW_WITH_HEADING keeps this start value as the render mode. The default
            // branch moves it into cameraMode, and every other branch sets the render mode to 4.
            int renderMode = 8;
            int cameraMode;

            switch (mode) {
                // Every follow mode observes TrackingLocationData and drops the other two feeds,
                // so the fragment observes one feed at a time.
                case FOLLOW:
                    TrackingLocationData.HOLDER.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    ForegroundLocationData.HOLDER.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LocationProvider.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 24;
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_BEARING:
                    TrackingLocationData.HOLDER.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    ForegroundLocationData.HOLDER.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LocationProvider.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 32;
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_HEADING:
                    TrackingLocationData.HOLDER.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    ForegroundLocationData.HOLDER.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LocationProvider.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 34;
                    break;
                // NONE and any other mode: a visible map uses the foreground feed, a hidden one
                // uses LocationProvider.
                default:
                    TrackingLocationData.HOLDER.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    if (userVisible) {
                        ForegroundLocationData.HOLDER.getInstance(getContext())
                                .observe(getLifecycleOwner(), MapBoxFragment.this);
                        LocationProvider.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    } else {
                        LocationProvider.getInstance(requireContext())
                                .observe(getLifecycleOwner(), MapBoxFragment.this);
                        ForegroundLocationData.HOLDER.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    }
                    cameraMode = renderMode;
                    renderMode = 4;
                    break;
            }

            // The screen stays on only while mode.isActive() and the keep-screen-on setting allow
            // it.
            setKeepScreenOn(mode.isActive());

            if (locationSource != null) {
                // Removing first means observe never meets an earlier registration of the same
                // observer instance.
                locationSource.getLocationLiveData().removeObserver(locationSourceObserver);
                locationSource.getLocationLiveData().observe(getLifecycleOwner(), locationSourceObserver);
            }

            // The render mode is set only when it differs from the component's current one.
            if (locationComponent != null && locationComponent.getRenderMode() != renderMode) {
                locationComponent.setRenderMode(renderMode);
            }

            Location location = LocationHelper.getLastLocation(requireContext());
            // The zoom-in runs only when tracking starts from NONE with a known last location
            // inside the project region and an existing component.
            if (location != null && oldMode == CameraTrackingMode.NONE && trackingMode != CameraTrackingMode.NONE
                    && !ElevationCalculator.isOutsideProjectRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))
                    && locationComponent != null) {
                // The zoom never decreases. Current 10 animates to 13 centred on the fix, with
                // tracking applied afterwards; current 15 needs no animation.
                double zoom = Math.max(map.getCameraPosition().zoom, 13.0);
                if (zoom != map.getCameraPosition().zoom) {
                    int trackingCameraMode = cameraMode;
                    CameraCallback callback = (interaction, canceled) ->
                            applyLocationTracking(location, trackingCameraMode, interaction, canceled);
                    // Bearing and tilt are kept, so only the target, zoom and padding change.
                    animateCamera(new CameraPosition.Builder()
                            .zoom(zoom)
                            .target(LocationExtensionsKt2.toLatLng(location))
                            .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                            .bearing(map.getCameraPosition().bearing)
                            .tilt(map.getCameraPosition().tilt)
                            .build(), callback);
                } else {
                    if (locationComponent != null) {
                        locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                    }
                    onChanged(location);

                    if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                        locationComponent.setCameraMode(cameraMode);
                    }
                }
            } else {
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                onChanged(location);

                if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                    locationComponent.setCameraMode(cameraMode);
                }
            }

            if (listener != null) {
                // Reports the stored mode, even when guard was false and nothing changed.
                listener.onTrackingModeChanged(MapBoxFragment.this, trackingMode);
            }
        }

        public boolean activateMapStyle(String mapId, BaseMapStyle.Name name) {
            Context context = getContext();
            // Returns false without a context, project source or map id; otherwise returns
            // MapLayerPreferences.applyBaseMap's result.
            if (context == null || projectSource == null || mapId == null) {
                return false;
            }
            return MapLayerPreferences.create(context)
                    .applyBaseMap(projectSource, mapId, name);
        }

        public void setOverlayEnabled(BaseMapOverlay.Name name, boolean enabled) {
            Context context = getContext();
            // Silently ignored without a context, project source or overlay name.
            if (context == null || projectSource == null || name == null) {
                return;
            }
            MapLayerPreferences.create(context)
                    .setOverlayEnabled(projectSource, name, enabled);
        }

        public void setFollowMode(boolean saveOfflineMode) {
            MapBoxFragment.this.saveOfflineMode = saveOfflineMode;

            // Removing first keeps repeated calls with false from registering the listeners twice.
            map.removeOnMapClickListener(mapClickListener);
            map.removeOnMapLongClickListener(mapLongClickListener);

            if (saveOfflineMode) {
                animateToPosition(new CameraPosition.Builder(map.getCameraPosition())
                        .bearing(0.0)
                        .tilt(0.0)
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build()
                );
            } else {
                map.addOnMapClickListener(mapClickListener);
                map.addOnMapLongClickListener(mapLongClickListener);
            }

            map.getUiSettings().setRotateGesturesEnabled(!saveOfflineMode);
            map.getUiSettings().setTiltGesturesEnabled(!saveOfflineMode);

            // fitBounds may override this minimum when it runs after this call, as
            // initLocationTracking does.
            map.setMinZoomPreference(saveOfflineMode ? getSaveOfflineMinZoom() : getMinimumZoom());
            scaleView.setVisibility(!saveOfflineMode && showMapScale ? View.VISIBLE : View.GONE);
            altitudeView.setVisibility(!saveOfflineMode && showMapScale ? View.VISIBLE : View.GONE);
            copyrightView.setVisibility(saveOfflineMode ? View.GONE : View.VISIBLE);
        }

        /**
         * Only acts when a project bounding box exists. map.setMinZoomPreference gets one zoom step below the value
         * that fits the box, but never less than getMinimumZoom. Example: a fit zoom of 9.4 with
         * minimum 7 gives 8.4, and a fit zoom of 7.5 gives 7. The box is then grown on each side
         * by the padding times the getMetersPerPixelAtLatitude() value at the camera latitude, rounded. Example: 100 × 2.5
         * gives 250. The result goes to map.setLatLngBoundsForCameraTarget.
         */
        public final void fitBounds() {
            BoundingBox boundingBox = getProjectBoundingBox();
            if (boundingBox != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(LocationExtensionsKt2.apiLocationToLatLng(boundingBox.getNorthEast()))
                        .include(LocationExtensionsKt2.apiLocationToLatLng(boundingBox.getSouthWest()))
                        .build();
                // The box is fitted with zero padding, so the fit zoom reflects the box alone.
                CameraPosition position = map.getCameraForLatLngBounds(bounds, new int[]{0, 0, 0, 0});
                if (position != null) {
                    map.setMinZoomPreference(Math.max(position.zoom - 1.0, getMinimumZoom()));
                }

                double metersPerPixel = map.getProjection().getMetersPerPixelAtLatitude(map.getCameraPosition().target.getLatitude());
                long pl = Math.round(paddingStart * metersPerPixel);
                long pt = Math.round(paddingTop * metersPerPixel);
                long pr = Math.round(paddingEnd * metersPerPixel);
                long pb = Math.round(metersPerPixel * paddingBottom);
                // Only the largest of the four rounded distances is used, on every side. Example:
                // 250, 0, 40 and 0 give 250.
                BoundingBox paddedBounds = boundingBox.newBuilder().padding(Math.max(Math.max(pl, pt), Math.max(pr, pb))).build();
                // A null builder result keeps the unpadded box as the camera-target limit.
                if (paddedBounds != null) {
                    boundingBox = paddedBounds;
                }

                map.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder()
                        .include(LocationExtensionsKt2.apiLocationToLatLng(boundingBox.getNorthEast()))
                        .include(LocationExtensionsKt2.apiLocationToLatLng(boundingBox.getSouthWest()))
                        .build());
            }
        }
    }

    /**
     * The mode is applied whether the bearing animation in handleMapClick finished or was
     * cancelled.
     */
    public static void applyTrackingMode(CameraTrackingMode mode, MapInteraction m, boolean canceled) {
        m.setTrackingMode(mode);
    }

    /**
     * Key of the hidden marker that anchors snippet info windows; click, info-window and tap
     * handling all compare keys against it to tell it apart from client markers.
     */
    private static final String INFO_MARKER_KEY = "info_window_dummy_marker";

    /**
     * Tag of the attribution dialog, matched in onButtonClick.
     */
    private static final String DIALOG_COPYRIGHT = "map_copyright_dialog_fragment";

    /**
     * True on a fresh start and false after a restore. It is cleared once the one-time move to the
     * current camera has been queued.
     */
    public boolean followLocationPending;

    public boolean saveOfflineMode;

    /**
     * Saved and restored with the instance state; NONE on a fresh start.
     */
    public CameraTrackingMode trackingMode;

    /**
     * Last non-null fix from updateLocation; it feeds the altitude label and is replayed into a
     * newly built location component.
     */
    public Location lastLocation;

    /**
     * Main-thread handler used only for flushing pendingResults; cleared in onDestroyView.
     */
    public Handler handler;

    /**
     * FIFO of calls waiting for the map, the interaction and the item layer; drained in order and
     * emptied in onDestroyView.
     */
    public final Queue<ResultListener<MapInteraction>> pendingResults = new LinkedList<>();

    /**
     * Picks the foreground or provider feed when tracking is NONE, and decides whether search
     * results are observed.
     */
    public boolean userVisible;

    /**
     * The four padding values are pixels applied to every camera position through adjustPadding
     * and to the location component while tracking.
     */
    public int paddingStart;

    public int paddingTop;

    public int paddingEnd;

    public int paddingBottom;

    public boolean showMapScale;

    /**
     * Kept apart from handler so clearing pending fades and clearing pending result dispatches
     * never cancel each other.
     */
    public Handler timeoutHandler;

    /**
     * Current project source from the view model; reloadMap does nothing without it.
     */
    public LocationItems projectSource;

    public boolean inDownloadRegion;

    public boolean inProjectRegion;

    /**
     * Null until a fully loaded style lets initLocationTracking build it; releaseLocationComponent
     * resets it.
     */
    public LocationComponent locationComponent;

    /**
     * Client key to the pair of marker and snippet id (null when none); created in onCreate, so it
     * outlives view recreation.
     */
    public Map<String, Pair<Marker, String>> markers;

    /**
     * Drag handler that gets the first look at long clicks in dispatchMapClick.
     */
    public SnippetMarkerDragger markerInfoAdapter;

    /**
     * Kept as fields so setFollowMode can remove and re-add the same instances; recreated in every
     * onMapReady.
     */
    public MapboxMap.OnMapClickListener mapClickListener;

    public MapboxMap.OnMapLongClickListener mapLongClickListener;

    /**
     * Built lazily once by getConnectivityListener so add and remove see the same instance.
     */
    public MapView.OnWillStartLoadingMapListener connectivityListener;

    public LocationSource locationSource;

    /**
     * A single instance, so the removeObserver call in changeTrackingMode matches the earlier
     * observe.
     */
    private final Observer<Location> locationSourceObserver = this::updateLocation;

    /**
     * Updated on every camera move while resumed, saved in the instance state and used as the
     * starting camera of each new map view.
     */
    public CameraPosition lastCameraPosition;

    public CompassEngineImpl trackDrawing;

    /**
     * Last visible bounds seen on camera idle, used to report only real changes.
     */
    public LatLngBounds lastBounds;

    @BaseFragment.Delegate
    public MapFragmentListener listener;

    @BaseFragment.Delegate
    public OoiDataListener featureListener;

    /**
     * Scoped to the activity, so it is shared with other fragments of that activity.
     */
    public MapViewModel viewModel;

    public ViewGroup mapContainer;

    /**
     * Consumed by the first mapView.onCreate in reloadMap and then nulled, so later rebuilt maps
     * start without it.
     */
    public Bundle savedMapState;

    public MapView mapView;

    public TextView debugTextView;

    public FrameLayout paddingLayout;

    public MapScaleView scaleView;

    public TextView altitudeView;

    public TextView copyrightView;

    public ImageView logoView;

    /**
     * Item layer from the view model; readiness in runWhenReady also waits for it.
     */
    public MapItems ooiProvider;

    /**
     * Refreshed from projectSource on every reloadMap; several methods call it without a null
     * check.
     */
    public OfflineMapConfig2 baseMap;

    /**
     * Non-null from onMapReady until the next reloadMap or onDestroyView.
     */
    public MapInteraction interaction;

    public boolean interactive;

    /**
     * Held as final fields so onStop unregisters the same instances onStart registered; the
     * default SharedPreferences keeps registered listeners only weakly.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener mapSettingsListener =
            (sharedPreferences, key) -> onMapSettingChanged(sharedPreferences, key);
    public final SharedPreferences.OnSharedPreferenceChangeListener offlineMapListener =
            (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
    public final SharedPreferences.OnSharedPreferenceChangeListener offlineModeListener =
            (sharedPreferences, key) -> onOfflineModeChanged(sharedPreferences, key);
    public final SharedPreferences.OnSharedPreferenceChangeListener trackStateListener =
            (sharedPreferences, key) -> onTrackStateChanged(sharedPreferences, key);

    /**
     * Bundle keys for the values restored in onCreate.
     */
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    private static final String STATE_SAVE_OFFLINE_MODE = "save_offline_mode";
    private static final String STATE_SHOW_MAP_SCALE_VIEW = "show_map_scale_view";
    private static final String STATE_TRACKING_MODE = "tracking_mode";
    private static final String STATE_MAP_USER_VISIBLE_HINT = "state_map_user_visible_hint";

    /**
     * Runs after the configureMap callback, which reloadMap registered first. It wires listeners,
     * overlays, marker handling and dragging, then records the map state, starts the first
     * location move and flushes queued calls.
     */
    @Override
    public void onMapReady(MapboxMap map) {
        interaction = new MapInteraction(map);

        mapClickListener = point -> onMapClick(point);
        mapLongClickListener = point -> onMapLongClick(point);

        // A global cap for now; applyZoomLimits narrows it per base map once the map is ready.
        interaction.map.setMaxZoomPreference(getResources().getInteger(R.integer.global_max_zoom_level));

        applyDeveloperSettings(interaction);

        scaleView.setMetersPerPixel(getMetersPerPixel(interaction.map.getProjection()));
        // Starts the 30 s fade-out timer for the scale overlays.
        interaction.animateOverlays(true);

        interaction.map.addOnCameraIdleListener(() -> onBoundsChanged());

        // Each callback checks isResumed, so gestures on a paused fragment reach no listener.
        interaction.map.addOnScaleListener(new MapboxMap.OnScaleListener() {
            @Override
            public void onScaleBegin(StandardScaleGestureDetector detector) {
                if (isResumed() && listener != null) {
                    listener.onCameraMoveStarted(MapBoxFragment.this);
                    interaction.animateOverlays(false);
                }
            }

            @Override
            public void onScale(StandardScaleGestureDetector detector) {
                if (isResumed()) {
                    Projection mapboxProjection = interaction.map.getProjection();
                    // Scale, altitude and region state are refreshed on each scale step, ahead of
                    // onCameraMoved.
                    scaleView.setMetersPerPixel(getMetersPerPixel(mapboxProjection));
                    LatLngBounds bounds = mapboxProjection.getVisibleRegion(false).latLngBounds;
                    updateAltitudeView(bounds);
                    updateMapState(interaction.map.getCameraPosition(), bounds);

                    if (listener != null) {
                        listener.onCameraIdle(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onScaleEnd(StandardScaleGestureDetector detector) {
                if (isResumed() && listener != null) {
                    listener.onCameraMoveCancelled(MapBoxFragment.this);
                    interaction.animateOverlays(true);
                }
            }
        });

        interaction.map.addOnCameraMoveListener(() -> onCameraMoved());

        interaction.map.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                if (isResumed() && listener != null) {
                    listener.onMapMoveStarted(MapBoxFragment.this);
                    interaction.animateOverlays(false);
                }
            }

            @Override
            public void onMove(MoveGestureDetector detector) {
                if (isResumed() && listener != null) {
                    listener.onMapMoved(MapBoxFragment.this);
                }
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
                if (isResumed() && listener != null) {
                    listener.onMapMoveEnded(MapBoxFragment.this);
                    interaction.animateOverlays(true);
                }
            }
        });

        interaction.map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        interaction.map.setOnInfoWindowCloseListener(marker -> onInfoWindowClosed(marker));
        interaction.map.setInfoWindowAdapter(marker -> createInfoWindow(marker));
        interaction.map.setOnInfoWindowClickListener(marker -> onInfoWindowClick(marker));

        // With tap-deselection off, dispatchMapClick clears selections itself through
        // popDummySnippet and popFirstMarker.
        interaction.map.getUiSettings().setDeselectMarkersOnTap(false);
        if (!interactive) {
            interaction.map.getUiSettings().setAllGesturesEnabled(false);
        }
        markerInfoAdapter = new SnippetMarkerDragger(requireContext(), interaction.map, mapView, interaction,
                new SnippetMarkerDragger.SnippetDragCallback() {
                    @Override
                    public boolean isDropAllowed(OoiSnippet snippet, LatLng newPoint) {
                        if (interaction != null) {
                            interaction.clearInfoWindow();
                        }
                        // The open info window is closed before the drop is decided.
                        return listener == null ||
                                listener.onSnippetClicked(MapBoxFragment.this, snippet, newPoint);
                    }

                    @Override
                    public void onDragMove(OoiSnippet snippet, LatLng point, LatLng startPoint) {
                        if (listener != null) {
                            listener.onSnippetDragStarted(MapBoxFragment.this, snippet, point, startPoint);
                        }
                    }

                    @Override
                    public void onDragEnd(OoiSnippet snippet, LatLng point, LatLng startPoint) {
                        if (listener != null) {
                            listener.onSnippetDragEnded(MapBoxFragment.this, snippet, point, startPoint);
                        }
                    }
                });

        // Region flags get their first values from the initial camera.
        updateMapState(interaction.map.getCameraPosition(), interaction.map.getProjection().getVisibleRegion(false).latLngBounds);

        // A fresh map moves once to the location, or without one to the initial camera.
        if (followLocationPending) {
            // Either queues the move to the initial camera or pushes the last fix, whose update
            // makes that move.
            updatePermissionState(false);
        }

        // Queued calls run on the next main-loop pass; without an item layer they keep waiting
        // until onSnippetProviderChanged schedules again.
        scheduleResultDispatch();
    }

    private boolean onMapClick(LatLng point) {
        return dispatchMapClick(point, false);
    }

    private boolean onMapLongClick(LatLng point) {
        return dispatchMapClick(point, true);
    }

    /**
     * Runs on camera idle. With tracking NONE, the current camera is applied again as a plain move
     * before any other check.
     */
    private void onBoundsChanged() {
        LatLngBounds bounds = interaction.map.getProjection().getVisibleRegion(false).latLngBounds;

        if (trackingMode == CameraTrackingMode.NONE) {
            interaction.map.moveCamera(CameraUpdateFactory.newCameraPosition(interaction.map.getCameraPosition()));
        }

        if (!isResumed() || interaction == null || interaction.map == null) {
            return;
        }

        // The listener and the view model hear only about bounds that actually changed.
        if (lastBounds == null || !lastBounds.equals(bounds)) {
            lastBounds = bounds;

            if (listener != null) {
                listener.onVisibleAreaChanged(this);
            }

            CameraPosition position = interaction.map.getCameraPosition();
            if (interactive) {
                viewModel.updateBounds(position.zoom, bounds);
            }
        }
    }

    private void onCameraMoved() {
        // Ignored while not resumed or before the map exists.
        if (!isResumed() || interaction == null || interaction.map == null) {
            return;
        }

        Projection mapboxProjection = interaction.map.getProjection();
        CameraPosition position = interaction.map.getCameraPosition();
        lastCameraPosition = position;
        LatLngBounds bounds = mapboxProjection.getVisibleRegion(false).latLngBounds;
        // Debug data
        if (debugTextView.getVisibility() == View.VISIBLE) {
            // Area and formatting work happens only while the debug text is shown.
            double area = GeoDistances.boundsArea(BoundsUtils.toGeometry(bounds));
            String areaString = FormatterFactory.fromContext(requireContext()).createAreaFormatter().setArea(area).formatDefault();
            // Brackets and commas in the camera text, and semicolons in the bounds text, become
            // line breaks for a multi-line display.
            String value = "Camera:\n" +
                    position.toString()
                            .replaceAll("\\[", "[\n")
                            .replaceAll(", ", "\n")
                            .replaceAll(",", "\n") +
                    "\n\n" + "Bounds:\n" +
                    bounds.toString()
                            .replaceAll("; ", "\n")
                            .replaceAll(";", "\n") +
                    "\n\n" + "Area:" + areaString;
            value += "\n\n" + "MetersPerPixel:" + mapboxProjection.getMetersPerPixelAtLatitude(position.target.getLatitude());
            debugTextView.setText(value);
        }
        // Actions
        if (listener != null) {
            listener.onCameraUpdated(this, position, bounds);
        }
        // Update UI
        scaleView.setMetersPerPixel(getMetersPerPixel(mapboxProjection));
        interaction.updateScaleOverlay(position);
        updateAltitudeView(bounds);
        updateMapState(position, bounds);
    }

    /**
     * Returns true in every case, so the map SDK's own marker-click handling is skipped. An info
     * marker whose snippet no longer resolves is ignored.
     */
    private boolean onMarkerClick(Marker marker) {
        String markerKey = interaction.findMarkerKey(marker);
        if (INFO_MARKER_KEY.equals(markerKey)) {
            String snippetId = interaction.getMarkerSnippetId(markerKey);
            OoiSnippet snippet = ooiProvider != null ? ooiProvider.getSnippet(snippetId) : null;
            if (snippet != null) {
                if (listener != null) {
                    listener.onMarkerInfoWindowClicked(this, snippet);
                }
            }
        } else if (listener != null) {
            listener.onMarkerClicked(this, markerKey, marker);
        }

        return true;
    }

    private void onInfoWindowClosed(Marker marker) {
        // Closing any info window clears the current search on interactive maps.
        if (interactive) {
            viewModel.search(null);
        }
    }

    /**
     * Falls back to an empty FrameLayout when there is no listener, the snippet cannot be
     * resolved, or the listener returns null.
     */
    private View createInfoWindow(Marker marker) {
        if (listener != null) {
            String markerKey = interaction.findMarkerKey(marker);
            if (INFO_MARKER_KEY.equals(markerKey)) {
                String snippetId = interaction.getMarkerSnippetId(markerKey);
                OoiSnippet snippet = ooiProvider != null ? ooiProvider.getSnippet(snippetId) : null;
                if (snippet != null) {
                    // The search is set before the view is built, so listeners can rely on the
                    // view model already tracking this snippet.
                    viewModel.search(snippet.getId());
                    View view = listener.createSnippetInfoView(this, snippet);
                    if (view != null) {
                        return view;
                    }
                }
            } else {
                View markerView = listener.createMarkerInfoView(this, interaction.findMarkerKey(marker), marker);
                if (markerView != null) {
                    return markerView;
                }
            }
        }

        // Fallback dummy view
        return new FrameLayout(requireContext());
    }

    private boolean onInfoWindowClick(Marker marker) {
        // The window is closed first; the info marker then gets no further callback, while a
        // client marker is reported.
        interaction.clearInfoWindow();

        if (listener != null) {
            String markerKey = interaction.findMarkerKey(marker);
            if (markerKey != null && !markerKey.equals(INFO_MARKER_KEY)) {
                listener.onMarkerLongPressed(this, interaction.findMarkerKey(marker), marker);
            }
        }

        return true;
    }

    /**
     * Order of steps: the drag handler takes long clicks, a dismissed info marker or marker
     * consumes a tap that hits nothing, a map item hit resolves asynchronously, and only an
     * otherwise unused tap reaches the listener.
     */
    public final boolean dispatchMapClick(LatLng point, boolean longClick) {
        if (interaction == null) {
            return false;
        }

        if (longClick && markerInfoAdapter != null) {
            if (markerInfoAdapter.onMapClick(ooiProvider, point)) {
                return true;
            }
        }

        // The tap is resolved against the map before any selection changes.
        TapResolver tap = ooiProvider != null
                ? ooiProvider.resolveTap(interaction.map, point, longClick, false)
                : null;
        boolean result = false;
        Pair<String, OoiSnippet> dummySnippet = interaction.popDummySnippet();
        if (dummySnippet != null) {
            if (listener != null) {
                listener.onSnippetSelected(this, dummySnippet.getSecond());
            }
            // Dismissing the info window on empty ground consumes the tap.
            if (tap == null || tap.hasNoMatch()) {
                return true;
            }
            result = true;
        }
        Pair<String, Marker> clearedMarker = interaction.popFirstMarker();
        if (clearedMarker != null) {
            if (listener != null) {
                listener.onMarkerSelected(this, clearedMarker.getFirst(), clearedMarker.getSecond());
            }
            if (tap == null || tap.hasNoMatch()) {
                return true;
            }
            result = true;
        }

        // Resolve the map items at the tapped point
        if (tap != null && !tap.hasNoMatch()) {
            // The tap is consumed now and the result reported later through dispatchTapResult.
            tap.createRequest(requireContext()).async(ooi -> dispatchTapResult(longClick, point, ooi));
            return true;
        }

        // Reaching here means nothing was dismissed and nothing was hit. Without a listener the
        // click is not consumed.
        if (!result && listener != null) {
            if (longClick) {
                return listener.onMapLongClicked(this, point);
            } else {
                return listener.onMapClicked(this, point);
            }
        } else {
            return false;
        }
    }

    /**
     * A null result is ignored. Precedence is a single snippet, then a segment, then a snippet
     * list, so only one callback fires.
     */
    private void dispatchTapResult(boolean longPress, LatLng point, TapResolver.TapResult result) {
        if (result == null) {
            return;
        }
        OoiSnippet snippet = result.getSnippet();
        if (snippet != null) {
            if (longPress) {
                if (listener != null) {
                    listener.onSnippetLongPressed(this, snippet);
                }
            } else {
                if (listener != null) {
                    listener.onSnippetTapped(this, snippet);
                }
            }
            return;
        }
        Segment segment = result.getSegment();
        if (segment != null) {
            if (longPress) {
                if (listener != null) {
                    listener.onSegmentLongPressed(this, segment, point);
                }
            } else {
                if (listener != null) {
                    listener.onSegmentTapped(this, segment, point);
                }
            }
            return;
        }
        List<OoiSnippet> snippets = result.getSnippets();
        if (snippets != null) {
            if (longPress) {
                if (listener != null) {
                    listener.onOoiListLongPressed(this, point, snippets);
                }
            } else {
                if (listener != null) {
                    listener.onOoiListTapped(this, point, snippets);
                }
            }
        }
    }

    /**
     * Applies the fragment padding to the location component while its camera mode is not 8.
     */
    public final void updateLocationPadding() {
        // Called on camera-tracking changes and on every setPadding.
        if (locationComponent != null && locationComponent.getCameraMode() != 8) {
            locationComponent.paddingWhileTracking(new double[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A destroyed map view is not forwarded the call.
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The component is released before the map it belongs to is destroyed.
        releaseLocationComponent();
        if (mapView != null) {
            // getConnectivityListener returns the same instance that was added, so the removal
            // matches.
            mapView.removeOnWillStartLoadingMapListener(getConnectivityListener());
            mapView.onDestroy();
        }
        // Drops the queued dispatch and the waiting calls; with mapView and interaction null,
        // runWhenReady queues again until the next map.
        handler.removeCallbacksAndMessages(null);
        pendingResults.clear();
        mapView = null;
        interaction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handlers post to the main thread, where all map calls must run.
        handler = new Handler(Looper.getMainLooper());
        timeoutHandler = new Handler(Looper.getMainLooper());
        savedMapState = savedInstanceState;

        viewModel = new ViewModelProvider(requireActivity())
                .get(MapViewModel.class);
        // Defaults to interactive when arguments or the key are missing.
        interactive = getArguments() == null || getArguments().getBoolean("interactive", true);

        if (savedInstanceState != null) {
            userVisible = savedInstanceState.getBoolean(STATE_MAP_USER_VISIBLE_HINT, true);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            showMapScale = savedInstanceState.getBoolean(STATE_SHOW_MAP_SCALE_VIEW, true);
            saveOfflineMode = savedInstanceState.getBoolean(STATE_SAVE_OFFLINE_MODE);
            trackingMode = (CameraTrackingMode) savedInstanceState.getSerializable(STATE_TRACKING_MODE);
            // A restored fragment makes no automatic move to the current location.
            followLocationPending = false;
            // Missing on a first-run restore, which leaves lastCameraPosition null.
            lastCameraPosition = savedInstanceState.getParcelable("last_known_camera_position");
        } else {
            userVisible = true;
            followLocationPending = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingBottom = 0;
            paddingEnd = 0;
            showMapScale = true;
            saveOfflineMode = false;
            trackingMode = CameraTrackingMode.NONE;
        }
        // Markers and the compass engine belong to the fragment instance and survive view
        // recreation.
        markers = new HashMap<>();
        trackDrawing = new CompassEngineImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view is not created here; reloadMap inserts it at index 0 of mapContainer,
        // beneath these overlays.
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map_box, inflater, container);
        mapContainer = (ViewGroup) holder.findView(R.id.root_layout);
        paddingLayout = (FrameLayout) holder.findView(R.id.map_info_layout);
        // Only top and bottom come from the fragment padding; start and end keep the layout's own
        // values.
        paddingLayout.setPadding(paddingLayout.getPaddingStart(), paddingTop,
                paddingLayout.getPaddingEnd(), paddingBottom);
        scaleView = (MapScaleView) holder.findView(R.id.map_scale_view);
        // Scale and altitude start hidden until camera updates decide their visibility.
        scaleView.setVisibility(View.GONE);
        altitudeView = (TextView) holder.findView(R.id.map_altitude_view);
        altitudeView.setVisibility(View.GONE);
        ViewUtils.applyTextOutline(altitudeView);
        copyrightView = (TextView) holder.findView(R.id.map_copyright_view);
        copyrightView.setOnClickListener(view -> showAttribution(view));
        // The layout's bottom padding is captured once, so applyBottomInset can restore it.
        int padding = copyrightView.getPaddingBottom();
        copyrightView.setOnApplyWindowInsetsListener((v, ins) -> applyBottomInset(padding, v, ins));
        logoView = (ImageView) holder.findView(R.id.map_box_logo);
        debugTextView = (TextView) holder.findView(R.id.map_debug_text_view);
        return holder.getRoot();
    }

    /**
     * With hidden navigation, the bottom padding becomes the system window inset (an inset of 48
     * gives 48); otherwise the captured padding is restored. The insets are returned unconsumed.
     */
    private WindowInsets applyBottomInset(int padding, View v, WindowInsets ins) {
        if (getActivity() != null) {
            int flags = getActivity().getWindow().getDecorView().getWindowSystemUiVisibility();
            if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), ins.getSystemWindowInsetBottom());
            } else {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), padding);
            }
        }
        return ins;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            // Map lifecycle calls are forwarded only while a map view exists; reloadMap brings a
            // new view up to the current state itself.
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        // Each registration here has a matching removal in onStop.
        MapLayerPreferences.addPreferenceListener(requireContext(), offlineMapListener);
        OfflineSettings.registerListener(requireContext(), offlineModeListener);
        TrackRecorderSettings.registerPreferenceListener(requireContext(), trackStateListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(mapSettingsListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (interaction != null) {
            // The camera saved here is read back by getInitialCameraPosition.
            new CameraPositionStore(requireContext()).saveCameraPosition(interaction.getCameraPosition());
        }

        if (mapView != null) {
            mapView.onStop();
        }

        MapLayerPreferences.removePreferenceListener(requireContext(), offlineMapListener);
        OfflineSettings.unregisterListener(requireContext(), offlineModeListener);
        TrackRecorderSettings.unregisterPreferenceListener(requireContext(), trackStateListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(mapSettingsListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each project emission rebuilds the map, and each item-layer emission refreshes it.
        viewModel.getLocationItems().observe(getLifecycleOwner(), source -> onProjectChanged(source));
        viewModel.getMapItems().observe(getLifecycleOwner(), items -> onSnippetProviderChanged(items));

        if (userVisible) {
            // Search results are observed only while the map is visible; setMapVisibility adds or
            // removes the observer later.
            viewModel.getSearchResults().observe(getLifecycleOwner(), createDataObserver());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper's result decides whether the next fix moves the camera.
        followLocationPending = PermissionHelper.onRequestPermissionsResult(requireContext(), requestCode,
                permissions, grantResults);
        updatePermissionState(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState); // Save map state
        }
        // Before the map is ready, defaults are saved instead, so a restore starts with zero
        // padding, offline mode off and tracking NONE.
        if (interaction != null) {
            outState.putInt(STATE_PADDING_START, paddingStart);
            outState.putInt(STATE_PADDING_TOP, paddingTop);
            outState.putInt(STATE_PADDING_END, paddingEnd);
            outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
            outState.putBoolean(STATE_SAVE_OFFLINE_MODE, saveOfflineMode);
            outState.putSerializable(STATE_TRACKING_MODE, trackingMode);
        } else {
            // Map not ready: store default values
            outState.putInt(STATE_PADDING_START, 0);
            outState.putInt(STATE_PADDING_TOP, 0);
            outState.putInt(STATE_PADDING_END, 0);
            outState.putInt(STATE_PADDING_BOTTOM, 0);
            outState.putBoolean(STATE_SAVE_OFFLINE_MODE, false);
            outState.putSerializable(STATE_TRACKING_MODE, CameraTrackingMode.NONE);
        }
        // Visibility and scale state are saved whether or not the map is ready.
        outState.putBoolean(STATE_MAP_USER_VISIBLE_HINT, userVisible);
        outState.putBoolean(STATE_SHOW_MAP_SCALE_VIEW, showMapScale);
        if (lastCameraPosition != null) {
            outState.putParcelable("last_known_camera_position", lastCameraPosition);
        }
        super.onSaveInstanceState(outState);
    }

    public void refreshRegionState() {
        // Reports the current flag after readiness, whether or not it changed.
        runWhenReady(m -> notifyRegionState(m));
    }

    public final Observer<SearchResult> createDataObserver() {
        // Each call makes a new observer; setMapVisibility removes all of them by owner.
        return result -> onDataLoaded(result);
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public void onCameraTrackingDismissed() {
        // Tracking was dismissed: reset the tracking mode
        if (trackingMode != CameraTrackingMode.NONE) {
            interaction.setTrackingMode(CameraTrackingMode.NONE);
        }
    }

    @Override
    public void onChanged(Location location) {
        // Fixes from the fragment's own feeds are dropped while an active external source has
        // observers.
        if (locationSource == null || !locationSource.isActive() || !locationSource.getLocationLiveData().hasActiveObservers()) {
            updateLocation(location);
        }
    }

    /**
     * Meters per pixel at the latitude under the scale view's top-left screen position.
     */
    public final double getMetersPerPixel(Projection mapboxProjection) {
        int[] screenLocation = new int[2];
        scaleView.getLocationOnScreen(screenLocation);
        return mapboxProjection.getMetersPerPixelAtLatitude(mapboxProjection.fromScreenLocation(new PointF(screenLocation[0], screenLocation[1])).getLatitude());
    }

    @Override
    public void onCameraTrackingChanged(int mode) {
        // Reapplies the padding whenever the component's camera mode changes.
        updateLocationPadding();
    }

    /**
     * -1 keeps a side unchanged, and negative values clamp to 0. Example: (-1, 20, -5, -1) keeps
     * start and bottom and sets top 20 and end 0. The camera picks up the padding on its next
     * move.
     */
    public void setPadding(int start, int top, int end, int bottom) {
        paddingStart = start != -1 ? Math.max(start, 0) : paddingStart;
        paddingTop = top != -1 ? Math.max(top, 0) : paddingTop;
        paddingEnd = end != -1 ? Math.max(end, 0) : paddingEnd;
        paddingBottom = bottom != -1 ? Math.max(bottom, 0) : paddingBottom;
        if (paddingLayout != null) {
            ViewInsets.applyPadding(paddingLayout, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
        updateLocationPadding();
    }

    /**
     * Register a callback that will be invoked once the map is ready or immediately
     * if the map is already loaded
     * @param callback data handler
     */
    public void runWhenReady(ResultListener<MapInteraction> callback) {
        // Ready means a map view, an interaction and an item layer all exist; queued calls run
        // through scheduleResultDispatch.
        if (mapView == null || interaction == null || ooiProvider == null) {
            pendingResults.add(callback);
        } else {
            callback.onResult(interaction);
        }
    }

    public void onTrackingButtonClick(ButtonHelper.TrackingButton clickType) {
        // Stops when the permission must still be requested, when location services are off, or
        // when the last fix lies outside the project region (with a toast).
        if (!PermissionHelper.requestLocationPermissionDefault(this)) {
            return;
        }
        if (!LocationHelper.isLocationEnabled(requireContext())) {
            return;
        }
        Location location = LocationHelper.getLastLocation(getContext());
        if (location != null && ElevationCalculator.isOutsideProjectRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))) {
            Toast.makeText(getContext(), R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
            return;
        }
        if (locationComponent != null) {
            // changeTrackingMode adds this listener again once it applies the new mode.
            locationComponent.removeOnCameraTrackingChangedListener(this);
        }

        runWhenReady(m -> handleMapClick(clickType, m));
    }

    /**
     * Shown only for interactive maps with the scale on and a last location whose altitude is
     * present and non-zero. That location must also pass contains() against the given bounds or the
     * visible bounds.
     */
    public final void updateAltitudeView(LatLngBounds bounds) {
        if (interactive && showMapScale && lastLocation != null && lastLocation.hasAltitude() && lastLocation.getAltitude() != 0.0 && interaction != null) {
            if ((bounds != null && bounds.contains(LocationExtensionsKt2.toLatLng(lastLocation))) || interaction.map.getProjection().getVisibleRegion(false).latLngBounds.contains(LocationExtensionsKt2.toLatLng(lastLocation))) {
                // The altitude is formatted with the distance formatter and inserted into the
                // meter_above_sealevel text.
                altitudeView.setText(FormattedText.createFromResource(requireContext(), R.string.meter_above_sealevel)
                        .setValue(FormatterFactory.fromContext(requireContext()).createDistanceFormatter().formatValue(lastLocation.getAltitude()))
                        .build());
                altitudeView.setVisibility(View.VISIBLE);
            } else {
                altitudeView.setVisibility(View.GONE);
            }
        } else {
            altitudeView.setVisibility(View.GONE);
        }
    }

    public final void scheduleResultDispatch() {
        // Removing all pending messages first collapses repeated schedules into a single dispatch.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> dispatchPendingResults());
    }

    /**
     * Skipped while detached, removing, or while mapView.isDestroyed() is true. Location tracking is set up
     * last, after the OOI layer, overlays and map preparation.
     */
    private void loadMapData(MapInteraction m) {
        // Skipped while detached, removing, or after the map view was destroyed.
        if (isDetached() || isRemoving() || mapView.isDestroyed()) {
            return;
        }
        if (interactive) {
            // Order matters: the view model and item layer are updated, overlays and preparation
            // applied, and location tracking set up last, once the style may be loaded.
            viewModel.updateMap(baseMap, m.map);
        }
        ooiProvider.update(this, baseMap, m.map, MapItems.LoadType.LOAD);

        baseMap.applyOverlayPreferences((Application) requireContext().getApplicationContext(), m.map);
        baseMap.prepareMap(m.map, getContext());
        m.initLocationTracking();
    }

    /**
     * Does nothing until both the item layer and the interaction exist. Callbacks queued during
     * the drain run in the same pass, and any still polled after interaction turns null are
     * dropped.
     */
    private void dispatchPendingResults() {
        if (ooiProvider == null || interaction == null) {
            return;
        }
        while (!pendingResults.isEmpty()) {
            ResultListener<MapInteraction> callback = pendingResults.poll();
            if (callback != null && interaction != null) {
                callback.onResult(interaction);
            }
        }
    }

    public final void updateTextColors() {
        // Dark mode gives white text and scale paint, otherwise gray; baseMap must be non-null.
        int colorRes = baseMap.isDarkModeEnabled(requireContext()) ?
                R.color.oa_white : R.color.oa_gray_4b;
        int color = androidx.core.content.ContextCompat.getColor(requireContext(), colorRes);

        copyrightView.setTextColor(color);
        scaleView.setPaintColor(color);
        altitudeView.setTextColor(color);
    }

    /**
     * Use the application development settings parameters.
     */
    public final void applyDeveloperSettings(MapInteraction interaction) {
        // Map debug drawing and the debug text follow the same flag; no config means debugging
        // stays off.
        AppConfig config = OAApplication.getServices(getContext());
        boolean debug = config != null && config.isMapDebugEnabled();
        if (interaction != null) {
            interaction.map.setDebugActive(debug);
        }
        if (debugTextView != null) {
            debugTextView.setVisibility(debug ? View.VISIBLE : View.GONE);
        }
        int fps = config != null ? config.getMaxFps() : -1;
        // Only a frame rate from 20 to 100 is applied, so 120 or the missing-config value -1
        // leaves the map view's default.
        if (mapView != null && fps >= 20 && fps <= 100) {
            mapView.setMaximumFps(fps);
        }
    }

    /**
     * With a title, the text names the map and the logo visibility is left as it was. Without one,
     * the attributions are joined with ", " (entries A and B give "A, B"), and the logo shows only
     * when an entry matches the Mapbox short attribution.
     */
    public final void updateCopyrightText() {
        Context context = getContext();
        if (context == null || baseMap == null) {
            return;
        }

        StringBuilder copyright = new StringBuilder();
        if (baseMap.getTitle() != null) {
            copyright.append(FormattedText.createFromResource(context, R.string.map_copyright_with_name)
                    .replace("{map_name}", baseMap.getTitle())
                    .build());
        } else {
            Set<AttributionEntry> attributions = CollectionUtils.safeCopy(baseMap.getAttributions());
            logoView.setVisibility(View.GONE);
            copyrightView.setText(R.string.map_copyright_with_name);

            for (AttributionEntry entry : attributions) {
                copyright.append(copyright.length() == 0 ? "" : ", ");
                copyright.append(entry.getShort());
                if (entry.getShort().equals("\u00a9 Mapbox")) {
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }
        copyrightView.setText(copyright.toString());
        // The text starts after the logo: 92dp while the logo is visible, 5dp otherwise.
        int margin = DimensionUtils.dpToPx(context, logoView.getVisibility() == View.VISIBLE ? 92.0f : 5.0f);
        copyrightView.setPaddingRelative(margin, copyrightView.getPaddingTop(), copyrightView.getPaddingEnd(), copyrightView.getPaddingBottom());
    }

    public final void updateMapState(CameraPosition cameraPosition, LatLngBounds bounds) {
        // The download-region flag is updated through the offline-access callback, while the
        // project-region flag is updated synchronously just below.
        MembershipGuards.observeOfflineAccess(this, available -> onCameraChanged(cameraPosition, bounds, available));

        if (updateInProjectRegion(cameraPosition, bounds) && listener != null) {
            listener.onRegionStateChanged(this, inProjectRegion);
        }
    }

    /**
     * The old map view is torn down completely and a new one is built, so every map-bound object
     * (interaction, location component, listeners) is recreated via onMapReady.
     */
    public void reloadMap() {
        if (projectSource == null || isRemoving()) {
            return;
        }
        baseMap = projectSource.getOfflineConfig(requireContext());
        updateCopyrightText();
        updateTextColors();
        // Remove any previous map
        releaseLocationComponent();
        if (mapView != null) {
            mapView.removeOnWillStartLoadingMapListener(getConnectivityListener());
            // The old view is stepped down from the fragment's current state: RESUMED needs pause
            // and then stop, STARTED only stop.
            switch (getLifecycleRegistry().getCurrentState()) {
                case STARTED:
                    mapView.onStop();
                    break;
                case RESUMED:
                    mapView.onPause();
                    mapView.onStop();
                    break;
                default:
                    break;
            }
            mapView.onDestroy();
            mapContainer.removeView(mapView);
            mapView = null;
        }
        interaction = null;
        // Initialize new map
        MapboxMapOptions options = new MapboxMapOptions()
                .attributionEnabled(false)
                .camera(lastCameraPosition)
                .compassEnabled(false)
                .textureMode(false);
        mapView = new MapView(requireContext(), options);
        mapView.addOnWillStartLoadingMapListener(getConnectivityListener());
        mapContainer.addView(mapView, 0);
        // Registered before the fragment's own onMapReady, so the style is set by configureMap
        // first.
        mapView.getMapAsync(m -> configureMap(m));
        mapView.onCreate(savedMapState);
        // The saved map state applies to the first map only.
        savedMapState = null;
        mapView.getMapAsync(this);

        // Brings the new view up to the fragment's current lifecycle state, mirroring the teardown
        // above.
        switch (getLifecycleRegistry().getCurrentState()) {
            case STARTED:
                mapView.onStart();
                break;
            case RESUMED:
                mapView.onStart();
                mapView.onResume();
                break;
            default:
                break;
        }
        if (listener != null && baseMap != null) {
            listener.onMapConfigChanged(this, baseMap);
        }

        // Waits until the new map, interaction and item layer are ready.
        runWhenReady(m -> applyZoomLimits(m));
        if (baseMap != null && getResources().getBoolean(R.bool.watch__enabled)) {
            WearMapResponder.requestMapDetails(requireContext(), baseMap.getMapUrl(requireContext()));
        }
    }

    /**
     * The value passed to map.setMaxZoomPreference is the base map's maximum, capped at 18 for custom sources and at
     * global_max_zoom_level otherwise. Example: 20 with custom sources gives 18.
     */
    private void applyZoomLimits(MapInteraction interaction) {
        // Region flags are refreshed for the new map before the zoom cap is set.
        updateMapState(interaction.map.getCameraPosition(), interaction.map.getProjection().getVisibleRegion(false).latLngBounds);
        if (baseMap.hasCustomSources()) {
            int maxZoom = Math.min(baseMap.getMaxZoom(), 18);
            interaction.map.setMaxZoomPreference(maxZoom);
        } else {
            int maxZoom = Math.min(baseMap.getMaxZoom(), getResources().getInteger(R.integer.global_max_zoom_level));
            interaction.map.setMaxZoomPreference(maxZoom);
        }
    }

    /**
     * When isLocationComponentActivated() is false, only the reference is dropped.
     */
    @SuppressLint("MissingPermission")
    public final void releaseLocationComponent() {
        if (locationComponent != null) {
            if (locationComponent.isLocationComponentActivated()) {
                // The compass engine is detached before the component is disabled.
                locationComponent.setCompassEngine(null);
                locationComponent.setLocationComponentEnabled(false);
            }
            locationComponent = null;
        }
    }

    /**
     * Resets the flag, then sets it when the visible bounds meet any selected region while the
     * zoom is at least the save-offline minimum. Returns whether it flipped. Example: true before,
     * zoom now below the minimum gives false and returns true.
     */
    public final boolean updateInProjectRegion(CameraPosition camera, LatLngBounds bounds) {
        boolean oldVisible = inProjectRegion;
        inProjectRegion = false;
        List<MapSelection.MapSelectionItem> regions = viewModel.getSelectedItems();
        if (!regions.isEmpty() && bounds != null && baseMap != null && baseMap.getBaseMap() != null && baseMap.getBaseMap().getName() != null && camera.zoom >= getSaveOfflineMinZoom()) {
            BoundingBox bb = LocationExtensionsKt2.toBoundingBox(bounds);
            for (MapSelection.MapSelectionItem region : regions) {
                if (bb.intersects(region.getBbox())) {
                    inProjectRegion = true;
                    break;
                }
            }
        }
        return oldVisible != inProjectRegion;
    }

    public final boolean updateDownloadRegion(CameraPosition camera, LatLngBounds bounds, boolean membershipPresent) {
        boolean oldVisible = inDownloadRegion;
        inDownloadRegion = false;
        // Eligible when the map can be used offline and either both destination-app and offline
        // are enabled, the pro upgrade is enabled, or a membership is present.
        if (baseMap != null && baseMap.isAvailableForOffline2() && (getResources().getBoolean(R.bool.destination_app__enabled)
                && getResources().getBoolean(R.bool.offline__enabled)
                || PurchaseManager.isProUpgradeEnabled(requireContext()) || membershipPresent)) {
            // With a project box, the check is an intersection with the visible bounds; without
            // one, the zoom must reach the save-offline minimum.
            BoundingBox bb = getProjectBoundingBox();
            if (bb != null) {
                inDownloadRegion = bb.intersects(BoundingBox.builder()
                        .southWest(ApiLocation.builder().longitude(bounds.getLonWest()).latitude(bounds.getLatSouth()).build())
                        .northEast(ApiLocation.builder().latitude(bounds.getLatNorth()).longitude(bounds.getLonEast()).build()).build());
            } else {
                inDownloadRegion = camera.zoom >= getSaveOfflineMinZoom();
            }
        }
        // The override forces true regardless of the checks above.
        if (baseMap != null && baseMap.isOfflineDownloadOverride()) {
            inDownloadRegion = true;
        }
        return oldVisible != inDownloadRegion;
    }

    public final void updateLocation(Location location) {
        // The fix is pushed into the component, because the default location engine is off.
        if (locationComponent != null && location != null) {
            locationComponent.forceLocationUpdate(location);
        }
        if (location != null) {
            if (interactive && followLocationPending) {
                // Queued once; clearing the flag keeps later fixes from moving the camera again.
                runWhenReady(MapInteraction::moveToCurrentCamera);
                followLocationPending = false;
            }
            lastLocation = location;
            // null means updateAltitudeView checks against the visible bounds.
            updateAltitudeView(null);
        }
    }

    public final CameraPosition getInitialCameraPosition() {
        Location location = LocationHelper.getLastLocation(getContext());
        // The zoom never drops below 13: current 16 stays 16, current 9 or no map gives 13.
        double zoom = Math.max(interaction != null ? interaction.map.getCameraPosition().zoom : 0.0, 13.0);
        // Precedence: a last fix inside the project region, then the stored camera, then the app's
        // map centre, then a fixed target; moveCamera applies the fragment padding to the stored
        // camera too.
        if (location != null && !ElevationCalculator.isOutsideProjectRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))) {
            return new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(zoom)
                    .build();
        }
        CameraPosition restoredPosition = new CameraPositionStore(requireContext()).loadCameraPosition();
        if (restoredPosition != null) {
            return restoredPosition;
        }
        MapState mapState = OAApplication.getComponents(getContext());
        if (mapState != null) {
            ApiLocation apiLocation = mapState.getCenter();
            return new CameraPosition.Builder()
                    .target(new LatLng(apiLocation.getLatitude(), apiLocation.getLongitude()))
                    .zoom(getResources().getInteger(R.integer.map__zoom))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }
        return new CameraPosition.Builder()
                .target(new LatLng(47.5675, 10.245))
                .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                .zoom(getResources().getInteger(R.integer.map__zoom))
                .build();
    }

    /**
     * Return the zoom level for save offline map settings dialog.
     * @return min zoom level value
     */
    public final int getSaveOfflineMinZoom() {
        // Any project box gives 1; otherwise the value comes from integer resources picked by
        // raster or vector sources and by split-screen.
        BoundingBox projectBounds = getProjectBoundingBox();
        if (projectBounds != null) {
            // Add a modest min zoom level in the case of a bounding box.
            return 1;
        }
        FragmentActivity activity = getActivity();
        // A split-screen activity counts as tablet for this choice; baseMap must be non-null on
        // this path.
        boolean tablet = activity != null && ViewHelpers.isInSplitScreen(activity);
        if (baseMap.hasCustomSources()) {
            // Raster
            return tablet
                    ? getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_tablet)
                    : getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_phone);
        } else {
            // Vector
            return tablet
                    ? getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_tablet)
                    : getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_phone);
        }
    }

    /**
     * @return the min zoom level
     */
    public final int getMinimumZoom() {
        // The base map's minimum, clamped up to 7 for destination apps and to 1 otherwise.
        // Example: base 5 gives 7 or 5; base 0 gives 7 or 1.
        int zoom = 1;
        if (baseMap != null) {
            zoom = baseMap.getMinZoom();
        }
        if (getResources().getBoolean(R.bool.destination_app__enabled)) {
            // Force zoom level minimum
            zoom = Math.max(7, zoom);
        } else {
            // Use base minimum
            zoom = Math.max(zoom, 1);
        }
        return zoom;
    }

    public void setMapVisibility(boolean visible) {
        // Without a map, only the flag changes, and it is read by later tracking changes and by
        // onActivityCreated.
        userVisible = visible;

        if (interaction != null) {
            if (!visible) {
                // Hiding drops tracking to NONE and removes every search-results observer owned by
                // this lifecycle.
                interaction.setTrackingMode(CameraTrackingMode.NONE);
                viewModel.getSearchResults().removeObservers(getLifecycleOwner());
            } else {
                interaction.setTrackingMode(trackingMode);
                viewModel.getSearchResults().observe(getLifecycleOwner(), createDataObserver());
            }
        }
    }

    /**
     * Open a dialog to display the map attributions and the copyright page link.
     * Called when the user clicks on the copyright text view.
     * @param view the text view.
     */
    private void showAttribution(View view) {
        // Nothing shows without a base map or attributions. Names and links are built as parallel
        // lists, with the error-report entry last, so an item index selects its URL in
        // onButtonClick.
        if (baseMap != null) {
            Set<AttributionEntry> attributions = baseMap.getAttributions();
            if (attributions != null) {
                List<String> nameList = new ArrayList<>();
                List<String> urlList = new ArrayList<>();
                for (AttributionEntry attribution : attributions) {
                    nameList.add(attribution.getShort());
                    urlList.add(attribution.getLink());
                }
                nameList.add(getString(R.string.map_attribution_report_error));
                urlList.add(getOax().projectX().portalPageUrl(ProjectModuleX.PortalPage.MAP_COPYRIGHT));
                showDialog(AlertDialogFragment.builder()
                        .title(getString(R.string.map_attribution_popup_title))
                        .cancelable(true)
                        .canceledOnTouchOutside(true)
                        .items(nameList)
                        .itemTags(urlList)
                        .build(), DIALOG_COPYRIGHT);
            }
        }
    }

    /**
     * Single click moves to next(), double click to next().next(); a double click is ignored while
     * tracking is active.
     */
    public static void handleMapClick(ButtonHelper.TrackingButton clickType, MapInteraction m) {
        CameraTrackingMode currentState = m.getTrackingMode();
        if (clickType == ButtonHelper.TrackingButton.DOUBLE_CLICK && currentState != CameraTrackingMode.NONE) {
            return;
        }

        CameraTrackingMode newMode = clickType == ButtonHelper.TrackingButton.SINGLE_CLICK ?
                currentState.next() : currentState.next().next();
        // Moving from an active mode into FOLLOW first animates the bearing to north, then applies
        // the mode in the animation callback.
        if (currentState != CameraTrackingMode.NONE && newMode == CameraTrackingMode.FOLLOW) {
            m.animateCamera(new CameraPosition.Builder(m.map.getCameraPosition())
                    .bearing(0.0)
                    .build(), (interaction, canceled) -> applyTrackingMode(newMode, interaction, canceled));
        } else {
            m.setTrackingMode(newMode);
        }
    }

    /**
     * Forward loaded map data.
     * @param result marker data holder
     */
    private void onDataLoaded(SearchResult result) {
        // Compass data is set only while locationComponent.isLocationComponentActivated() is true.
        if (result == null) {
            return;
        }

        // featureListener receives every non-null result, whether or not compass data was set.
        if (locationComponent != null && locationComponent.isLocationComponentActivated()) {
            trackDrawing.setCompassData(result);
        }
        if (featureListener != null) {
            featureListener.onOoiDataLoaded(this, result);
        }
    }

    private void configureMap(MapboxMap m) {
        // Forces the connected state before the style URL loads; checkConnectivity may change it
        // again.
        Mapbox.setConnected(Boolean.TRUE);
        m.setStyle(baseMap.getMapUrl(requireContext()));
    }

    private void onProjectChanged(LocationItems projectSource) {
        this.projectSource = projectSource;
        // Every project emission rebuilds the whole map.
        reloadMap();
    }

    private void onSnippetProviderChanged(MapItems snippetProvider) {
        ooiProvider = snippetProvider;
        // The new layer is refreshed in UPDATE mode once ready; scheduling a dispatch is needed
        // because this provider may be what completes readiness.
        runWhenReady(m -> refreshOoiLayer(m));
        scheduleResultDispatch();
    }

    private void refreshOoiLayer(MapInteraction m) {
        ooiProvider.update(this, baseMap, m.map, MapItems.LoadType.UPDATE);
    }

    /**
     * Created once and reused, so the instance given to mapView.addOnWillStartLoadingMapListener is the same one later given to
     * mapView.removeOnWillStartLoadingMapListener.
     */
    public final MapView.OnWillStartLoadingMapListener getConnectivityListener() {
        // Lazily created once, so add and remove always get the same lambda.
        if (connectivityListener == null) {
            connectivityListener = () -> checkConnectivity();
        }
        return connectivityListener;
    }

    /**
     * Runs before each map load. Offline mode forces the disconnected state; otherwise null hands
     * the decision back to the SDK. The map data load is then queued.
     */
    private void checkConnectivity() {
        if (OfflineSettings.isOfflineModeEnabled(requireContext())) {
            Mapbox.setConnected(Boolean.FALSE);
        } else {
            Mapbox.setConnected(null);
        }
        runWhenReady(m -> loadMapData(m));
    }

    /**
     * Without a usable fix, a pending first move goes to the initial camera instead. With a fix
     * and no prompt, the flag is set again so updateLocation performs the one-time camera move.
     */
    public final void updatePermissionState(boolean shouldPromptForPermission) {
        boolean locationGranted = PermissionHelper.hasLocationPermission(requireContext());
        Location location = LocationHelper.isLocationEnabled(requireContext()) && locationGranted ? LocationHelper.getLastLocation(requireContext()) : null;
        if (location == null && interactive && followLocationPending) {
            runWhenReady(MapInteraction::moveToCurrentCamera);
            followLocationPending = false;
        }
        if (shouldPromptForPermission) {
            // Prompting takes priority; the fix, if any, is handled after the permission result
            // arrives.
            PermissionHelper.requestFineLocationPermission(this);
        } else if (location != null) {
            followLocationPending = true;
            onChanged(LocationHelper.getLastLocation(requireContext()));
        }
    }

    /**
     * Kotlin callback for the offline-access check, hence the Unit return; it returns null.
     */
    private Unit onCameraChanged(CameraPosition position, LatLngBounds bounds, Boolean membershipPresent) {
        if (updateDownloadRegion(position, bounds, membershipPresent) && listener != null) {
            listener.onDownloadRegionChanged(this, inDownloadRegion);
        }
        return null;
    }

    private void notifyRegionState(MapInteraction m) {
        if (listener != null) {
            listener.onRegionStateChanged(this, inProjectRegion);
        }
    }

    private void onOfflineModeChanged(SharedPreferences sharedPreferences, String key) {
        // Ignored while detached or not added, or for a null key.
        if (!isDetached() && isAdded() && key != null) {
            boolean offlineMode = OfflineSettings.isOfflineModeEnabled(requireContext());
            // hasOfflineRegion may switch the base map style while this message is being chosen;
            // the switch message wins over the activated or deactivated message.
            int message = interaction != null && interaction.hasOfflineRegion(null)
                    ? R.string.alert_offline_map_switch
                    : offlineMode
                    ? R.string.alert_offline_mode_activated
                    : R.string.alert_offline_mode_deactivated;
            Toast toast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT);
            // The toast is shown near the top, 125dp down.
            toast.setGravity(Gravity.TOP, 0, DimensionUtils.dpToPx(requireContext(), 125.0f));
            toast.show();

            reloadMap();
        }
    }

    private void onTrackStateChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "state" key matters; keep-screen-on is recomputed with focus meaning an active
        // tracking mode.
        if (interaction != null && "state".equals(key)) {
            interaction.setKeepScreenOn(trackingMode != null && trackingMode.isActive());
        }
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any non-null key rebuilds the map.
        if (!isDetached() && isAdded() && key != null) {
            reloadMap();
        }
    }

    /**
     * Update the map for developer setting and map theme changes.
     */
    private void onMapSettingChanged(SharedPreferences sharedPreferences, String key) {
        // Developer info and frame-rate keys reapply the developer settings, the theme key
        // rebuilds the map, and other keys are ignored.
        if (!isDetached() && isAdded() && key != null) {
            if (key.equals(getString(R.string.preference_key_app_developer_show_map_information))
                    || key.equals(getString(R.string.preference_key_app_developer_custom_map_view_fps))) {
                applyDeveloperSettings(interaction);
            } else if (key.equals(getString(R.string.preference_key_app_developer_map_theme))) {
                reloadMap();
            }
        }
    }

    public void updateScale(float scale) {
        // Ignored before the view exists.
        if (scaleView != null) {
            scaleView.setScaleFactor(scale);
        }
    }

    public final BoundingBox getProjectBoundingBox() {
        // Null when the app provides no MapState; several zoom and region rules branch on this.
        MapState mapState = OAApplication.getComponents(getContext());
        return mapState != null ? mapState.getBoundingBox() : null;
    }

    /**
     * Dialog button press handler.
     */
    @Override
    public void onButtonClick(AlertDialogFragment dialogFragment, int which) {
        // Only the attribution dialog is handled here; which indexes the URL tags that
        // showAttribution built.
        if (DIALOG_COPYRIGHT.equals(dialogFragment.getTag())) {
            String[] urlList = dialogFragment.getTags();
            if (urlList != null && which >= 0 && which <= urlList.length) {
                getNavigator().showFragment(WebViewModuleFragment.newInstance(urlList[which]), null);
            }
        }
    }
}

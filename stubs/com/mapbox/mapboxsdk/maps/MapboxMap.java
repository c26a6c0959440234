// Stand-in for MapLibre's MapboxMap (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps camera, style,
// markers and listeners, answers rendered-feature queries from the style's sources with plain geometry; draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Evaluator;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {
    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final Projection projection;
    private CameraPosition camera;
    private double minZoom = 0.0;
    private double maxZoom = 25.5;
    private LatLngBounds cameraBounds;
    private Style style;
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnMoveListener> gestureMoveListeners = new ArrayList<>();
    private final List<OnScaleListener> scaleListeners = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private long nextMarkerId;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private LocationComponent locationComponent;
    private boolean debugActive;
    private boolean idlePosted;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
        this.projection = new Projection(this, mapView);
        CameraPosition start = options != null ? options.getCamera() : null;
        camera = new CameraPosition(start != null && start.target != null ? start.target : new LatLng(),
                start != null && start.zoom >= 0 ? start.zoom : 0.0, start != null && start.tilt >= 0 ? start.tilt : 0.0,
                start != null && start.bearing >= 0 ? start.bearing : 0.0, new double[]{0, 0, 0, 0});
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public final void moveCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    /** The stand-in does not animate: the camera jumps, and the callback hears onFinish on the next loop. */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("Null duration passed into animateCamera");
        applyCamera(update, callback);
    }

    /**
     * Empty: camera moves finish at once, so nothing is stopped and callbacks already posted still
     * get onFinish, unlike MapLibre, which stops running transitions.
     */
    public void cancelTransitions() {
    }

    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update != null ? update.getCameraPosition(this) : null;
        if (next == null) {
            if (callback != null) handler.post(callback::onCancel);
            return;
        }
        setCamera(next);
        if (callback != null) handler.post(callback::onFinish);
    }

    void setCamera(CameraPosition next) {
        LatLng target = next.target != null ? next.target : camera.target;
        if (cameraBounds != null) {
            target = new LatLng(Math.max(cameraBounds.getLatSouth(), Math.min(cameraBounds.getLatNorth(), target.getLatitude())),
                    Math.max(cameraBounds.getLonWest(), Math.min(cameraBounds.getLonEast(), target.getLongitude())));
        }
        double zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom < 0 ? camera.zoom : next.zoom));
        CameraPosition moved = new CameraPosition(target, zoom, next.tilt < 0 ? camera.tilt : next.tilt,
                next.bearing < 0 ? camera.bearing : next.bearing, next.padding != null ? next.padding : camera.padding);
        if (moved.equals(camera)) return;
        camera = moved;
        for (OnCameraMoveListener l : new ArrayList<>(moveListeners)) l.onCameraMove();
        postIdle();
    }

    void postIdle() {
        if (idlePosted) return;
        idlePosted = true;
        handler.post(() -> {
            idlePosted = false;
            if (mapView.isDestroyed()) return;
            renderTiles();
            for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        });
    }

    /** Asks each custom geometry source for the tiles the view covers, as the renderer would. */
    private void renderTiles() {
        if (style == null || !style.isFullyLoaded() || mapView.getWidth() == 0) return;
        int z = (int) Math.max(0, Math.floor(camera.zoom));
        LatLngBounds b = projection.getVisibleRegion(true).latLngBounds;
        int n = 1 << z;
        int x0 = tileX(b.getLonWest(), n), x1 = tileX(b.getLonEast(), n);
        int y0 = tileY(b.getLatNorth(), n), y1 = tileY(b.getLatSouth(), n);
        // Above 64 tiles no source is asked for any tile, unlike MapLibre's renderer, which still
        // loads what is visible; e.g. a 7 by 5 tile view (35) fetches, a 9 by 8 view (72) fetches
        // nothing.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) > 64) return;
        for (Source source : style.getSources()) {
            if (!(source instanceof CustomGeometrySource)) continue;
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) ((CustomGeometrySource) source).fetchTile(z, x, y);
            }
        }
    }

    private static int tileX(double lon, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180.0) / 360.0 * n)));
    }

    private static int tileY(double lat, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.mercatorY(lat) * n)));
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double w = mapView.getWidth() - padding[0] - padding[2];
        double h = mapView.getHeight() - padding[1] - padding[3];
        double x1 = Projection.mercatorX(bounds.getLonWest()), x2 = Projection.mercatorX(bounds.getLonEast());
        double y1 = Projection.mercatorY(bounds.getLatNorth()), y2 = Projection.mercatorY(bounds.getLatSouth());
        double zoom = camera.zoom;
        if (w > 0 && h > 0) {
            double scale = Math.min(w / Math.max(1e-12, (x2 - x1) * Projection.TILE_SIZE),
                    h / Math.max(1e-12, (y2 - y1) * Projection.TILE_SIZE));
            zoom = Math.max(minZoom, Math.min(maxZoom, Math.log(scale) / Math.log(2)));
        }
        double world = Projection.TILE_SIZE * Math.pow(2, zoom);
        double cx = (x1 + x2) / 2 - (padding[0] - padding[2]) / 2.0 / world;
        double cy = (y1 + y2) / 2 - (padding[1] - padding[3]) / 2.0 / world;
        return new CameraPosition(Projection.unproject(cx, cy), zoom, 0, 0);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(0, Math.min(25.5, minZoom));
        if (camera.zoom < this.minZoom) setCamera(new CameraPosition(null, this.minZoom, -1, -1));
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.max(0, Math.min(25.5, maxZoom));
        if (camera.zoom > this.maxZoom) setCamera(new CameraPosition(null, this.maxZoom, -1, -1));
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) {
        cameraBounds = latLngBounds;
        if (latLngBounds != null) setCamera(new CameraPosition(null, -1, -1, -1));
    }

    public int[] getPadding() {
        double[] p = camera.padding != null ? camera.padding : new double[4];
        return new int[]{(int) p[0], (int) p[1], (int) p[2], (int) p[3]};
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) locationComponent = new LocationComponent(this);
        return locationComponent;
    }

    public void setDebugActive(boolean debugActive) {
        // Stored only; no tile borders or debug overlay are drawn as in MapLibre.
        this.debugActive = debugActive;
    }

    // Style

    /** The style "loads" on the next loop; nothing is fetched from the URI. */
    public void setStyle(String uri) {
        if (style != null) style.clear();
        mapView.notifyWillStartLoadingMap();
        Style next = new Style(new Style.Builder().fromUri(uri));
        style = next;
        handler.post(() -> {
            if (style != next || mapView.isDestroyed()) return;
            next.onDidFinishLoadingStyle();
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded l : waiting) l.onStyleLoaded(next);
            postIdle();
        });
    }

    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null && style.isFullyLoaded()) onStyleLoaded.onStyleLoaded(style);
        else awaitingStyle.add(onStyleLoaded);
    }

    // Listeners

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        gestureMoveListeners.add(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    // Markers

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        marker.setId(nextMarkerId++);
        marker.setMapboxMap(this);
        marker.setMapView(mapView);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        deselectMarker(marker);
        markers.remove(marker);
    }

    public void clear() {
        deselectMarkers();
        markers.clear();
    }

    public void selectMarker(Marker marker) {
        if (marker == null || selectedMarkers.contains(marker)) return;
        deselectMarkers();
        if (infoWindowAdapter != null || marker.getTitle() != null || marker.getSnippet() != null) {
            marker.showInfoWindow(this, mapView);
        }
        selectedMarkers.add(marker);
    }

    public void deselectMarker(Marker marker) {
        if (!selectedMarkers.remove(marker)) return;
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    public void deselectMarkers() {
        for (Marker m : new ArrayList<>(selectedMarkers)) deselectMarker(m);
    }

    public List<Marker> getSelectedMarkers() {
        return selectedMarkers;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        // The bitmap is blank and sized to the view (at least 1 by 1), not an image of the map as
        // in MapLibre.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
                Bitmap.Config.ARGB_8888);
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // Gestures, as MapView's gesture detector reports them

    /** A tap: a hit marker first, then the map click listeners until one consumes it. */
    void onTap(PointF point, boolean longPress) {
        LatLng latLng = projection.fromScreenLocation(point);
        if (longPress) {
            for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) {
                if (l.onMapLongClick(latLng)) return;
            }
            return;
        }
        if (locationComponent != null && locationComponent.onTap(point)) return;
        Marker hit = null;
        for (int i = markers.size() - 1; i >= 0 && hit == null; i--) {
            Marker m = markers.get(i);
            PointF p = projection.toScreenLocation(m.getPosition());
            Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            float hw = b != null ? b.getWidth() / 2f : 10f, hh = b != null ? b.getHeight() / 2f : 10f;
            if (Math.abs(point.x - p.x) <= hw && Math.abs(point.y - p.y) <= hh) hit = m;
        }
        if (hit != null) {
            boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            if (!handled) {
                if (selectedMarkers.contains(hit)) deselectMarker(hit);
                else selectMarker(hit);
            }
            return;
        }
        if (uiSettings.isDeselectMarkersOnTap()) deselectMarkers();
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(latLng)) return;
        }
    }

    void onMoveBegin(MoveGestureDetector detector) {
        if (locationComponent != null) locationComponent.onGesture();
        for (OnMoveListener l : new ArrayList<>(gestureMoveListeners)) l.onMoveBegin(detector);
    }

    void onMove(MoveGestureDetector detector, float dx, float dy) {
        PointF center = projection.toScreenLocation(camera.target);
        LatLng target = projection.fromScreenLocation(new PointF(center.x + dx, center.y + dy));
        setCamera(new CameraPosition(target, -1, -1, -1));
        for (OnMoveListener l : new ArrayList<>(gestureMoveListeners)) l.onMove(detector);
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener l : new ArrayList<>(gestureMoveListeners)) l.onMoveEnd(detector);
        postIdle();
    }

    void onScale(StandardScaleGestureDetector detector, int phase) {
        if (phase == 0) {
            for (OnScaleListener l : new ArrayList<>(scaleListeners)) l.onScaleBegin(detector);
        } else if (phase == 1) {
            // Unlike MapLibre, which zooms about the pinch focal point, the target stays fixed;
            // e.g. a scale factor of 2 adds exactly one zoom level and 0.5 removes one.
            double zoom = camera.zoom + Math.log(detector.getScaleFactor()) / Math.log(2);
            setCamera(new CameraPosition(null, zoom, -1, -1));
            for (OnScaleListener l : new ArrayList<>(scaleListeners)) l.onScale(detector);
        } else {
            for (OnScaleListener l : new ArrayList<>(scaleListeners)) l.onScaleEnd(detector);
        }
    }

    // Rendered features

    /** Features of visible layers (top layer first) whose geometry falls in the screen box and that pass the layer's filter. */
    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        Style s = getStyle();
        if (s == null) return Collections.emptyList();
        List<String> wanted = layerIds != null && layerIds.length > 0 ? Arrays.asList(layerIds) : null;
        List<Layer> layers = s.getLayers();
        List<Feature> result = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.contains(layer.getId())) continue;
            if ("none".equals(layer.getVisibility().getValue())) continue;
            if (camera.zoom < layer.getMinZoom() || camera.zoom >= layer.getMaxZoom()) continue;
            Source source = layer.getSourceId() != null ? s.getSource(layer.getSourceId()) : null;
            // Only GeoJSON and custom geometry sources give features; layers on vector or other
            // sources return nothing here, though MapLibre would report their rendered features.
            List<Feature> features = source instanceof GeoJsonSource ? ((GeoJsonSource) source).querySourceFeatures(null)
                    : source instanceof CustomGeometrySource ? ((CustomGeometrySource) source).querySourceFeatures(null)
                    : Collections.emptyList();
            for (Feature f : features) {
                if (!Evaluator.matches(layer.getFilter(), f, camera.zoom)) continue;
                // The bare geometry is tested, not the drawn shape, so unlike MapLibre a line's
                // width or a symbol's icon does not widen the hit area; a point must lie inside
                // the box itself.
                if (f.geometry() != null && hits(f.geometry(), coordinates) && !result.contains(f)) result.add(f);
            }
        }
        return result;
    }

    private boolean hits(Geometry g, RectF box) {
        if (g instanceof Point) return inBox(screen((Point) g), box);
        if (g instanceof MultiPoint) return anyPoint(((MultiPoint) g).coordinates(), box);
        if (g instanceof LineString) return crossesLine(((LineString) g).coordinates(), box);
        if (g instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) g).coordinates()) if (crossesLine(line, box)) return true;
            return false;
        }
        if (g instanceof Polygon) return hitsPolygon(((Polygon) g).coordinates(), box);
        if (g instanceof MultiPolygon) {
            for (List<List<Point>> p : ((MultiPolygon) g).coordinates()) if (hitsPolygon(p, box)) return true;
            return false;
        }
        if (g instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) g).geometries()) if (hits(part, box)) return true;
        }
        return false;
    }

    private PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
    }

    private static boolean inBox(PointF p, RectF box) {
        return p.x >= box.left && p.x <= box.right && p.y >= box.top && p.y <= box.bottom;
    }

    private boolean anyPoint(List<Point> points, RectF box) {
        for (Point p : points) if (inBox(screen(p), box)) return true;
        return false;
    }

    private boolean crossesLine(List<Point> points, RectF box) {
        if (anyPoint(points, box)) return true;
        for (int i = 1; i < points.size(); i++) {
            PointF a = screen(points.get(i - 1)), b = screen(points.get(i));
            if (segmentsCross(a, b, box.left, box.top, box.right, box.top) || segmentsCross(a, b, box.right, box.top, box.right, box.bottom)
                    || segmentsCross(a, b, box.right, box.bottom, box.left, box.bottom) || segmentsCross(a, b, box.left, box.bottom, box.left, box.top)) {
                return true;
            }
        }
        return false;
    }

    private static boolean segmentsCross(PointF a, PointF b, float x3, float y3, float x4, float y4) {
        double d = (b.x - a.x) * (y4 - y3) - (b.y - a.y) * (x4 - x3);
        if (d == 0) return false;
        double t = ((x3 - a.x) * (y4 - y3) - (y3 - a.y) * (x4 - x3)) / d;
        double u = ((x3 - a.x) * (b.y - a.y) - (y3 - a.y) * (b.x - a.x)) / d;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1;
    }

    private boolean hitsPolygon(List<List<Point>> rings, RectF box) {
        for (List<Point> ring : rings) if (crossesLine(ring, box)) return true;
        if (rings.isEmpty()) return false;
        float cx = box.centerX(), cy = box.centerY();
        boolean inside = false;
        List<Point> outer = rings.get(0);
        for (int i = 0, j = outer.size() - 1; i < outer.size(); j = i++) {
            PointF a = screen(outer.get(i)), b = screen(outer.get(j));
            // Only the box centre is tested against the outer ring, so a box inside a hole still
            // hits, whereas MapLibre's fill query leaves holes out.
            if ((a.y > cy) != (b.y > cy) && cx < (b.x - a.x) * (cy - a.y) / (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}

// Stand-in for MapLibre's MapView (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): a plain FrameLayout that
// owns one MapboxMap, hands it to getMapAsync callbacks once ready, keeps lifecycle state and turns touches into map
// gestures (tap, long press, pan, pinch) through the real mapbox-android-gestures detectors. It draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_cameraPosition";
    private final MapboxMap mapboxMap;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final List<OnWillStartLoadingMapListener> willStartLoadingMapListeners = new ArrayList<>();
    private final AndroidGesturesManager gestures;
    private boolean ready;
    private boolean destroyed;
    private boolean started;
    private boolean resumed;
    private int maximumFps = Integer.MAX_VALUE;

    public MapView(Context context) {
        this(context, new MapboxMapOptions());
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mapboxMap = new MapboxMap(this, new MapboxMapOptions());
        gestures = createGestures(context);
        init();
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        mapboxMap = new MapboxMap(this, options);
        gestures = createGestures(context);
        init();
    }

    /**
     * The map is ready on the next main-loop turn, with no native map or surface behind it, rather
     * than once MapLibre's renderer has started.
     */
    private void init() {
        setClickable(true);
        setFocusable(true);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            ready = true;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) callback.onMapReady(mapboxMap);
        });
    }

    /**
     * Only tap, long press, pan and pinch are wired; MapLibre's rotate, tilt, double-tap zoom and
     * fling have no effect here.
     */
    private AndroidGesturesManager createGestures(Context context) {
        AndroidGesturesManager manager = new AndroidGesturesManager(context);
        manager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()), true);
            }
        });
        manager.setMoveGestureListener(new MoveGestureDetector.SimpleOnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) return false;
                mapboxMap.onMoveBegin(detector);
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                mapboxMap.onMove(detector, distanceX, distanceY);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                mapboxMap.onMoveEnd(detector);
            }
        });
        manager.setStandardScaleGestureListener(new StandardScaleGestureDetector.SimpleStandardOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(StandardScaleGestureDetector detector) {
                if (!mapboxMap.getUiSettings().isZoomGesturesEnabled()) return false;
                mapboxMap.onScale(detector, 0);
                return true;
            }

            @Override
            public boolean onScale(StandardScaleGestureDetector detector) {
                mapboxMap.onScale(detector, 1);
                return true;
            }

            @Override
            public void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY) {
                mapboxMap.onScale(detector, 2);
            }
        });
        return manager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !destroyed && ready && gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) callback.onMapReady(mapboxMap);
        else pending.add(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition camera = savedInstanceState != null ? savedInstanceState.getParcelable(STATE_CAMERA) : null;
        if (camera != null) mapboxMap.setCamera(camera);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the camera is saved, while MapLibre also saves UI settings and other map state.
        outState.putParcelable(STATE_CAMERA, mapboxMap.getCameraPosition());
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    /**
     * Empty, whereas MapLibre asks the native map to release memory.
     */
    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pending.clear();
        willStartLoadingMapListeners.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Stored only: nothing is rendered, so the limit has no effect.
     */
    public void setMaximumFps(int maximumFps) {
        this.maximumFps = maximumFps;
    }

    public void addOnWillStartLoadingMapListener(OnWillStartLoadingMapListener listener) {
        willStartLoadingMapListeners.add(listener);
    }

    public void removeOnWillStartLoadingMapListener(OnWillStartLoadingMapListener listener) {
        willStartLoadingMapListeners.remove(listener);
    }

    void notifyWillStartLoadingMap() {
        for (OnWillStartLoadingMapListener l : new ArrayList<>(willStartLoadingMapListeners)) l.onWillStartLoadingMap();
    }

    public interface OnWillStartLoadingMapListener {
        void onWillStartLoadingMap();
    }

}

// Stand-in for MapLibre's MapSnapshotter (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps size, region
// and style, and hands back a blank MapSnapshot of that size on the main thread; it renders nothing.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;

public class MapSnapshotter {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int width;
    private final int height;
    private LatLngBounds region;
    private String styleUrl;
    private Runnable running;

    public MapSnapshotter(Context context, Options options) {
        width = options.getWidth();
        height = options.getHeight();
        region = options.getRegion();
        Style.Builder builder = options.getBuilder();
        styleUrl = builder != null ? builder.getUri() : null;
    }

    public void setRegion(LatLngBounds region) {
        this.region = region;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    /** Fails like MapLibre when no style was given. */
    public void start(SnapshotReadyCallback callback, ErrorHandler errorHandler) {
        if (running != null) throw new IllegalStateException("Snapshotter was already started");
        running = () -> {
            running = null;
            if (styleUrl == null) {
                if (errorHandler != null) errorHandler.onError("No style set");
                return;
            }
            callback.onSnapshotReady(new MapSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        };
        handler.post(running);
    }

    /** Drops a started snapshot, as MapLibre does: neither of its callbacks comes. */
    public void cancel() {
        if (running != null) handler.removeCallbacks(running);
        running = null;
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }

    public static final class Options {
        private final int width;
        private final int height;
        private LatLngBounds region;
        private boolean showLogo = true;
        private Style.Builder builder;

        public Options(int width, int height) {
            if (width == 0 || height == 0) {
                throw new IllegalArgumentException("Unable to create a snapshot with width or height set to 0");
            }
            this.width = width;
            this.height = height;
        }

        public Options withStyleBuilder(Style.Builder builder) {
            this.builder = builder;
            return this;
        }

        public Options withRegion(LatLngBounds region) {
            this.region = region;
            return this;
        }

        /**
         * The flag is stored but never read, so snapshots never carry a logo, unlike MapLibre,
         * which draws its logo on the snapshot when this is on.
         */
        public Options withLogo(boolean showLogo) {
            this.showLogo = showLogo;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public LatLngBounds getRegion() {
            return region;
        }

        public Style.Builder getBuilder() {
            return builder;
        }
    }
}

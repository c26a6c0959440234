// Stand-in for MapLibre's OfflineRegion (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps definition and
// metadata; an active download counts the region's tiles (web mercator pyramid over its bounds and zooms, plus the style)
// and reports them done in twenty steps on the main thread, without fetching anything.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private OfflineRegionObserver observer;
    private boolean deliverInactiveMessages;
    private int state = STATE_INACTIVE;
    private long completed;
    private final long required;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.required = tileCount(definition) + 1;
    }

    private static long tileCount(OfflineRegionDefinition d) {
        LatLngBounds b = d.getBounds();
        long count = 0;
        int maxZoom = (int) Math.min(22, Math.floor(Double.isInfinite(d.getMaxZoom()) ? 22 : d.getMaxZoom()));
        for (int z = (int) Math.ceil(Math.max(0, d.getMinZoom())); z <= maxZoom; z++) {
            long n = 1L << z;
            long x0 = (long) Math.floor((b.getLonWest() + 180) / 360 * n), x1 = (long) Math.floor((b.getLonEast() + 180) / 360 * n);
            long y0 = tileY(b.getLatNorth(), n), y1 = tileY(b.getLatSouth(), n);
            count += (Math.min(n - 1, x1) - Math.max(0, x0) + 1) * (Math.min(n - 1, y1) - Math.max(0, y0) + 1);
        }
        return count;
    }

    private static long tileY(double lat, long n) {
        double l = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (long) Math.floor((1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * n);
    }

    public long getId() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public boolean isDeliveringInactiveMessages() {
        return deliverInactiveMessages;
    }

    public void setDeliverInactiveMessages(boolean deliverInactiveMessages) {
        this.deliverInactiveMessages = deliverInactiveMessages;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE) handler.post(this::step);
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(state, completed, 0, Math.max(0, completed - 1), required);
    }

    private void step() {
        if (state != STATE_ACTIVE || manager.isDeleted(this)) return;
        if (Boolean.FALSE.equals(Mapbox.hasInstance() ? Mapbox.isConnected() : null)) {
            if (observer != null) observer.onError(new OfflineRegionError(OfflineRegionError.REASON_CONNECTION, "No connection"));
            return;
        }
        completed = Math.min(required, completed + Math.max(1, required / 20));
        if (observer != null) observer.onStatusChanged(status());
        if (completed < required) handler.post(this::step);
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        handler.post(() -> callback.onStatus(status));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        state = STATE_INACTIVE;
        manager.remove(this);
        handler.post(callback::onDelete);
    }

    public void invalidate(OfflineRegionInvalidateCallback callback) {
        // No stored tiles are marked stale here; the callback just runs on the main thread, while
        // MapLibre invalidates the region's tiles first.
        handler.post(callback::onInvalidate);
    }

    public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
        metadata = bytes;
        handler.post(() -> callback.onUpdate(bytes));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionInvalidateCallback {
        void onInvalidate();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }
}

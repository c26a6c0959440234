// Stand-in for MapLibre's OfflineManager (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): keeps the process's
// offline regions in memory and answers its database calls on the main thread; no tiles are stored.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class OfflineManager {
    private static OfflineManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;
    private boolean packDatabaseAutomatically = true;
    private long tileCountLimit = 6000;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        // The context is ignored here, while MapLibre uses it to open its file source and offline
        // database.
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        handler.post(() -> callback.onList(list));
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
        regions.add(region);
        handler.post(() -> callback.onCreate(region));
    }

    public void resetDatabase(FileSourceCallback callback) {
        regions.clear();
        if (callback != null) handler.post(callback::onSuccess);
    }

    public void packDatabase(FileSourceCallback callback) {
        // There is no database or ambient cache behind this stub, so this call and the cache calls
        // below change nothing and only post onSuccess.
        if (callback != null) handler.post(callback::onSuccess);
    }

    public void invalidateAmbientCache(FileSourceCallback callback) {
        if (callback != null) handler.post(callback::onSuccess);
    }

    public void clearAmbientCache(FileSourceCallback callback) {
        if (callback != null) handler.post(callback::onSuccess);
    }

    public void setMaximumAmbientCacheSize(long size, FileSourceCallback callback) {
        if (callback != null) handler.post(callback::onSuccess);
    }

    public void setOfflineMapboxTileCountLimit(long limit) {
        // The limit is only stored; nothing in OfflineRegion reads it or calls
        // mapboxTileCountLimitExceeded, unlike MapLibre, which enforces the limit on downloads.
        tileCountLimit = limit;
    }

    public void runPackDatabaseAutomatically(boolean autopack) {
        packDatabaseAutomatically = autopack;
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
    }

    boolean isDeleted(OfflineRegion region) {
        return !regions.contains(region);
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(String message);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}

// Stand-in for MapLibre's CustomGeometrySource (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): asks its
// provider for the tiles the stand-in map covers, on a worker thread as MapLibre does, and keeps them until invalidated.
package com.mapbox.mapboxsdk.style.sources;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.expressions.Evaluator;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CustomGeometrySource extends Source {
    public static final String THREAD_PREFIX = "CustomGeom";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, THREAD_PREFIX);
        t.setDaemon(true);
        return t;
    });
    private final GeometryTileProvider provider;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, FeatureCollection> tiles = new LinkedHashMap<>();
    private final Map<String, Long> pending = new HashMap<>();
    private long requests;

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    /** Called by the stand-in map for each tile it covers, as MapLibre's native renderer calls it. */
    public void fetchTile(int z, int x, int y) {
        String key = z + "/" + x + "/" + y;
        if (tiles.containsKey(key) || pending.containsKey(key)) return;
        long token = ++requests;
        pending.put(key, token);
        EXECUTOR.execute(() -> {
            FeatureCollection data = provider.getFeaturesForBounds(LatLngBounds.from(z, x, y), z);
            handler.post(() -> {
                if (pending.remove(key, token)) setTileData(z, x, y, data);
            });
        });
    }

    public void setTileData(int z, int x, int y, FeatureCollection data) {
        tiles.put(z + "/" + x + "/" + y, data);
    }

    /** Invalidated tiles that were loaded or loading are asked for again, as the renderer reloads the tiles it shows. */
    public void invalidateTile(int z, int x, int y) {
        String key = z + "/" + x + "/" + y;
        boolean shown = tiles.containsKey(key) | pending.containsKey(key);
        tiles.remove(key);
        pending.remove(key);
        if (shown) fetchTile(z, x, y);
    }

    public void invalidateRegion(LatLngBounds bounds) {
        List<String> keys = new ArrayList<>(tiles.keySet());
        keys.addAll(pending.keySet());
        for (String key : keys) {
            String[] p = key.split("/");
            int z = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            if (bounds.intersect(LatLngBounds.from(z, x, y)) != null) invalidateTile(z, x, y);
        }
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (FeatureCollection fc : tiles.values()) {
            if (fc == null || fc.features() == null) continue;
            for (Feature f : fc.features()) if (Evaluator.matches(filter, f, 0) && !result.contains(f)) result.add(f);
        }
        return result;
    }
}

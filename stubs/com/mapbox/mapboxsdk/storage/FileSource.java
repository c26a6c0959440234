// Stand-in for MapLibre's FileSource (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): the resources cache
// path, kept in MapLibre's shared preferences and moved only to a writable folder.
package com.mapbox.mapboxsdk.storage;

import android.content.Context;

import com.mapbox.mapboxsdk.Mapbox;

import java.io.File;

public class FileSource {
    private static final String PREFS = "MapboxSharedPreferences";
    private static final String KEY = "fileSourceResourcesCachePath";

    public static String getResourcesCachePath(Context context) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        return path != null ? path : context.getFilesDir().getAbsolutePath();
    }

    /**
     * Only the stored preference changes and the callback runs at once on the calling thread,
     * unlike MapLibre, which also moves its native file source to the new folder.
     */
    public static void setResourcesCachePath(String path, ResourcesCachePathChangeCallback callback) {
        Context context = Mapbox.getApplicationContext();
        if (path.equals(getResourcesCachePath(context))) {
            callback.onSuccess(path);
            return;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
            callback.onError("Path is not writable: " + path);
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, path).apply();
        callback.onSuccess(path);
    }

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(String path);

        void onError(String message);
    }
}

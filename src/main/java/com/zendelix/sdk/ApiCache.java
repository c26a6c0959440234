/*
 * Stores API response bodies as files in an "apicache" folder in the app's private files
 * directory, one file per caller-supplied key. When no usable file exists, it falls back to a
 * bundled asset at "apicache/<key>". One process-wide instance is created lazily from the
 * application context. get, set and evictAll synchronize on that instance, so reads, writes and
 * deletions never interleave. set writes a stream to a file. get returns the file's content with
 * its modification time, or the asset with timestamp 0, or null.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A Cache for API responses
 */
public class ApiCache {

    private static final String API_CACHE_BASE_DIR = "apicache";

    /**
     * volatile is required for the double-checked locking in instance(), so another thread never
     * sees a partly constructed object.
     */
    private static volatile ApiCache unique;

    private final Context mContext;

    private final AssetManager mAssetManager;

    private ApiCache(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mAssetManager = mContext.getAssets();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static ApiCache instance(Context context) {
        if (unique == null) {
            synchronized (ApiCache.class) {
                if (unique == null) {
                    unique = new ApiCache(context);
                }
            }
        }

        return unique;
    }

    /**
     * Deletes each direct entry of the folder and then the folder itself; bundled assets are
     * untouched, so get can still fall back to them afterwards.
     */
    public synchronized void evictAll() {
        File baseDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);

        if (!baseDir.exists()) {
            return;
        }

        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        baseDir.delete();
    }

    @Nullable
    public synchronized Entry get(String key) {
        try {
            File baseDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);
            File file = new File(baseDir, key);

            // A missing, unreadable or zero-length file counts as a miss. It is deleted and the
            // IOException sends control to the asset fallback in the catch block.
            if (!file.exists() ||
                !file.isFile() ||
                !file.canRead() ||
                file.length() == 0) {

                file.delete();
                throw new IOException("Cache file was invalid, drop to AssetManager");
            }

            FileInputStream fis = new FileInputStream(file);
            InputStream clonedStream;
            try {
                // The content is copied out so that the returned stream stays usable after the
                // file stream is closed below.
                clonedStream = StreamUtils.cloneStream(fis);
            } finally {
                fis.close();
            }

            // The file's modification time lets callers compute the entry's age.
            return new Entry(key, clonedStream, file.lastModified());
        } catch (IOException e) {
            e.printStackTrace();

            try {
                // Fallback to a (possible) bundled asset file, use 0 as a generic timestamp
                return new Entry(key, mAssetManager.open(getFilePath(key)), 0);
            } catch (IllegalArgumentException | IOException e1) {
                e1.printStackTrace();
            }
        }

        // Reached only when both the cache file and the asset failed.
        return null;
    }

    /**
     * Overwrites any existing file for the key and closes the given stream after a successful
     * copy. On an IOException it deletes the partly written file and returns false; false is also
     * returned when the folder cannot be created.
     */
    public synchronized boolean set(String key, InputStream stream) {
        File baseDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                return false;
            }
        }

        File file = new File(baseDir, key);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            StreamUtils.copyStream(stream, fos);
            fos.flush();
            fos.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
            return false;
        }

        return true;
    }

    /**
     * Example: key "tours" gives "apicache/tours". Locale.ENGLISH keeps the formatting independent
     * of the device locale.
     */
    private String getFilePath(String key) {
        return String.format(Locale.ENGLISH, "%s/%s", API_CACHE_BASE_DIR, key);
    }

    /**
     * A cache hit: the key, a stream over the stored bytes that the receiver reads and closes, and
     * the modification time in milliseconds.
     */
    public static class Entry {

        @NonNull
        public final String mKey;

        @NonNull
        public final InputStream mStream;

        public final long mLastModified;

        public Entry(@NonNull String key, @NonNull InputStream stream, long lastModified) {
            mKey = key;
            mStream = stream;
            mLastModified = lastModified;
        }
    }
}

// Stand-in for MapLibre's Mapbox entry point (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): holds the
// application context, the tile server options and the connectivity override.
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.util.TileServerOptions;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;
    private final TileServerOptions tileServerOptions = new TileServerOptions();
    private Boolean connected;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context) {
        if (instance == null) instance = new Mapbox(context.getApplicationContext());
        return instance;
    }

    public static TileServerOptions getTileServerOptions() {
        return instance != null ? instance.tileServerOptions : null;
    }

    public static Context getApplicationContext() {
        if (instance == null) throw new IllegalStateException("Mapbox.getInstance(Context) has not been called");
        return instance.context;
    }

    /** null lets the platform's connectivity decide. */
    public static synchronized void setConnected(Boolean connected) {
        if (instance == null) throw new IllegalStateException("Mapbox.getInstance(Context) has not been called");
        instance.connected = connected;
    }

    public static synchronized Boolean isConnected() {
        if (instance == null) throw new IllegalStateException("Mapbox.getInstance(Context) has not been called");
        // With no override set, this stub always reports connected, while MapLibre then asks the
        // platform for the active network's state.
        return instance.connected != null ? instance.connected : Boolean.TRUE;
    }

    public static boolean hasInstance() {
        return instance != null;
    }
}

/*
 * Maps a style name to a fixed style URL and builds an OkHttp request for it; parse upper-cases
 * the name and returns null after logging for unknown names, and getKey gives the lower-case name
 * back.
 */
package app.basemap;

import android.content.Context;

import app.logging.Logger2;

import java.util.Locale;

import okhttp3.Request;

public enum MapStyleFile {
    ZENDELIX("https://w0.zendelix.com/map/v1/static/styles/zendelix.json");

    private final String mUrl;

    MapStyleFile(String url) {
        mUrl = url;
    }

    public static MapStyleFile parse(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException exp) {
            Logger2.error("MapStyleFile", "unknown type: " + name);
            return null;
        }
    }

    public String getKey() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    public Request createRequest(Context context) {
        return new Request.Builder().url(mUrl).build();
    }
}

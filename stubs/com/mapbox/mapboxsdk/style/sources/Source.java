// Stand-in for MapLibre's Source (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): a named style source.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}

// Stand-in for MapLibre's MapSnapshot (org.maplibre.gl:android-sdk 10.3.1, package com.mapbox.mapboxsdk): a blank bitmap of the
// requested size.
package com.mapbox.mapboxsdk.snapshotter;

import android.graphics.Bitmap;

public final class MapSnapshot {
    private final Bitmap bitmap;

    MapSnapshot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

package app.geo.bounds

import android.content.Context

/**
 * Base class for map icons that can be converted to map images.
 */
sealed class MapIcon {

    /**
     * Converts this icon to an image for the map, or null if it has none.
     */
    abstract fun toImage(context: Context): Any?

    /**
     * Returns a key identifying the image of this icon.
     */
    abstract fun cacheKey(context: Context): String
}

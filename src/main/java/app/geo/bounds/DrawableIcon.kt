package app.geo.bounds

import android.content.Context
import app.log.ResourceHelper

/**
 * A map icon for an Android drawable resource.
 */
data class DrawableIcon(
    val id: Int,
    val intrinsicHeight: Int,
) : MapIcon() {

    /**
     * The resource id is turned into a URI for the map.
     */
    override fun toImage(context: Context): Any =
        ResourceHelper.getResourceUri(context, id)

    /**
     * intrinsicHeight is not part of the key, so icons with the same id share one.
     */
    override fun cacheKey(context: Context): String =
        "drawable:$id"
}

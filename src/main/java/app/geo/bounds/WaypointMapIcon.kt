/*
 * Turns a required icon URI into a map image, keyed by URI and label text.
 */
package app.geo.bounds

import android.content.Context
import app.log.ResourceHelper
import com.zendelix.sdk.OAImage

/**
 * A map icon for waypoints.
 */
data class WaypointMapIcon(
    val iconUri: String,
    val text: String,
) : MapIcon() {

    /**
     * Never null, since the URI is non-null.
     */
    override fun toImage(context: Context): Any =
        if (ResourceHelper.isAndroidResourceUri(iconUri)) iconUri
        else OAImage.builder(iconUri).build()

    override fun cacheKey(context: Context): String =
        "waypoint:$iconUri:$text"
}

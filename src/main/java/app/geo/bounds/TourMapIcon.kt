/*
 * Turns an optional icon URI into a map image, keyed by URI and color under a tour prefix.
 */
package app.geo.bounds

import android.content.Context
import app.log.ResourceHelper
import com.zendelix.sdk.OAImage

/**
 * A map icon for tours.
 */
data class TourMapIcon(
    val iconUri: String?,
    val iconColor: String?,
) : MapIcon() {

    override fun toImage(context: Context): Any? {
        val uri = iconUri ?: return null
        // Resource URIs pass through as strings; others become an OAImage.
        return if (ResourceHelper.isAndroidResourceUri(uri)) uri
        else OAImage.builder(uri).build()
    }

    override fun cacheKey(context: Context): String =
        "tour:${iconUri.orEmpty()}:${iconColor.orEmpty()}"
}

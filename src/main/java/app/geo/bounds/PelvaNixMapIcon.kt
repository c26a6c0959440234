/*
 * Turns an optional icon URI into a map image; the key adds the dot color, which toImage ignores.
 */
package app.geo.bounds

import android.content.Context
import app.log.ResourceHelper
import com.zendelix.sdk.OAImage

/**
 * A map icon for buddy beacons.
 */
data class PelvaNixMapIcon(
    val iconUri: String?,
    val iconColor: String?,
    val dotColor: String?,
) : MapIcon() {

    override fun toImage(context: Context): Any? {
        val uri = iconUri ?: return null
        return if (ResourceHelper.isAndroidResourceUri(uri)) uri
        else OAImage.builder(uri).build()
    }

    /**
     * Uses the image: prefix like ImageMapIcon, plus a third dot-color part.
     */
    override fun cacheKey(context: Context): String =
        "image:${iconUri.orEmpty()}:${iconColor.orEmpty()}:${dotColor.orEmpty()}"
}

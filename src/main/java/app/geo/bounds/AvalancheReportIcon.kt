/*
 * Builds a split avalanche map image from two integer values and keys it by both numbers.
 */
package app.geo.bounds

import android.content.Context
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage

/**
 * A split map icon for avalanche warnings.
 */
data class AvalancheReportIcon(
    val top: Int,
    val bottom: Int,
) : MapIcon() {

    override fun toImage(context: Context): Any? =
        AvalancheIconImage.builder()
            .top(top)
            .bottom(bottom)
            .build()

    /**
     * Top 3 and bottom 4 give avalanche_report:34.
     */
    override fun cacheKey(context: Context): String =
        "avalanche_report:$top$bottom"
}

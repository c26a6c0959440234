/*
 * Wraps a possibly null list of avalanche report snippets into AvalancheReportFeatures, passing
 * null on as is.
 */
package app.livedata

import app.map.features.AvalancheReportFeatures
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet

object AvalancheListMapper : (List<AvalancheReportSnippet>?) -> AvalancheReportFeatures {

    override fun invoke(list: List<AvalancheReportSnippet>?) = AvalancheReportFeatures(list)
}

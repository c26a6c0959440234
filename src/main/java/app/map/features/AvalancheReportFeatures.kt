/*
 * Builds map features for avalanche report snippets, grouped by report, on the first getFeatures
 * call and caches that map, so later calls reuse it and ignore their context. Each report's
 * overlays are rebuilt with ids from the report id and position: report "r1" with two overlays
 * gives "r1_0" and "r1_1".
 */
package app.map.features

import android.content.Context

import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures

import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.utils.CollectionUtils

import java.util.HashMap
import java.util.Objects

class AvalancheReportFeatures(reports: List<AvalancheReportSnippet>? = listOf()) {

    /**
     * Equality and hashing compare only this list, never the cached features.
     */
    private val reports: List<AvalancheReportSnippet> = CollectionUtils.safeCopy(reports)

    private var featuresByReport: MutableMap<AvalancheReportSnippet, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<AvalancheReportSnippet, List<MapFeature>> {
        if (featuresByReport == null) {
            val result = HashMap<AvalancheReportSnippet, List<MapFeature>>()
            for (report in reports) {
                // A report whose snippetOverlays call returns null gets no entry, while an empty
                // non-null result still maps the report to an empty list.
                report.let {
                    MapFeatures.snippetOverlays(context, it)
                }?.let {
                    // give every feature an id made of the report id and its index
                    val iterableFeatures = mutableListOf<MapFeature>()
                    for ((index, value) in it.withIndex()) {
                        val feature = value.toBuilder()
                            .setId("${report.id}_${index}")
                            .build()
                        iterableFeatures.add(feature)
                    }
                    result[report] = iterableFeatures
                }
            }
            featuresByReport = result
        }

        return featuresByReport ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as AvalancheReportFeatures
        return reports == that.reports
    }

    override fun hashCode(): Int {
        return Objects.hash(reports)
    }

}

/*
 * Turns detailed alerts into map features grouped by alert, putting default-category conditions
 * and regions on the closure layer and all others on the notice layer. The map is built on the
 * first getFeatures call and cached, so later calls return it whatever context they pass. Each
 * alert's features are given new ids from the alert id and their position. Equality and hashing
 * depend only on the copied alert list, not on the cache.
 */
package app.map.features

import android.content.Context

import app.extensions.isDefaultConditionCategory
import app.extensions.isDefaultRegionCategory
import app.geo.bounds.LayerType
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures

import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.utils.CollectionUtils

import java.util.HashMap
import java.util.Objects

class AlertFeatures(
    alerts: List<OoiDetailed>,
    private val detailedOnly: Boolean
) {

    private val alerts: List<OoiDetailed> = CollectionUtils.safeCopy(alerts)

    /**
     * Null until the first getFeatures call; from then on it holds the result returned by every
     * later call.
     */
    private var featuresByOoi: Map<OoiDetailed, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (featuresByOoi == null) {
            val result = HashMap<OoiDetailed, List<MapFeature>>()

            // alerts of a default category go to the closure layer, all others to the notice layer
            val (defaultClosures, noticesAndOthers) = alerts.partition {
                ((it as? Condition)?.isDefaultConditionCategory == true) ||
                        ((it as? Region)?.isDefaultRegionCategory == true)
            }

            for (alert in defaultClosures) {
                val features = buildFeatures(context, alert, LayerType.GEOJSON_CLOSURE)
                // Alerts that yield no features get no entry, so a lookup for them returns null.
                if (features.isNotEmpty()) {
                    result[alert] = features
                }
            }
            for (alert in noticesAndOthers) {
                val features = buildFeatures(context, alert, LayerType.GEOJSON_NOTICE)
                if (features.isNotEmpty()) {
                    result[alert] = features
                }
            }

            featuresByOoi = result
        }

        return featuresByOoi ?: HashMap()
    }

    private fun buildFeatures(context: Context, alert: OoiDetailed, detailedLayer: LayerType): List<MapFeature> {
        // orEmpty treats a null result from either overlay call as no features.
        val detailedFeatures = alert.let {
            MapFeatures.detailedOverlays(context, it, detailedLayer)
        }.orEmpty()

        val snippetFeatures = when {
            detailedOnly -> listOf()
            else -> MapFeatures.snippetOverlays(context, alert.asSnippet())
        }.orEmpty()

        // Detailed overlays for the chosen layer come first, then snippet overlays unless
        // detailedOnly is set; ids run over the joined list, so alert "A" with two detailed
        // features and one snippet feature gets "A_0", "A_1" and "A_2".
        val features = detailedFeatures + snippetFeatures

        if (features.isEmpty()) {
            return features
        }

        val iterableFeatures = mutableListOf<MapFeature>()
        for ((index, value) in features.withIndex()) {
            val feature = value.toBuilder()
                .setId("${alert.id}_${index}")
                .build()
            iterableFeatures.add(feature)
        }
        return iterableFeatures
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as AlertFeatures
        return alerts == that.alerts
    }

    override fun hashCode(): Int {
        return Objects.hash(alerts)
    }

    companion object Defaults

}

/*
 * Builds map features for detailed points of interest from audio-guide layer overlays plus nearby
 * snippet overlays, grouped by item, on the first getFeatures call and caches them. Every item
 * gets an entry, even one with no features, and the class has no equals or hashCode of its own.
 */
package app.map.features

import android.content.Context

import app.geo.bounds.LayerType
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

import java.util.HashMap

class DradeZoFeatures(oois: List<OoiDetailed>? = listOf()) {

    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)

    private var featuresByOoi: Map<OoiDetailed, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (featuresByOoi == null) {
            val result = HashMap<OoiDetailed, List<MapFeature>>()
            for (detailed in oois) {

                val detailedFeatures: List<MapFeature> = detailed.let {
                    MapFeatures.detailedOverlays(context, it, LayerType.GEOJSON_AUDIO_GUIDES)
                }

                val snippetFeatures: List<MapFeature> = detailed.let {
                    MapFeatures.snippetOverlaysNearby(context, it.asSnippet(), true)
                }

                // Detailed features come first, so they take the lowest indexes and the snippet
                // features follow.
                val features = detailedFeatures + snippetFeatures

                val iterableFeatures = mutableListOf<MapFeature>()
                for ((index, value) in features.withIndex()) {
                    // A feature without states gets an index-based id such as "p1_2"; a feature
                    // with states is named from its first state's cache key, so its id does not
                    // depend on its position in the list.
                    if (value.states.isNullOrEmpty()) {
                        val feature = value.toBuilder()
                            .setId("${detailed.id}_${index}")
                            .build()
                        iterableFeatures.add(feature)
                    } else {
                        val feature = value.toBuilder()
                            .setId("${detailed.id}_${value.states.first().cacheKey(context)}")
                            .build()
                        iterableFeatures.add(feature)
                    }
                }

                result[detailed] = iterableFeatures
            }
            featuresByOoi = result
        }

        return featuresByOoi ?: HashMap()
    }

    companion object Defaults

}

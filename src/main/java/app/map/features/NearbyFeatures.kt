/*
 * Builds a map from each nearby OOI to its list of map features on the first call to getFeatures,
 * then returns that cached map on later calls. The first 24 OOIs in the list get snippet overlays
 * and the rest get detailed nearby overlays. Each feature is rebuilt with an id made from its
 * OOI's id and its position in that OOI's list.
 */
package app.map.features

import android.content.Context

import app.geo.bounds.MapFeature
import app.geo.bounds.LayerType
import app.geo.bounds.MapFeatures

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

class NearbyFeatures(
    nearbyOois: List<OoiDetailed> = listOf()
) {
    /**
     * Stays null until the first getFeatures call; after that, the context passed to later calls
     * is not used.
     */
    private var featuresByOoi: Map<OoiDetailed, List<MapFeature>>? = null
    val nearbyOois: List<OoiDetailed> = CollectionUtils.safeCopy(nearbyOois)

    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (featuresByOoi == null) {
            // An OOI whose overlay call returns null gets no key, so the map can hold fewer
            // entries than nearbyOois.
            featuresByOoi = HashMap<OoiDetailed, List<MapFeature>>().let { result ->
                nearbyOois.forEachIndexed { idx, ooi ->
                    // the first 24 entries use the snippet-based features
                    val mapFeatures = if (idx < 24) {
                        MapFeatures.snippetOverlays(
                            context,
                            ooi as OoiSnippet,
                            null,
                            false,
                            true
                        )
                    } else {
                        MapFeatures.detailedOverlays(
                            context,
                            ooi,
                            LayerType.GEOJSON_NEARBY
                        )
                    }

                    if (mapFeatures != null) {
                        val mapFeaturesNew = mutableListOf<MapFeature>()
                        // The inner idx counts features within one OOI, e.g. OOI id "42" with
                        // three features gives ids "42_0", "42_1" and "42_2".
                        mapFeatures.forEachIndexed { idx, mapFeature ->
                            mapFeaturesNew.add(
                                mapFeature.toBuilder()
                                    .setId("${ooi.id}_$idx")
                                    .build()
                            )
                        }
                        result[ooi] = mapFeaturesNew
                    }
                }
                result
            }
        }
        return featuresByOoi ?: HashMap()
    }
}

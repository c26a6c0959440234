/*
 * Holds a copy of recommended detailed oois and builds their map overlay features on first
 * request, then caches them. Each ooi's features get new ids made from the ooi id and the feature
 * index, and are stored under that ooi.
 */
package app.map.features

import android.content.Context
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import java.util.ArrayList
import java.util.HashMap

/**
 * Class to store recommended oois and their map features
 */
class RecommendedOois(recommendedOois: List<OoiDetailed>? = emptyList()) {
    enum class RecommendedType(val rawValue: String) {
        WAYPOINTS("relatedPois"),
        REST_STOPS("reststopPois"),
        TIPS("recommends"),
        RECOMMENDATIONS("classifiedPois");
    }

    private val recommendedOois: List<OoiDetailed>

    private var cachedFeatures: Map<OoiDetailed, List<MapFeature>>? = null

    init {
        this.recommendedOois = CollectionUtils.safeCopy(recommendedOois)
    }

    /**
     * The cache is built on the first call with that call's context; later calls return it
     * whatever context they pass.
     */
    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (cachedFeatures == null) {
            val ooiFeatures = HashMap<OoiDetailed, List<MapFeature>>()

            recommendedOois.forEachIndexed { index, item ->
                // Only the first 24 oois get snippet overlays, the others get point overlays
                val features = if (index < 24) MapFeatures.buildSnippetOverlays(context, item as OoiSnippet, null, false, true) else MapFeatures.pointOverlays(context, item, true)

                // Oois whose overlay builder returns null get no entry.
                features?.let {
                    val buildOverlays = ArrayList<MapFeature>()
                    // This index is the feature's position within one ooi's list and shadows the
                    // outer index, e.g. ooi "p1" with two features gives "p1_0" and "p1_1".
                    it.forEachIndexed { index, mapFeature ->
                        buildOverlays.add(mapFeature.toBuilder().setId("${item.id}_${index}").build())
                    }
                    ooiFeatures[item] = buildOverlays
                }
            }
            cachedFeatures = ooiFeatures
        }

        return cachedFeatures ?: HashMap()
    }
}

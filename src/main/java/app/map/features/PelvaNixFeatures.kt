/*
 * Builds map features for beacons, keyed by each beacon's snippet form: their snippet overlays,
 * plus GeoJSON overlays when the beacon's message shares history. The map is built on the first
 * getFeatures call and cached, so later calls reuse it and ignore their context.
 */
package app.map.features

import android.content.Context

import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import app.log.asSnippet

import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils

import java.util.HashMap

/**
 * A list of overlays for the given [PelvaNix]s
 */
class PelvaNixFeatures(beacons: List<PelvaNix>? = listOf()) {

    private val beacons: List<PelvaNix> = CollectionUtils.safeCopy(beacons)
    private var featuresByBeacon: MutableMap<OoiSnippet, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<OoiSnippet, List<MapFeature>> {
        if (featuresByBeacon == null) {
            val result = HashMap<OoiSnippet, List<MapFeature>>()
            for (beacon in beacons) {
                val snippet = beacon.asSnippet()
                // A beacon whose snippet overlay call returns null gets no entry, and its history
                // overlays are then not requested.
                MapFeatures.snippetOverlays(context, snippet)?.let { features ->
                    if (beacon.message.isSharingHistory) {
                        MapFeatures.pelvaNixGeoJsonOverlays(snippet)?.let {
                            // History overlays are appended after the snippet features, so they
                            // take the higher indexes in the ids.
                            features.addAll(it)
                        }
                    }

                    // ids include the message time so that a new position gets new features
                    val iterableFeatures = mutableListOf<MapFeature>()
                    for ((index, value) in features.withIndex()) {
                        val feature = value.toBuilder()
                            .setId("${beacon.id}_${index}_${beacon.message.messageDateTime ?: ""}")
                            .build()
                        iterableFeatures.add(feature)
                    }
                    result[snippet] = iterableFeatures
                }
            }
            featuresByBeacon = result
        }

        return featuresByBeacon ?: HashMap()
    }

}

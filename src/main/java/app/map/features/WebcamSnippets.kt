/*
 * Holds a copy of webcam snippets and builds their map overlay features once, giving each feature
 * an id made from the snippet id and the feature index. Equality and hashing depend only on the
 * webcam list, not on the cache.
 */
package app.map.features

import android.content.Context
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.utils.CollectionUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

/**
 * Class to store webcam data
 */
class WebcamSnippets(webcams: List<WebcamSnippet> = emptyList()) {
    private val webcams: List<WebcamSnippet>

    private var cachedFeatures: Map<WebcamSnippet, List<MapFeature>>? = null

    init {
        this.webcams = CollectionUtils.safeCopy(webcams)
    }

    /**
     * The first call's context builds the cache, and later calls return it unchanged. Snippets
     * whose overlays are null are left out.
     */
    fun getFeatures(context: Context): Map<WebcamSnippet, List<MapFeature>> {
        if (cachedFeatures == null) {
            val webcamFeatures = HashMap<WebcamSnippet, List<MapFeature>>()

            webcams.forEach { snippet ->
                val features = MapFeatures.snippetOverlays(context, snippet)

                features?.let {
                    val buildOverlays = ArrayList<MapFeature>()
                    // Ids are the snippet id plus the feature position, e.g. "w7_0", "w7_1".
                    it.forEachIndexed { index, mapFeature ->
                        buildOverlays.add(mapFeature.toBuilder().setId("${snippet.id}_${index}").build())
                    }
                    webcamFeatures[snippet] = buildOverlays
                }
            }
            cachedFeatures = webcamFeatures
        }

        return cachedFeatures ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WebcamSnippets
        return webcams == other.webcams
    }

    override fun hashCode(): Int {
        return Objects.hash(webcams)
    }
}

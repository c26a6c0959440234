/*
 * Keeps an R-tree of rectangles keyed by POI ID, so a location can be matched to the POIs whose
 * notification area contains it. indexSnippets adds one rectangle per snippet, its point padded by
 * notificationDistance, and findPoiIds searches the tree with a point. releaseIndex drops the tree
 * and tells the listener; indexSnippets recreates it on its next call and reports onIndexReady.
 */
package app.challenges2

import android.content.Context
import app.extensions.notificationDistance
import app.util.PlayerHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.github.davidmoten.rtree2.RTree
import com.github.davidmoten.rtree2.geometry.Geometries
import com.github.davidmoten.rtree2.geometry.Rectangle

class PoiSpatialIndex private constructor(
    private val context: Context
) {

    companion object PoiIndexHolder : PlayerHolder<PoiSpatialIndex, Context>(::PoiSpatialIndex)

    private var listener: PoiIndexListener? = null

    /**
     * Null after releaseIndex until indexSnippets recreates it; findPoiIds returns an empty list
     * meanwhile.
     */
    private var index: RTree<String, Rectangle>? = null

    init {
        // No listener is set yet, so creating the first tree notifies nobody.
        createIndex()
    }

    fun indexSnippets(snippets: List<OoiSnippet>) {
        if (index == null) {
            createIndex()
        }
        snippets.forEach { snippet ->
            val padding = snippet.notificationDistance.toDouble()
            val bounds = BoundingBox.builder()
                .points(listOf(snippet.point))
                .padding(padding)
                .build()
            // rtree2 trees are immutable, so each add returns a new tree that must be stored back.
            index = index?.add(
                snippet.id,
                Geometries.rectangle(
                    bounds.southWest.longitude,
                    bounds.southWest.latitude,
                    bounds.northEast.longitude,
                    bounds.northEast.latitude
                )
            )
        }
    }

    fun findPoiIds(apiLocation: ApiLocation): List<String> {
        // Longitude is x and latitude is y, both here and in the indexed rectangles; the order
        // must match.
        val point = Geometries.point(apiLocation.longitude, apiLocation.latitude)
        return index?.search(point)
            ?.mapNotNull { it.value() } ?: emptyList()
    }

    private fun createIndex() {
        if (index == null) {
            index = RTree.create()
            listener?.onIndexReady()
        }
    }

    fun releaseIndex() {
        index = null
        listener?.onIndexReleased()
    }

    // Notifies the listener right away when the index already exists.
    fun registerListener(listener: PoiIndexListener) {
        this.listener = listener
        if (index != null) {
            listener.onIndexReady()
        }
    }

    interface PoiIndexListener {
        fun onIndexReady()
        fun onIndexReleased()
    }
}

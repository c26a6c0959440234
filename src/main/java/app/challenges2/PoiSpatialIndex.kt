package app.challenges2

import android.content.Context
import app.extensions.notificationDistance
import app.util.PlayerHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import e5.m_2
import f5.a_2
import f5.g_2

class PoiSpatialIndex private constructor(
    private val context: Context
) {

    companion object PoiIndexHolder : PlayerHolder<PoiSpatialIndex, Context>(::PoiSpatialIndex)

    private var listener: PoiIndexListener? = null

    private var index: m_2<String, g_2>? = null

    init {
        createIndex()
    }

    /**
     * Recreates the index after releaseIndex, which also calls onIndexReady on the listener.
     */
    fun indexSnippets(snippets: List<OoiSnippet>) {
        if (index == null) {
            createIndex()
        }
        snippets.forEach { snippet ->
            val padding = notificationDistance(snippet)
            // Each POI is stored as its point padded by its notification distance, passed as west,
            // south, east, north.
            val bounds = BoundingBox.builder()
                .points(listOf(snippet.point))
                .padding(padding)
                .build()
            index = index?.b(
                snippet.id,
                a_2.h(
                    bounds.southWest.longitude,
                    bounds.southWest.latitude,
                    bounds.northEast.longitude,
                    bounds.northEast.latitude
                )
            )
        }
    }

    fun findPoiIds(apiLocation: ApiLocation): List<String> {
        val point = a_2.d(apiLocation.longitude, apiLocation.latitude)
        // Returns an empty list while no index exists; null values are dropped.
        return index?.e(point)
            ?.mapNotNull { it.value() } ?: emptyList()
    }

    private fun createIndex() {
        if (index == null) {
            index = m_2.c()
            // The listener is still null when this runs from init, so registerListener reports an
            // index that already exists.
            listener?.onIndexReady()
        }
    }

    fun releaseIndex() {
        index = null
        // Notifies even when the index was already null.
        listener?.onIndexReleased()
    }

    // Notifies the listener right away when the index already exists.
    fun registerListener(listener: PoiIndexListener) {
        // Only one listener is kept; registering replaces the previous one.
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

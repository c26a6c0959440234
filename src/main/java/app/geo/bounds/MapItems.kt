package app.geo.bounds

import android.content.Context
import app.basemap.OfflineMapConfig2
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.map.MapBoxFragment

/**
 * The content shown on the map, by group (the screen's own snippets, detailed contents and
 * segments, and the overlays: alerts, webcams, images, ...). Editors change groups and apply;
 * [update] builds the [FeatureLayers] of the applied groups (off the main thread), and
 * [update] with a map draws them into its sources. Taps resolve against what was built.
 */
class MapItems {

    enum class LoadType { LOAD, UPDATE }

    private enum class Group { PRIMARY, DETAILED, SEGMENTS, LIST, FALLBACK, OOI, WEBCAMS, IMAGES, AVALANCHE, OTHER, DETAILED_ONE, DETAILED_TWO, DETAILED_THREE, EXTRA }

    private val groups = Group.values().associateWith { LinkedHashMap<Any, List<MapFeature>?>() }
    private var pending = false

    @Volatile
    var layers: FeatureLayers? = null
        private set

    /** Changes to the groups, applied together. */
    inner class Editor internal constructor() {
        private val changes = LinkedHashMap<Group, LinkedHashMap<Any, List<MapFeature>?>>()

        private fun group(group: Group) = changes.getOrPut(group) { synchronized(groups) { LinkedHashMap(groups.getValue(group)) } }
        private fun put(group: Group, key: Any, features: List<MapFeature>?) = apply { group(group)[key] = features }
        private fun clear(group: Group) = apply { group(group).clear() }

        /** Clears the screen's own groups (snippets, detailed contents, segments, list). */
        fun clear() = apply { listOf(Group.PRIMARY, Group.DETAILED, Group.SEGMENTS, Group.LIST).forEach { clear(it) } }

        fun withSnippet(snippet: OoiSnippet, features: List<MapFeature>? = null) = put(Group.PRIMARY, snippet, features)
        fun withDetailed(detailed: OoiDetailed, features: List<MapFeature>? = null) = put(Group.DETAILED, detailed, features)
        fun withSegment(segment: Segment, features: List<MapFeature>? = null) = put(Group.SEGMENTS, segment, features)
        fun withListSnippet(snippet: OoiSnippet, features: List<MapFeature>? = null) = put(Group.LIST, snippet, features)

        fun addAlert(detailed: OoiDetailed, features: List<MapFeature>?) = put(Group.DETAILED_ONE, detailed, features)
        fun clearAlerts() = clear(Group.DETAILED_ONE)
        fun addDradeZo(detailed: OoiDetailed, features: List<MapFeature>?) = put(Group.DETAILED_TWO, detailed, features)
        fun clearAudioGuides() = clear(Group.DETAILED_TWO)
        fun addNearby(detailed: OoiDetailed, features: List<MapFeature>?) = put(Group.DETAILED_THREE, detailed, features)
        fun clearNearby() = clear(Group.DETAILED_THREE)
        fun addRecommended(snippet: OoiSnippet, features: List<MapFeature>?) = put(Group.EXTRA, snippet, features)
        fun clearRecommended() = clear(Group.EXTRA)
        fun addPelvaNix(snippet: OoiSnippet, features: List<MapFeature>?) = put(Group.FALLBACK, snippet, features)
        fun clearBuddyBeacons() = clear(Group.FALLBACK)
        fun addAvalancheReport(snippet: AvalancheReportSnippet, features: List<MapFeature>?) = put(Group.AVALANCHE, snippet, features)
        fun clearAvalancheReports() = clear(Group.AVALANCHE)
        fun addImage(snippet: ImageSnippet, features: List<MapFeature>?) = put(Group.IMAGES, snippet, features)
        fun clearImages() = clear(Group.IMAGES)
        fun addWebcam(snippet: WebcamSnippet, features: List<MapFeature>?) = put(Group.WEBCAMS, snippet, features)
        fun clearWebcams() = clear(Group.WEBCAMS)
        fun addInteractiveElement(snippet: OoiSnippet, features: List<MapFeature>?) = put(Group.OOI, snippet, features)
        fun clearInteractiveElements() = clear(Group.OOI)
        fun addOfflineMap(snippet: OoiSnippet, features: List<MapFeature>?) = put(Group.OTHER, snippet, features)
        fun clearOfflineMaps() = clear(Group.OTHER)

        /** Stores the changes; the next [update] builds and draws them. The reason is for the log. */
        fun apply(context: Context?, reason: String) {
            synchronized(groups) {
                changes.forEach { (group, content) -> groups.getValue(group).apply { clear(); putAll(content) } }
                pending = true
            }
        }
    }

    fun edit(): Editor = Editor()

    /** The content with the given snippet highlighted. */
    fun createHighlightLayer(snippet: OoiSnippet): Editor = edit().withSnippet(snippet)

    fun createSnippetLayer(snippet: OoiSnippet): Editor = edit().withSnippet(snippet)

    fun createWaypointLayer(snippet: OoiSnippet, features: List<MapFeature>?): Editor = edit().withSnippet(snippet, features)

    /** Only the given content, drawn in full. */
    fun forOoi(detailed: OoiDetailed): Editor = edit().clear().withDetailed(detailed)

    fun hasPendingChanges(): Boolean = pending

    /** Builds the feature layers of the applied groups. */
    fun update(context: Context) {
        @Suppress("UNCHECKED_CAST")
        val built = synchronized(groups) {
            pending = false
            fun <K> g(group: Group) = LinkedHashMap(groups.getValue(group)) as Map<K, List<MapFeature>>
            FeatureLayers(context, -1, g(Group.PRIMARY), g(Group.DETAILED), g(Group.SEGMENTS), g(Group.LIST), g(Group.FALLBACK),
                g(Group.OOI), g(Group.WEBCAMS), g(Group.IMAGES), g(Group.AVALANCHE), g(Group.OTHER), g(Group.DETAILED_ONE),
                g(Group.DETAILED_TWO), g(Group.DETAILED_THREE), g(Group.EXTRA), layers)
        }
        layers = built
    }

    /** Draws the built content into the map's style; builds it first if nothing is built yet. */
    fun update(fragment: MapBoxFragment, baseMap: OfflineMapConfig2?, map: MapboxMap, loadType: LoadType) {
        val context = fragment.context ?: return
        if (layers == null || pending) update(context)
        val style = map.style ?: return
        layers?.draw(context, style, loadType == LoadType.LOAD)
    }

    fun getSnippet(id: String?): OoiSnippet? = if (id == null) null else layers?.findSnippetById(id)

    /** What the tap at the point hits; null before anything was built. */
    fun resolveTap(map: MapboxMap, point: LatLng, longClick: Boolean, onlyDraggable: Boolean): TapResolver? {
        val current = layers ?: return null
        return current.queryTap(listOf(current.toSelection()), map, point, longClick, onlyDraggable)
    }
}

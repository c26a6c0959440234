/*
 * Holds the offline-map snippets chosen for a selected base map config and answers questions about
 * them: which have a local copy, which map an ooi resolves to, which overlap given bounds and a
 * tile template, and which royalties apply to a tile url. A snippet counts as local only when it
 * is an OtherSnippet with OfflineMapSnippetData and a non-null localOfflineMapId. Ooi ids are
 * first turned into map ids through offlineIdCollection and then matched against snippet ids.
 * Overlay features are built once and cached.
 */
package app.map.features

import app.basemap.OfflineMapConfig2
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty
import java.util.HashMap
import java.util.Objects

/**
 * Class to store the offline map information of the selected ooi snippets.
 */
class MapSelection(
        private val selectedMap: OfflineMapConfig2,
        val offlineMapSnippets: List<OoiSnippet>,
        private val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
) {

    companion object

    /**
     * Class to store the name, style and bounding box of selected offline map snippets.
     */
    class MapSelectionItem(
            val baseMapName: String,
            val style: BaseMapStyle.Name?,
            val bbox: BoundingBox
    )

    /**
     * Null until features is first read; after that it is never reset for this instance.
     */
    private var cachedFeatures: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Snippets for which offlineMapOverlays returns null get no entry. Feature ids join snippet
     * id, active map name and index, e.g. snippet "a" under map "Topo" gives "a_Topo_0",
     * "a_Topo_1"; with no active base map the middle part reads "null".
     */
    val features: Map<OoiSnippet, List<MapFeature>>
        get() {
            if (cachedFeatures == null) {
                val activeMapName = selectedMap.baseMap?.name
                val snippetFeatures = HashMap<OoiSnippet, List<MapFeature>>()

                offlineMapSnippets.filter { hasLocalOfflineMap(it) }.forEach {
                    val offlineMapName = ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.name
                    // Select color based on whether the map name of the overlay is the same as the selected map name
                    val isHighlighted = offlineMapName != activeMapName

                    val outlineColor = if (isHighlighted) "#707070" else "#DC2017"
                    val fillColor = if (isHighlighted) 0.25f else 0.6f

                    MapFeatures.offlineMapOverlays(it, outlineColor, fillColor)?.let { overlays ->
                        val buildOverlays = ArrayList<MapFeature>()
                        overlays.forEachIndexed { index, mapFeature ->
                            buildOverlays.add(mapFeature.toBuilder().setId("${it.id}_${activeMapName}_${index}").build())
                        }
                        snippetFeatures[it] = buildOverlays
                    }
                }
                cachedFeatures = snippetFeatures
            }

            return cachedFeatures ?: HashMap()
        }

    val offlineSnippets: List<OoiSnippet>
        get() = offlineMapSnippets.filter { hasLocalOfflineMap(it) }

    /**
     * False for a snippet that is not an OtherSnippet, whose data is not OfflineMapSnippetData, or
     * whose localOfflineMapId is null.
     */
    fun hasLocalOfflineMap(snippet: OoiSnippet): Boolean {
        return ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId != null
    }

    fun count(offlineOnly: Boolean = true): Int {
        return (if (offlineOnly) offlineSnippets else offlineMapSnippets).size
    }

    /**
     * False when the collection has no map id for the ooi, or when that id matches no locally
     * stored snippet.
     */
    fun hasOfflineMap(ooiId: String): Boolean {
        val mapId = offlineIdCollection.getMapId(ooiId) ?: return false
        return isOfflineById(mapId)
    }

    /** The ooi's map is listed but not yet stored locally. */
    fun isOfflinePending(ooiId: String): Boolean =
        offlineIdCollection.getMapId(ooiId)?.let { id -> offlineMapSnippets.any { it.id == id } && !isOfflineById(id) } ?: false

    /**
     * Null if the ooi has no map id, if no snippet has that id, or if that snippet has no local
     * id.
     */
    fun getLocalOfflineMapId(ooiId: String): String? {
        val mapId = offlineIdCollection.getMapId(ooiId) ?: return null
        val snippet = offlineMapSnippets.firstOrNull { it.id == mapId } ?: return null
        return ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId
    }

    /**
     * Drops snippets that are not OtherSnippet, have a null bbox or have no map config name; style
     * may still be null.
     */
    fun offlineMaps(offlineOnly: Boolean = true): List<MapSelectionItem> =
            (if (offlineOnly) offlineSnippets else offlineMapSnippets).mapNotNull { snippet ->
                if (offlineOnly && !hasLocalOfflineMap(snippet)) return@mapNotNull null

                val bbox = (snippet as? OtherSnippet)?.bbox ?: return@mapNotNull null
                val data = snippet.data as? OfflineMapSnippetData

                val baseMapName = data?.offlineMap?.mapConfig?.name ?: return@mapNotNull null

                MapSelectionItem(baseMapName, data.offlineMap?.mapConfig?.style, bbox)
            }

    /**
     * Only the first snippet with a matching id is checked.
     */
    fun isOfflineById(id: String): Boolean {
        val snippet = offlineMapSnippets.firstOrNull { it.id == id }
        return if (snippet != null) {
            hasLocalOfflineMap(snippet)
        } else {
            false
        }
    }

    /**
     * Find offline map snippets with a bounding box intersecting the given bounds
     * and a local source expression matching the given template url.
     *
     * @param templateUrl the template url to match
     * @param boundingBox the bounds to intersect with
     * @return List of snippets with an offline map
     */
    fun filterByTemplateAndBounds(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
        val boundingBoxList = ArrayList<OoiSnippet>()
        for (snippet in offlineMapSnippets) {
            val data = ((snippet as? OtherSnippet)?.data) as? OfflineMapSnippetData

            // Null data, from a different snippet or data class, also lands here because null
            // differs from OFFLINE_MAP.
            if (data?.type != OtherSnippetData.Type.OFFLINE_MAP) {
                // do nothing
            } else {
                // At least one of the map's bounding boxes must intersect the given bounds; a null
                // list counts as no match.
                if (data?.offlineMap?.boundingBoxes?.any { it.intersects(boundingBox) } != true) {
                    // do nothing
                } else {
                    // Each pattern is compiled case-insensitively and only has to occur somewhere
                    // in templateUrl; the snippet is added only when any() is true. An invalid
                    // pattern throws PatternSyntaxException.
                    data?.localOfflineMapSourcesRegularExpressions?.any { regex ->
                        Regex(regex, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)
                    } == true && boundingBoxList.add(snippet)
                }
            }
        }
        return boundingBoxList
    }

    fun getRoyaltiesForTemplate(templateUrl: String): List<MapRoyalty> {
        // The first key pattern found in templateUrl wins, in the map's iteration order.
        selectedMap.royaltiesByTileUrl.forEach {
            if (Regex(it.key, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)) {
                return it.value
            }
        }

        return emptyList()
    }

    /**
     * Only offlineMapSnippets is compared, so selections with different selectedMap or
     * offlineIdCollection still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MapSelection
        return offlineMapSnippets == other.offlineMapSnippets
    }

    override fun hashCode(): Int {
        return Objects.hash(offlineMapSnippets)
    }
}

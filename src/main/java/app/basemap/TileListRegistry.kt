/*
 * Keeps named tile lists, each of which answers whether a map tile is covered by a JSON index
 * fetched from its URL. A lookup on an unregistered name, or on a list whose index has not loaded,
 * answers YES. The first such lookup starts one cached fetch, and requestPending blocks further
 * fetches until two seconds after it completes. Once the index is loaded, a tile is matched by
 * zoom, row and inclusive x ranges. A miss falls back to the list's bounding box, which chooses
 * EMPTY or NO.
 */
package app.basemap

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.map.MapTile
import okhttp3.HttpUrl
import app.logging.Logger2
import com.zendelix.sdk.api.ObjectMappers
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

object TileListRegistry {
    /**
     * Keyed by list name. Adding a name again replaces its TileList and drops any loaded index, so
     * the index is fetched anew.
     */
    private val tileLists = mutableMapOf<String, TileList>()

    init {
        Logger2.debug(this.javaClass.name, "TileList initialized")
    }

    enum class TileListResult {
        YES,
        NO,
        EMPTY
    }

    @JvmStatic
    fun addTileList(url: HttpUrl, name: String, box: BoundingBox?) {
        Logger2.debug(this.javaClass.name, "Added tileList for $name: $url")
        tileLists[name] = TileList(url, name, box)
    }

    @JvmStatic
    fun getTileStatus(oa: OAX, tile: MapTile, tileListName: String): TileListResult {
        return tileLists[tileListName]?.getTileStatus(oa, tile) ?: TileListResult.YES
    }

    /**
     * Maps a zoom level, as decimal text, to rows keyed by y as decimal text; each row holds
     * [first, last] x ranges. minZoom and maxZoom bound the numeric zoom keys.
     */
    class TileIndex(
        val tileIndex: Map<String, Map<String, Array<Array<Int>>>>,
        val minZoom: Int,
        val maxZoom: Int,
    )

    class TileList(
        private val url: HttpUrl,
        private val name: String,
        private val boundingBox: BoundingBox?,
    ) {
        private var tileIndex: TileIndex? = null
        private var requestPending = false

        /**
         * Only the tile's south-west and north-east corners are tested against the box. No box, or
         * either corner inside it, gives EMPTY; otherwise the result is NO.
         */
        private fun outsideBoxStatus(tile: MapTile, box: BoundingBox?): TileListResult {
            return when {
                box == null ->
                    TileListResult.EMPTY
                tile.boundingBox.let {
                    box.contains(it.southWest) || box.contains(it.northEast)
                } ->
                    TileListResult.EMPTY

                else ->
                    TileListResult.NO
            }
        }

        fun getTileStatus(oa: OAX, tile: MapTile): TileListResult {
            val tileIndex: TileIndex = this.tileIndex
                ?: return TileListResult.YES.also {
                    if (!requestPending) {
                        requestPending = true
                        fetchTileIndex(oa, url, name)
                    }
                }

            // An index with no zoom entries, or a tile below minZoom, gives NO without consulting
            // the bounding box.
            if (tileIndex.tileIndex.isEmpty() || tile.zoom < tileIndex.minZoom) {
                return TileListResult.NO
            }

            // Tiles deeper than maxZoom are answered by their ancestor at maxZoom. With maxZoom
            // 14, a zoom-16 tile climbs two parents and uses that ancestor's x and y.
            var parent = tile
            while (parent.zoom > tileIndex.maxZoom) {
                parent = parent.parent
            }

            // Range entries that are not exactly two numbers are skipped. Example: a row holding
            // [[3,5]] answers YES for x from 3 to 5. An x of 6, a missing row or a missing zoom
            // goes to outsideBoxStatus, which tests the original tile rather than the ancestor.
            tileIndex
                .tileIndex[parent.zoom.toString()]
                ?.let { zoomMap ->
                    return zoomMap[parent.y.toString()]
                        ?.let { xRow ->
                            TileListResult.YES
                                .takeIf { xRow.any { it.size == 2 && parent.x >= it.first() && parent.x <= it.last() } }
                                ?: outsideBoxStatus(tile, boundingBox)
                        }
                        ?: outsideBoxStatus(tile, boundingBox)
                }

            return outsideBoxStatus(tile, boundingBox)
        }

        /**
         * Responses may be served up to 14 days stale, with stale data used before failing and
         * refreshes done in the background. A null result, from a failed fetch or a body that is
         * not a JSON object, keeps the previous index. requestPending is cleared on the main
         * looper two seconds after completion, so a later lookup may fetch again.
         */
        private fun fetchTileIndex(oa: OAX, url: HttpUrl, name: String) {
            oa
                .util()
                .inputStream(
                    Request.Builder().url(url).build(),
                    CachingOptions.Companion.builder()
                        .maxStale(TimeUnit.DAYS.toSeconds(14).toInt())
                        .allowStaleDataBeforeFailing(true)
                        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                        .tag("TileList:${name}")
                        .build()
                )
                .chainOptional { node ->
                    oa
                        .util()
                        .block { node?.use { ObjectMappers.getSharedMapper().readTree(it) as? ObjectNode }?.let { parseTileIndex(it) } }
                }
                .async { loaded ->
                    tileIndex = loaded ?: tileIndex
                    // allow a new request only after a short delay
                    Handler(Looper.getMainLooper()).postDelayed({ requestPending = false }, 2000)
                }
        }

        /**
         * Only the "all" object is read. Zoom bounds come from keys that parse as integers,
         * starting from minZoom 20 and maxZoom 0: keys "10" and "14" give 10 and 14, while keys
         * all above 20 leave minZoom at 20. Non-numeric keys are stored but never match a lookup.
         * A missing or empty "all" yields an empty map, which getTileStatus answers with NO.
         */
        private fun parseTileIndex(node: ObjectNode): TileIndex {
            var maxZoom = 0
            var minZoom = 20
            val map = mutableMapOf<String, Map<String, Array<Array<Int>>>>()

            node.path("all").let { all ->
                if (!all.isMissingNode) {
                    all.fields().forEach { entry ->
                        val key = entry.key
                        val value = entry.value

                        minZoom = min(minZoom, key.toIntOrNull() ?: minZoom)
                        maxZoom = max(maxZoom, key.toIntOrNull() ?: maxZoom)

                        mutableMapOf<String, Array<Array<Int>>>().let { zoomMap ->
                            if (value.isObject) {
                                value.fields().forEach { rowEntry ->
                                    mutableListOf<Array<Int>>().let { list ->
                                        if (rowEntry.value.isArray) {
                                            rowEntry.value.forEach { arr ->
                                                mutableListOf<Int>().let { pair ->
                                                    if (arr.isArray) {
                                                        arr.forEach { digit ->
                                                            pair.add(digit.asInt())
                                                        }
                                                    }
                                                    // A non-array entry becomes an empty array, and a
                                                    // non-numeric element reads as 0 through asInt.
                                                    // Lookups then skip any entry whose size is not 2.
                                                    list.add(pair.toTypedArray())
                                                }
                                            }
                                        }

                                        zoomMap[rowEntry.key] = list.toTypedArray()
                                    }
                                }
                            }

                            map[entry.key] = zoomMap
                        }
                    }
                }

                return TileIndex(map, minZoom, maxZoom)
            }
        }
    }
}

/*
 * Decides which map style layers to show for a base map overlay, and how to filter and colour
 * them, using a list of DMS ids. The constructor files each snippet id under the halo layers of
 * its OOI type, but only for types the overlay supports; only WINTER_ALPINE also gets filter
 * options. applyLayerStyles reads idsByLayer and symbolsByLayer to set each layer's visibility,
 * filter and symbol text. It also calls queryDmsIds to colour the line features that match a
 * selected DMS id. Nothing changes until the style is fully loaded. The companion tables map each
 * OOI type to its style layer ids.
 */
package app.map.features

import android.graphics.Color
import android.graphics.RectF

import app.geo.bounds.MapFeature

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OoiType.CROSS_COUNTRY_SKI_RUN
import com.zendelix.sdk.objects.ooi.snippet.OoiType.MOUNTAIN_LIFT
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SKI_RUN
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SLEDGING_TRACK
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SNOW_SHOEING_TRACK
import com.zendelix.sdk.objects.ooi.snippet.OoiType.WINTER_HIKING_TRACK
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

import de.geomobile.tourinfo.R

import kotlin.Pair

class OverlayFilter(
    overlay: BaseMapOverlay? = null,
    idList: Pair<IdListAnswer, List<OoiSnippet>>? = null
) {
    /**
     * Maps a halo layer id to the snippet ids collected in init; applyLayerStyles hides any halo
     * layer that has no entry here.
     */
    val idsByLayer = mutableMapOf<String, List<String>>()
    /**
     * Maps a halo layer id to a map from snippet id to mapSymbol text, which feeds the text of
     * symbol layers.
     */
    val symbolsByLayer = mutableMapOf<String, Map<String, String>>()
    /**
     * Keeps the entries of idList.second whose id was collected into idsByLayer, in their original
     * order.
     */
    val snippets: List<OoiSnippet>
    private var cachedSnippetLayers: Map<OoiSnippet, List<MapFeature>>? = null
    /**
     * The first option enables every halo and icon layer, because layerIds() with no types returns
     * all of them. Each other option pairs MOUNTAIN_LIFT with one type, and defaultSelection 0
     * selects the first option. No option includes SNOW_SHOEING_TRACK, so choosing any but the
     * first hides its layers.
     */
    val filterOptions: FilterOptions? =
        if (overlay?.overlayName == BaseMapOverlay.Name.WINTER_ALPINE) {
            FilterOptions(
                icon = R.drawable.ic_snowflake_24dp,
                defaultSelection = 0,
                options = listOf(
                    FilterOption(
                        icon = R.drawable.ic_snowflake_24dp,
                        contentDescription = null,
                        color = Color.parseColor("#39bcdb"), // cool aqua
                        enabledLayers = layerIds()
                    ),
                    FilterOption(
                        icon = R.drawable.ic_ski_trail_cross_country,
                        contentDescription = null,
                        color = Color.parseColor("#347cb3"),
                        enabledLayers = layerIds(MOUNTAIN_LIFT, CROSS_COUNTRY_SKI_RUN)
                    ),
                    FilterOption(
                        icon = R.drawable.ic_ski_alpine,
                        contentDescription = null,
                        color = Color.parseColor("#3451b3"),
                        enabledLayers = layerIds(MOUNTAIN_LIFT, SKI_RUN)
                    ),
                    FilterOption(
                        icon = R.drawable.ic_sledging,
                        contentDescription = null,
                        color = Color.parseColor("#4134b3"),
                        enabledLayers = layerIds(MOUNTAIN_LIFT, SLEDGING_TRACK)
                    ),
                    FilterOption(
                        icon = R.drawable.ic_winter_hiking,
                        contentDescription = null,
                        color = Color.parseColor("#c73588"),
                        enabledLayers = layerIds(MOUNTAIN_LIFT, WINTER_HIKING_TRACK)
                    )
                )
            )
        } else {
            // With no options, the caller can pass a null option to applyLayerStyles, which shows
            // every layer that has ids.
            null
        }

    init {
        // A snippet is skipped unless its "type" value is a string that OoiType.from maps to a
        // type.
        idList?.first?.contents?.forEach { snippet ->
            val type = OoiType.from(snippet["type"] as? String) ?: return@forEach
            // A null overlay, or one missing from overlayTypes, gives a null list, so the check
            // below fails and nothing is collected.
            val typesForOverlay = overlay?.overlayName?.let { overlayTypes[it] }
            if (typesForOverlay?.contains(type) == true) {
                // The id goes into every halo layer of its type, e.g. a SKI_RUN snippet lands in
                // downhill_halo_outline, downhill_halo and downhill_dms_icon.
                val layers = haloLayersByType[type] ?: return@forEach
                layers.forEach { layer ->
                    val oldIds = idsByLayer[layer] ?: listOf()
                    // Ids are appended, not deduplicated, so a repeated snippet id appears twice
                    // in a layer's list.
                    idsByLayer[layer] = oldIds + snippet.id

                    (snippet["mapSymbol"] as? String)?.let { symbol ->
                        val oldSymbols = symbolsByLayer[layer] ?: mapOf()
                        // A later symbol for the same snippet id replaces the earlier one.
                        symbolsByLayer[layer] = oldSymbols + (snippet.id to symbol)
                    }
                }
            }
        }

        snippets = idList?.second?.filter {
            idsByLayer.values.flatten().contains(it.id)
        } ?: listOf()
    }

    /**
     * Built once on first access, mapping every filtered snippet to an empty feature list.
     */
    val snippetLayers: Map<OoiSnippet, List<MapFeature>>
        get() {
            if (cachedSnippetLayers == null) {
                cachedSnippetLayers = snippets.associateWith { listOf<MapFeature>() }
            }
            return cachedSnippetLayers ?: hashMapOf()
        }

    /**
     * Returns the distinct dms_id values of features rendered on screen in the eight listed layers
     * that match dmsId. Returns an empty list when dmsId is null or the style is missing or not
     * fully loaded.
     */
    fun queryDmsIds(mapboxMap: MapboxMap, dmsId: String?): List<String> {
        dmsId ?: return listOf()

        val style = mapboxMap.style ?: return listOf()
        if (!style.isFullyLoaded) return listOf()

        val layers = arrayOf(
            "downhill_halo", "pists-nordic-halo", "pists-sled_halo", "snowshoe_halo",
            "winterhiking_halo", "lifts_dms_big_lines", "lifts_dms_small_lines",
            "lifts_dms_funicular"
        )
        // Projects the corners of the visible region to screen pixels to form the query rectangle.
        val top = mapboxMap.projection.visibleRegion
        val topLeft = mapboxMap.projection.toScreenLocation(top.latLngBounds.northWest)
        val bottomRight = mapboxMap.projection.toScreenLocation(top.latLngBounds.southEast)

        val rect = RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)

        val features = mapboxMap.queryRenderedFeatures(rect, *layers)
            .filter {
                // A compound id joined with "+" matches if any part equals dmsId, e.g. "a+b"
                // matches "b". The whole compound string is returned, not dmsId alone.
                when (val id = if (it.hasProperty("dms_id")) it.getStringProperty("dms_id") else null) {
                    null -> false
                    else -> {
                        if (id.contains("+")) {
                            id.split("+").contains(dmsId)
                        } else {
                            id == dmsId
                        }
                    }
                }
            }
        // The same id can come from several features or layers, so distinct leaves one entry for
        // each.
        return features.mapNotNull { it.getStringProperty("dms_id") }.distinct()
    }

    /**
     * Must be called with a fully loaded style, otherwise it returns without changes. Halo layers
     * are handled first, then icon layers.
     */
    fun applyLayerStyles(
        mapboxMap: MapboxMap,
        style: Style,
        filterOption: FilterOption?,
        dmsId: String?
    ) {
        if (!style.isFullyLoaded) {
            return
        }

        // A layer absent from the style is skipped. A layer with no collected ids, or one not
        // enabled by the chosen option, is hidden.
        haloLayerIds().forEach inner@{ layerId ->
            val layer = style.getLayer(layerId) ?: return@inner
            val ids = idsByLayer[layerId] ?: run {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@inner
            }

            if (filterOption != null && !filterOption.enabledLayers.contains(layerId)) {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@inner
            }

            // match on dms_id_status where present, otherwise on dms_id
            var filter = Expression.switchCase(
                Expression.has("dms_id_status"),
                Expression.get("dms_id_status"),
                Expression.get("dms_id"),
            )

            layer.setProperties(PropertyFactory.visibility("visible"))
            // Keeps only features whose dms_id_status, or dms_id when that is absent, is one of
            // this layer's collected snippet ids.
            filter = Expression.`in`(filter, Expression.literal(ids.toList().toTypedArray()))

            // Only the listed layer types get the filter; any other layer type is made visible
            // without one.
            when (layer) {
                is CircleLayer -> layer.setFilter(filter)
                is FillLayer -> layer.setFilter(filter)
                is FillExtrusionLayer -> layer.setFilter(filter)
                is HeatmapLayer -> layer.setFilter(filter)
                is SymbolLayer -> {
                    layer.setFilter(filter)
                    // Builds match(get dms_id, key1, value1, ..., ""). For example
                    // {"a":"X","b":"Y"} labels feature "a" with X and "b" with Y, and gives any
                    // other feature empty text. This looks up dms_id, not dms_id_status.
                    symbolsByLayer[layerId]?.let { symbolsIdMap ->
                        val symbolFilter = arrayOf<Expression>(Expression.get("dms_id")) +
                            symbolsIdMap.flatMap {
                                listOf(Expression.literal(it.key), Expression.literal(it.value))
                            } +
                            Expression.literal("")

                        val textField = PropertyFactory.textField(
                            Expression.match(*symbolFilter)
                        )

                        layer.setProperties(textField)
                    } ?: run {
                        layer.setProperties(
                            PropertyFactory.textField("")
                        )
                    }
                }
                is LineLayer -> {
                    layer.setFilter(filter)
                    // Called once per line layer, so the rendered-feature query runs again for
                    // each one.
                    val ids = queryDmsIds(mapboxMap, dmsId)
                    // Matched ids get "#f3f34c". Other features get "#ffffff" on piste halos and
                    // "#3f3f3f" on lifts. Outline layers such as downhill_halo_outline match
                    // neither branch and keep their colour.
                    when (layerId) {
                        "downhill_halo", "pists-nordic-halo", "snowshoe_halo", "winterhiking_halo", "pists-sled_halo" -> {
                            val lineColor = PropertyFactory.lineColor(
                                Expression.switchCase(
                                    Expression.`in`(
                                        Expression.get("dms_id"),
                                        Expression.literal(ids.toTypedArray()),
                                    ),
                                    Expression.literal("#f3f34c"),
                                    Expression.literal("#ffffff")
                                )
                            )
                            layer.setProperties(lineColor)
                        }
                        "lifts_dms_funicular", "lifts_dms_big_lines", "lifts_dms_small_lines" -> {
                            val lineColor = PropertyFactory.lineColor(
                                Expression.switchCase(
                                    Expression.`in`(
                                        Expression.get("dms_id"),
                                        Expression.literal(ids.toTypedArray()),
                                    ),
                                    Expression.literal("#f3f34c"),
                                    Expression.literal("#3f3f3f")
                                )
                            )
                            layer.setProperties(lineColor)
                        }
                    }
                }
            }
        }

        // Icon layers are not filtered by id; they are only shown, or hidden when the chosen
        // option leaves them out.
        iconLayerIds().forEach { layerId ->
            val layer = style.getLayer(layerId) ?: return@forEach
            if (filterOption != null && !filterOption.enabledLayers.contains(layerId)) {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@forEach
            }
            layer.setProperties(PropertyFactory.visibility("visible"))
        }
    }

    /**
     * defaultSelection is an index into options.
     */
    data class FilterOptions(
        val icon: Int,
        val options: List<FilterOption>,
        val defaultSelection: Int
    )

    /**
     * enabledLayers holds style layer ids, compared directly against the halo and icon layer ids
     * in applyLayerStyles.
     */
    data class FilterOption(
        val icon: Int,
        val contentDescription: String?,
        val color: Int,
        val enabledLayers: List<String>
    )

    companion object {
        /**
         * These layers are the ones filtered by collected ids and recoloured in applyLayerStyles.
         */
        private val haloLayersByType: Map<OoiType, List<String>> = mapOf(
            CROSS_COUNTRY_SKI_RUN to listOf(
                "pists-nordic-halo-outline",
                "pists-nordic-halo",
                "skitrail_crosscountry_dms_category_symbol",
            ),
            MOUNTAIN_LIFT to listOf(
                "lifts_dms_big_lines",
                "lifts_dms_small_lines",
                "lifts_dms_icon",
                "lifts_dms_funicular",
                "lifts_dms_funicular_icon",
            ),
            SLEDGING_TRACK to listOf(
                "pists-sled_halo_outline",
                "pists-sled_halo",
                "sledging_dms_Symbol",
            ),
            SKI_RUN to listOf(
                "downhill_halo_outline",
                "downhill_halo",
                "downhill_dms_icon",
            ),
            SNOW_SHOEING_TRACK to listOf(
                "snowshoe_halo_outline",
                "snowshoe_halo",
                "snowshoe_dms_Symbol",
            ),
            WINTER_HIKING_TRACK to listOf(
                "winterhiking_halo_outline",
                "winterhiking_halo",
                "winterHiking_dms_Symbol",
            ),
        )

        /**
         * These layers only have their visibility switched.
         */
        private val layersByType: Map<OoiType, List<String>> = mapOf(
            CROSS_COUNTRY_SKI_RUN to listOf(
                "pists-nordic",
                "pists-nordic-middle-line",
                "pists-nordic-label",
                "skitrail_crosscountry_symbol"
            ),
            MOUNTAIN_LIFT to listOf(
                "lifts_big_lines",
                "lifts_small_lines",
                "lifts_icon",
                "lifts_big_icon",
                "lifts_small_icon",
                "lifts_funicular",
                "lifts_funicular_icon",
                "lifts_small_lines_magic_carpet",
                "lifts_small_icon_magic_carpet",
            ),
            SLEDGING_TRACK to listOf(
                "pists-sled",
                "pists-sled-label",
                "sledging_Symbol"
            ),
            SKI_RUN to listOf(
                "downhill_skiroute_halo",
                "downhill_skiroute",
                "downhill_advanced",
                "downhill_intermediate",
                "downhill_easy",
                "pists-downhill-label"
            ),
            SNOW_SHOEING_TRACK to listOf("snowshoe", "snowshoehiking_Symbol"),
            WINTER_HIKING_TRACK to listOf("winterhiking", "winterHiking_Symbol"),
        )

        /**
         * Lists which OOI types have their ids collected for each overlay; a summer overlay
         * collects only lift ids.
         */
        private val overlayTypes: Map<BaseMapOverlay.Name, List<OoiType>> = mapOf(
            BaseMapOverlay.Name.CYCLING to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.HIKING to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.HORSE to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.MTB to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.WINTER_ALPINE to listOf(
                MOUNTAIN_LIFT,
                CROSS_COUNTRY_SKI_RUN,
                SLEDGING_TRACK,
                SKI_RUN,
                SNOW_SHOEING_TRACK,
                WINTER_HIKING_TRACK,
            )
        )

        /**
         * With no types it returns all layers. Otherwise the result follows the map's order, not
         * the order of the arguments.
         */
        fun iconLayerIds(vararg types: OoiType): List<String> =
            if (types.isEmpty()) {
                layersByType.values.toList()
            } else {
                layersByType.filterKeys { types.contains(it) }.values.toList()
            }.flatten()

        fun haloLayerIds(vararg types: OoiType): List<String> =
            if (types.isEmpty()) {
                haloLayersByType.values.toList()
            } else {
                haloLayersByType.filterKeys { types.contains(it) }.values.toList()
            }.flatten()

        /**
         * Halo layer ids come first, followed by icon layer ids for the same types.
         */
        fun layerIds(vararg types: OoiType): List<String> =
            haloLayerIds(*types) + iconLayerIds(*types)
    }
}

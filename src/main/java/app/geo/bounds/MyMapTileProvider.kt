/*
 * Supplies the features for a Mapbox custom geometry source that shows the user's saved map items
 * and their most recent recorded tracks. When the map asks for a tile, getFeaturesForBounds checks
 * the preferences and queries both repositories around the tile with a small margin. It then
 * classifies each item as hidden, icon-only or full geometry, clips full geometries to the tile,
 * and adds a point feature for each shown item; that item's icon is rendered on the main thread
 * and registered as a style image. Track query results and track GeoJSON are cached under a lock
 * on trackCache, and repository broadcasts and preference changes clear those caches and
 * invalidate the whole source so every tile is requested again. register starts the listening, and
 * attach must bind a map, because tiles stay empty while no map is set.
 */
package app.geo.bounds

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.basemap.OfflineMapConfig2
import app.extensions.toApiLocation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonObject
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import de.geomobile.tourinfo.R
import kotlin.math.max

/**
 * Acts as broadcast receiver, tile provider and preference listener at once, so every kind of
 * change ends in reloadFeatures.
 */
class MyMapTileProvider(private val context: Context) : BroadcastReceiver(), GeometryTileProvider,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * HIDE drops the item, ICON adds only its point marker, and FULL adds the clipped geometry as
     * well as the marker.
     */
    enum class RenderMode { HIDE, ICON, FULL }

    /**
     * Handler on the context's main looper. Icon work and source invalidation are posted through
     * it because the custom geometry source calls the provider on worker threads, while style
     * changes belong on the main thread.
     */
    private val handler = Handler(context.mainLooper)
    /**
     * Holds the two enable switches read by isMyMapEnabled and isRecentTracksEnabled; any change
     * to them triggers a reload.
     */
    private val preferences = context.getSharedPreferences(
        "user_map_content_preferences",
        Context.MODE_PRIVATE
    )
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Create, update and delete broadcasts for every id ("*") of both repositories; any of them
     * reaches onReceive and causes a full reload.
     */
    private val filters = arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.MY_MAP, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.MY_MAP, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.MY_MAP, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TRACKS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
    )

    /**
     * Maps a track id to a pair of that same id and its GeoJSON string. It is filled by
     * loadTrackGeoJson and emptied by reloadFeatures.
     */
    private val trackCache = hashMapOf<String, Pair<String, String>>()
    /**
     * Last result of the recent-tracks query; null means it has to be queried again.
     */
    private var recentTrackResults: List<SyncEngineObjectStoreQueryResult>? = null
    /**
     * Incremented by reloadFeatures. Guarded, like both caches, by trackCache.
     */
    private var cacheGeneration = 0
    /**
     * Tiles below this zoom come back empty. attach replaces it with the minimum zoom of the layer
     * that shares the source's id.
     */
    private var minZoom = 6f
    private var mapView: MapboxMap? = null
    private var geoSource: CustomGeometrySource? = null

    /**
     * Listens to the repository broadcasts and to both the private and the default preferences
     * (the latter holds the alternative color switch), then reloads once so the caches start
     * empty.
     */
    fun register() {
        filters.forEach { filter -> broadcastManager.registerReceiver(this, filter) }
        preferences.registerOnSharedPreferenceChangeListener(this)
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
        reloadFeatures()
    }

    fun unregister() {
        filters.forEach { filter -> broadcastManager.unregisterReceiver(this) }
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Called by the custom geometry source for each tile. Returns an empty collection when no map
     * is attached, the zoom is below minZoom, or both switches are off; otherwise the collection
     * carries the tile's bounds as its bounding box.
     */
    override fun getFeaturesForBounds(bounds: LatLngBounds, zoom: Int): FeatureCollection {
        if (mapView == null) {
            return FeatureCollection.fromFeatures(emptyArray())
        }
        if (zoom < minZoom) {
            return FeatureCollection.fromFeatures(emptyArray())
        }

        if (!isMyMapEnabled() && !isRecentTracksEnabled()) {
            return FeatureCollection.fromFeatures(emptyArray())
        }

        val featureList = buildFeatures(bounds)
        return FeatureCollection.fromFeatures(
            featureList,
            BoundingBox.fromLngLats(
                bounds.lonWest,
                bounds.latSouth,
                bounds.lonEast,
                bounds.latNorth
            )
        )
    }

    /**
     * Builds every feature for one tile: geometries for FULL items and one point for each FULL or
     * ICON item. When the alternative color preference is on, each item's category stroke color is
     * replaced by one fixed color.
     */
    fun buildFeatures(bounds: LatLngBounds): List<Feature> {
        val includeStrokeColor = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            context.getString(R.string.preference_key_app_general_map_alternative_my_map_color),
            false
        )
        val boundingBox = com.zendelix.sdk.objects.BoundingBox.builder()
            .northEast(bounds.northEast.toApiLocation())
            .southWest(bounds.southWest.toApiLocation())
            .build()
        val boundingBoxMapbox = BoundingBox.fromLngLats(
            bounds.lonWest,
            bounds.latSouth,
            bounds.lonEast,
            bounds.latNorth
        )
        // Widens the query box by 0.01 degrees on every side. For a tile spanning latitude 48.0 to
        // 48.5, the query covers 47.99 to 48.51, so items lying just past the tile edge are still
        // found.
        val biggerBoundingBox = com.zendelix.sdk.objects.BoundingBox.builder()
            .northEast(
                ApiLocation.builder()
                    .latitude(boundingBox.northEast.latitude + 0.01)
                    .longitude(boundingBox.northEast.longitude + 0.01)
                    .build()
            )
            .southWest(
                ApiLocation.builder()
                    .latitude(boundingBox.southWest.latitude - 0.01)
                    .longitude(boundingBox.southWest.longitude - 0.01)
                    .build()
            )
            .build()
        // Spans of the unwidened tile, used as the denominator of the size ratio in
        // classifyVisibility.
        var boundsLatSpan = boundingBox.latitudeSpan
        var boundsLngSpan = boundingBox.longitudeSpan
        val features = ArrayList<Feature>()
        // Clips geometry against the exact tile box, not the widened query box.
        val clipper = GeoJsonClipper(boundingBoxMapbox)

        // allItems holds every shown item by local id for the later pin pass. itemsIds collects
        // ids across both types so that each item is handled once.
        val allItems = hashMapOf<String, SyncEngineObjectStoreQueryResult>()
        val itemsIds = hashSetOf<String>()

        // Tracks are processed first, so an item that also appears in the my map results is taken
        // from the track query and skipped later.
        arrayOf(Repository.Type.TRACKS, Repository.Type.MY_MAP).forEach { type ->

            val resultList = when (type) {
                Repository.Type.TRACKS -> queryRecentTracks()
                Repository.Type.MY_MAP -> queryMyMapItems(biggerBoundingBox)
                else -> emptyList()
            }

            // Distinct local ids are resolved to backend ids in a single batch.
            val localIds = resultList
                .map { it.getString("localId") }
                .toSet().toList()

            val backendIds = RepositoryManager.instance(context)
                .mapLocalIdsToBackendIds(localIds)

            val filteredItemsIds = mutableListOf<String>()

            resultList.forEach { result ->
                val localId = result.getString("localId")
                // The dedupe key is the backend id when one exists and the local id otherwise, so
                // a result whose local id maps to a backend id already seen is skipped.
                val itemId = backendIds[localId] ?: localId

                if (itemsIds.contains(itemId)) return@forEach

                itemsIds.add(itemId)
                val renderMode = classifyVisibility(
                    result,
                    biggerBoundingBox, boundsLatSpan, boundsLngSpan
                )

                // HIDE items are dropped entirely, ICON items only get a pin, and FULL items also
                // have their geometry loaded below.
                if (renderMode != RenderMode.HIDE) {
                    allItems[localId] = result

                    if (renderMode == RenderMode.FULL) {
                        filteredItemsIds.add(localId)
                    }
                }
            }

            if (filteredItemsIds.isNotEmpty()) {
                val geoJsonStringMap = when (type) {
                    Repository.Type.TRACKS -> loadTrackGeoJson(filteredItemsIds)
                    Repository.Type.MY_MAP -> loadMyMapGeoJson(filteredItemsIds)
                    else -> emptyMap()
                }

                // The keys of the GeoJSON map are local ids, matching allItems, so the stroke
                // color lookup finds the item's own category color; it stays null when that
                // property is absent.
                geoJsonStringMap.forEach { (itemId, geoJsonString) ->
                    val itemFeatureCollection = FeatureCollection.fromJson(geoJsonString)

                    val strokeColor = if (includeStrokeColor) {
                        "#0000FF"
                    } else {
                        allItems[itemId]?.getString("snippetJson.category.strokeColor")
                    }

                    // Features without geometry are skipped, and clip results that are not Feature
                    // instances, including null, are dropped.
                    itemFeatureCollection?.features()?.forEach { featureElem ->
                        if (featureElem?.geometry() != null) {
                            val clippedFeature = clipper.clip(
                                featureElem, itemId, strokeColor
                            ) as? Feature

                            if (clippedFeature != null) {
                                features.add(clippedFeature)
                            }
                        }
                    }
                }
            }
        }

        // Keyed by icon cache key, so items that share an icon and color post only one icon render
        // per tile.
        val pins = mutableMapOf<String, MapIcon>()

        // Each pin feature uses the item's point both as its geometry and as a zero-size bounding
        // box. Its marker-symbol property names the style image that updateIcon registers under
        // the same key.
        allItems.values.forEach { result ->
            val lng = result.getDouble("json.point[0]")
            val lat = result.getDouble("json.point[1]")
            val point = Point.fromLngLat(lng, lat)
            val boundingBox = BoundingBox.fromLngLats(
                point.longitude(), point.latitude(),
                point.longitude(), point.latitude()
            )

            val localId = result.getString("localId")
            val type = result.getString("snippetJson.type")
            val iconUrl = result.getString("snippetJson.category.icon.url")
            val iconColor = result.getString("snippetJson.category.icon.color")

            // Tours get TourMapIcon; tracks and every other type get OoiMapIcon.
            val mapIcon: MapIcon = when (type) {
                OoiType.TOUR.mRawValue -> TourMapIcon(iconUrl, iconColor)
                OoiType.TRACK.mRawValue -> OoiMapIcon(iconUrl, iconColor)
                else -> OoiMapIcon(iconUrl, iconColor)
            }
            val cacheKey = mapIcon.cacheKey(context)

            val feature = Feature.fromGeometry(
                point,
                JsonObject().apply {
                    addProperty("marker-symbol", cacheKey)
                    addProperty("id", localId)
                },
                localId,
                boundingBox
            )

            pins[cacheKey] = mapIcon
            features.add(feature)
        }

        addIcons(pins.values)

        return features
    }

    /**
     * Each icon render is posted to the main thread instead of running on the caller's thread.
     */
    fun addIcons(pins: Collection<MapIcon>) {
        pins.forEach { mapIcon -> postIcon(mapIcon) }
    }

    // Tracks and tours covering more than 2% of the visible span are drawn in full
    fun classifyVisibility(
        result: SyncEngineObjectStoreQueryResult,
        biggerBoundingBox: com.zendelix.sdk.objects.BoundingBox,
        boundsLatSpan: Double,
        boundsLngSpan: Double
    ): RenderMode {
        // Visibility uses the item's stored box when it has one and its point otherwise. Example:
        // for a tile spanning 0.5 degrees of latitude and 0.8 of longitude, a tour whose box spans
        // 0.02 by 0.01 gives ratios 0.04 and 0.0125; the maximum, 0.04, exceeds 0.02, so the tour
        // is FULL. Spans of 0.005 and 0.01 give 0.01 and 0.0125, so that tour stays ICON.
        val type = result.getString("snippetJson.type")
        val boundingBox = com.zendelix.sdk.objects.BoundingBox(
            result.getDouble("json.bbox[0][1]"),
            result.getDouble("json.bbox[0][0]"),
            result.getDouble("json.bbox[1][1]"),
            result.getDouble("json.bbox[1][0]")
        )
        // A box counts as present only when none of its four coordinates is exactly 0.0; otherwise
        // the point decides visibility.
        val hasBoundingBox = !(boundingBox.northEast.latitude == 0.0 ||
                boundingBox.northEast.longitude == 0.0 ||
                boundingBox.southWest.latitude == 0.0 ||
                boundingBox.southWest.longitude == 0.0)

        val point = ApiLocation.builder()
            .longitude(result.getDouble("json.point[0]"))
            .latitude(result.getDouble("json.point[1]"))
            .build()

        val isInVisibleBoundingBox = if (hasBoundingBox) {
            boundingBox.intersects(biggerBoundingBox)
        } else {
            biggerBoundingBox.contains(point)
        }

        if (!isInVisibleBoundingBox) {
            return RenderMode.HIDE
        }

        if (OoiType.TRACK.mRawValue == type ||
            OoiType.TOUR.mRawValue == type
        ) {
            // A track or tour with no box is drawn in full regardless of its size.
            if (!hasBoundingBox) return RenderMode.FULL
            val ratioLat = boundingBox.latitudeSpan / boundsLatSpan
            val ratioLng = boundingBox.longitudeSpan / boundsLngSpan
            if (max(ratioLat, ratioLng) > 0.02) return RenderMode.FULL
        }
        // Items of other types, as well as small tracks and tours, only show their pin.
        return RenderMode.ICON
    }

    /**
     * Loads GeoJSON for my map items by local id in one query, leaving out items for which
     * buildGeoJson yields null. Empty input returns early without running a query.
     */
    fun loadMyMapGeoJson(
        ids: List<String>
    ): Map<String, String> {
        if (ids.isEmpty()) {
            return emptyMap()
        }
        val query = SyncEngineObjectStoreQuery.builder()
            .anyOfStringProperties(mapOf("localId" to ids.toList()))
            .selectedStringProperties(
                arrayOf(
                    "json.local_db_field_track",
                    "json.geoJson",
                    "snippetJson.id",
                    "snippetJson.type",
                    "snippetJson.category.strokeColor"
                )
                    .toSet()
            )
            .selectedDoubleProperties(arrayOf("json.point[0]", "json.point[1]").toSet())
            .build()

        return RepositoryManager.instance(context)
            .getMyMap()
            .rawQuery(query)
            .mapNotNull { result ->
                val id = result.getString("localId")
                val geoJsonString = buildGeoJson(id, result)
                geoJsonString?.let { id to it }
            }.toMap()
    }

    /**
     * When the item stores a bare geometry under json.geoJson, it is wrapped as a one-feature
     * collection whose feature id and id property are both the given id. For id "a" and geometry G
     * the result is
     * {"features":[{"id":"a","geometry":G,"properties":{"id":"a"},"type":"Feature"}],"type":"FeatureCollection"}.
     * Otherwise, if the track field is set, the full item is loaded synchronously and its GeoJSON
     * is used when it is a Tour or a Track. In every other case the result is null.
     */
    fun buildGeoJson(id: String, result: SyncEngineObjectStoreQueryResult): String? {
        var geoJson = result.getString("json.geoJson")
        if (geoJson != null) {
            val prefix =
                "{\"features\":[{\"id\":\"" + id + "\",\"geometry\":"
            val suffix =
                "\"id\":\"" + id + "\"},\"type\":\"Feature\"}],\"type\":\"FeatureCollection\"}"

            geoJson = prefix + geoJson + ",\"properties\":{" + suffix
            return geoJson
        } else {
            val track = result.getString("json.local_db_field_track")
            if (track != null) {
                val item = RepositoryManager.instance(context)
                    .myMap
                    .load(id)
                    .sync()
                if (item is Tour) {
                    return item.geoJsonString
                } else if (item is Track) {
                    return item.geoJsonString
                }
            }
        }
        return null
    }

    /**
     * Returns nothing when my map is off; otherwise it returns the repository items matched by
     * buildQuery's filters for the given box.
     */
    fun queryMyMapItems(
        mapBoundingBox: com.zendelix.sdk.objects.BoundingBox
    ): List<SyncEngineObjectStoreQueryResult> {
        if (!isMyMapEnabled()) {
            return listOf()
        }

        val queryBuilder = buildQuery(mapBoundingBox)

        val repositoryManager = RepositoryManager.instance(context)
        return repositoryManager.getMyMap().rawQuery(queryBuilder.build())
    }

    /**
     * Takes the 20 newest tracks by creation time with no area filter. The result therefore does
     * not depend on the tile and is shared by all tiles until the next reload.
     */
    fun queryRecentTracks(): List<SyncEngineObjectStoreQueryResult> {
        if (!isRecentTracksEnabled()) {
            return listOf()
        }

        // The generation is read together with the cache, and the result is stored only if no
        // reload happened while the query ran. This keeps a result from before a reload from
        // refilling the cache after it.
        val (cache, generation) = synchronized(trackCache) { recentTrackResults to cacheGeneration }
        if (cache != null) {
            return cache
        }

        val queryResult = RepositoryManager.instance(context)
            .getTracks()
            .rawQuery(
                buildQuery(null)
                    .count(20)
                    .orderingProperty("snippetJson.meta.timestamp.createdAt")
                    .orderingDescending(true)
                    .build()
            )

        synchronized(trackCache) {
            if (generation == cacheGeneration) recentTrackResults = queryResult
        }
        return queryResult
    }

    /**
     * With a box, adds an intersection filter on json.bbox and a containment filter on json.point;
     * without one, no area filter is set. Either way it selects the bbox corners, the point, and
     * the type, icon and stroke color strings that the rest of the class reads.
     */
    fun buildQuery(
        mapBoundingBox: com.zendelix.sdk.objects.BoundingBox?
    ): SyncEngineObjectStoreQuery.Builder {
        var query = SyncEngineObjectStoreQuery.builder()
        if (mapBoundingBox != null) {
            query = query
                .intersectBoundingBoxProperties(mapOf("json.bbox" to mapBoundingBox))
                .containedInBoundingBoxProperties(mapOf("json.point" to mapBoundingBox))
        }
        query = query
            .selectedDoubleProperties(
                arrayOf(
                    "json.bbox[0][0]", "json.bbox[0][1]",
                    "json.bbox[1][0]", "json.bbox[1][1]",
                    "json.point[0]", "json.point[1]"
                ).toSet()
            )
            .selectedStringProperties(
                arrayOf(
                    "snippetJson.type",
                    "snippetJson.category.icon.url",
                    "snippetJson.category.icon.color",
                    "snippetJson.category.strokeColor"
                ).toSet()
            )

        return query
    }

    /**
     * True when either repository knows the id.
     */
    fun containsItem(id: String): Boolean {
        val repositoryManager = RepositoryManager.instance(context)
        return repositoryManager.myMap.hasId(id) || repositoryManager.tracks.hasId(id)
    }

    /**
     * Stops at the first id found in either repository; returns false for an empty collection.
     */
    fun containsAnyItem(ids: Collection<String>): Boolean {
        val repositoryManager = RepositoryManager.instance(context)
        val myMap = repositoryManager.myMap
        val tracks = repositoryManager.tracks
        return ids.any { id -> myMap.hasId(id) || tracks.hasId(id) }
    }

    /**
     * Returns GeoJSON keyed by track id, loading each uncached track synchronously from the tracks
     * repository. Ids whose load yields null are left out, and cache writes use the same
     * generation check as queryRecentTracks.
     */
    fun loadTrackGeoJson(
        trackIds: List<String>
    ): Map<String, String> {
        val result = hashMapOf<String, String>()

        trackIds.forEach { trackId ->
            val (cached, generation) = synchronized(trackCache) { trackCache[trackId] to cacheGeneration }
            var cache = cached
            if (cache == null) {
                val track = RepositoryManager.instance(context)
                    .tracks
                    .load(trackId)
                    .sync()
                    ?: return@forEach

                val loaded = trackId to track.geoJsonString
                synchronized(trackCache) {
                    if (generation == cacheGeneration) trackCache[trackId] = loaded
                }
                cache = loaded
            }

            result[cache.first] = cache.second
        }

        return result
    }

    /**
     * Binds the map and, once the style is available, finds or creates the custom source
     * "geojson-mymap-custom". If a source with that id exists but has another type, it is left in
     * place and geoSource is not changed. minZoom is taken from the layer with the same id, or 6
     * when there is none.
     */
    fun attach(
        selectedMap: OfflineMapConfig2,
        map: MapboxMap
    ) {
        mapView = map
        if (map.style?.isFullyLoaded != true) {
            OA.sharedConfiguration?.logger
                ?.e(
                    "MyMaoGeometryTileProvider",
                    "Map style has to be fully loaded before attaching the tileProvider"
                )
        }
        map.getStyle { style ->
            var geoSource: CustomGeometrySource?
            val source = style.getSource("geojson-mymap-custom")
            if (source == null) {
                geoSource = CustomGeometrySource("geojson-mymap-custom", this)
                this.geoSource = geoSource
                style.removeSource("geojson-mymap-custom")
                style.addSource(geoSource)
            } else if (source is CustomGeometrySource) {
                geoSource = source
                this.geoSource = geoSource
            }
            val customLayer = style.getLayer("geojson-mymap-custom")
            this.minZoom = customLayer?.minZoom ?: 6f
        }
    }

    fun isMyMapEnabled(): Boolean {
        return preferences.getBoolean("my_map_enabled", false)
    }

    fun isRecentTracksEnabled(): Boolean {
        return preferences.getBoolean("recent_tracks_enabled", false)
    }

    fun postIcon(mapIcon: MapIcon) {
        handler.post { updateIcon(mapIcon) }
    }

    /**
     * Reacts only to the two switches and the alternative color key; any other key in either
     * preferences file is ignored.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        if (key == "my_map_enabled" ||
            key == "recent_tracks_enabled" ||
            key == context.getString(R.string.preference_key_app_general_map_alternative_my_map_color)
        ) {
            reloadFeatures()
        }
    }

    /**
     * Clears both caches and bumps the generation under one lock, then, on the main thread,
     * invalidates the whole world so the source requests every tile again. Before attach has set a
     * source, only the caches are reset.
     */
    fun reloadFeatures() {
        synchronized(trackCache) {
            trackCache.clear()
            recentTrackResults = null
            cacheGeneration++
        }
        val map = LatLngBounds.from(90.0, 180.0, -90.0, -180.0)
        handler.post {
            try {
                val source = geoSource
                if (source != null) {
                    source.invalidateRegion(map)
                }
            } catch (localException: Exception) {
            }
        }
    }

    /**
     * Any matching repository broadcast triggers a full reload, whichever item it concerns.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        reloadFeatures()
    }

    /**
     * Only builds the request; nothing here runs it.
     */
    fun createSnippetRequest(uniqueIds: List<String>): BaseRequest<List<OoiSnippet>> {
        return OAX(context).contents()
            .loadOoiSnippets(uniqueIds)
    }

    /**
     * Runs on the main thread via postIcon. Does nothing for a destroyed activity, or when the
     * style already holds an image under the icon's key. Otherwise it adds a synchronously created
     * marker at once, then starts an image load whose bitmap later replaces that marker under the
     * same key.
     */
    fun updateIcon(mapIcon: MapIcon) {
        if (context is Activity && context.isDestroyed) {
            return
        }

        val uniqueIdentifier = mapIcon.cacheKey(context)
        val bitmap = mapView?.style?.getImage(uniqueIdentifier)
        if (bitmap != null) {
            return
        }

        // Create the icon directly
        val markerIcon = MarkerFactory.createMarkerIcon(context, mapIcon)
        if (markerIcon != null && mapView?.style?.isFullyLoaded == true) {
            mapView?.style?.addImage(uniqueIdentifier, markerIcon)
        }

        // Proceed with async loading of the image
        val pinSize = MarkerFactory.iconSize(context, mapIcon)
        // Without an image model, the synchronously created marker stays as the final one.
        val model = mapIcon.toImage(context) ?: return

        val target = MarkerIconTarget(pinSize, this, uniqueIdentifier)

        OAGlide.with(context)
            .asBitmap()
            .load(model)
            .override(pinSize, pinSize)
            .transform(MarkerFactory.MarkerTransformation(context, mapIcon))
            .into(target)
    }

    /**
     * Glide target, pinSize square, that hands the finished bitmap to the provider's map style
     * under the icon's key.
     */
    class MarkerIconTarget(
        pinSize: Int,
        val provider: MyMapTileProvider,
        val uniqueIdentifier: String
    ) : SimpleTarget<Bitmap>(pinSize, pinSize) {

        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            // If the style is not fully loaded when the bitmap arrives, the bitmap is not used and
            // the image under this key stays as it was.
            if (provider.mapView?.style?.isFullyLoaded == true) {
                provider.handler.post {
                    updateMarker(provider, uniqueIdentifier, resource)
                }
            }
        }

        companion object {
            fun updateMarker(
                provider: MyMapTileProvider,
                uniqueIdentifier: String,
                resource: Bitmap
            ) {
                provider.mapView?.style?.addImage(uniqueIdentifier, resource)
            }
        }
    }
}

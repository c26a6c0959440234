/*
 * Keeps the map content the UI draws: three keyed maps of snippets, segments and detailed objects,
 * plus one current snippet. A MediatorLiveData merges all four into a single SnippetState whenever
 * any of them changes. Setters emit a one-shot focus event with a bounding box or location only
 * when the matching map was empty beforehand, or on each contextual selection. Selecting a
 * location or a search result sets the current snippet at once and then refines it asynchronously.
 * Each refinement is applied only if the current snippet still has the same id, so a newer
 * selection is never overwritten by a late result.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toLocation
import app.geo.bounds.MapFeature
import app.geo.bounds.MapItems
import app.geo.bounds.BoundingBoxes
import app.geo.bounds.MapFeatures.waypointMarkerOverlays
import app.livedata.MapContentViewModel
import app.livedata.SingleLiveEvent
import app.log.SnippetFactory.fromLocation
import app.log.SnippetFactory.fromCoordinateSuggestion
import app.log.SnippetFactory.fromLocationSuggestion
import app.log.SnippetFactory.fromOoiSuggestion
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import geo.location.GeoAddress
import geo.location.Geocoder
import geo.location.NominatimGeocoder
import geo.location.TimeoutProvider
import geo.location.ValidatingGeocoder

class SnippetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies 5_000 as both the connect and the read timeout to the Nominatim geocoder built
     * below.
     */
    private class TimeoutSettings : TimeoutProvider {

        private val connectTimeout = 5_000
        private val readTimeout = 5_000

        override fun connectTimeout(): Int = connectTimeout

        override fun readTimeout(): Int = readTimeout
    }

    /**
     * Created on the first getPagedData call and unregistered in onCleared.
     */
    private var pager: MapContentViewModel? = null

    class SnippetState(
        val snippets: Map<OoiSnippet, List<MapFeature>?>?,
        val segments: Map<Segment, List<MapFeature>?>?,
        val detailed: Map<OoiDetailed, List<MapFeature>?>?
    )

    /**
     * Each secondary constructor sets exactly one of box or location and leaves the other null.
     */
    class MapFocus(val box: BoundingBox?, val location: ApiLocation?) {

        constructor(box: BoundingBox) : this(box, null)

        constructor(location: ApiLocation) : this(null, location)
    }

    enum class LoadState {
        IDLE, BUSY, ERROR
    }

    private val client: OAX = OAX(application)
    private val apiClient: Geocoder = Geocoder.create()
        .add(NominatimGeocoder(application, TimeoutSettings()))
        .add(ValidatingGeocoder())

    /**
     * Handed out as the same mutable instance by getSnippetSet, so every caller edits one shared
     * set.
     */
    private val snippetSet: MutableSet<OoiSnippet> = mutableSetOf()
    private val snippetMap: MutableLiveData<Map<OoiSnippet, List<MapFeature>?>?> = MutableLiveData()
    /**
     * The single snippet from the latest contextual selection; buildState adds it to the snippet
     * map.
     */
    private val currentSnippet: MutableLiveData<OoiSnippet?> = MutableLiveData()
    private val segmentMap: MutableLiveData<Map<Segment, List<MapFeature>?>?> = MutableLiveData()
    private val detailedMap: MutableLiveData<Map<OoiDetailed, List<MapFeature>?>?> = MutableLiveData()

    private val combinedData: LiveData<SnippetState>
    private val focusEvents: SingleLiveEvent<MapFocus> = SingleLiveEvent()

    /**
     * Starts as IDLE; addOoiSuggestion moves it to BUSY and onOoiLoaded returns it to IDLE.
     */
    private val loadState: MutableLiveData<LoadState?> = MutableLiveData<LoadState?>().apply { value = LoadState.IDLE }

    /**
     * The initial value is set before any source fires, so observers get a state even if nothing
     * has been loaded. Every source rebuilds the whole state instead of patching it.
     */
    init {
        val combined = MediatorLiveData<SnippetState>().apply {
            value = this@SnippetViewModel.buildState()
        }
        combined.addSource(snippetMap) {
            combined.value = this@SnippetViewModel.buildState()
        }
        combined.addSource(currentSnippet) {
            combined.value = this@SnippetViewModel.buildState()
        }
        combined.addSource(segmentMap) {
            combined.value = this@SnippetViewModel.buildState()
        }
        combined.addSource(detailedMap) {
            combined.value = this@SnippetViewModel.buildState()
        }
        combinedData = combined
    }

    /**
     * Copies the snippet map in its order, then puts the current snippet last. Only an OTHER-type
     * snippet gets waypoint overlays; other types get null. If the current snippet is already a
     * key, put replaces its value but keeps the key's original position.
     */
    fun buildState(): SnippetState {
        val finalSnippetMap = LinkedHashMap<OoiSnippet, List<MapFeature>?>()
        snippetMap.value?.let { finalSnippetMap.putAll(it) }
        currentSnippet.value?.let { snippet ->
            val features: List<MapFeature>?
            if (snippet.type == OoiType.OTHER) {
                features = waypointMarkerOverlays(getApplication(), null, snippet)
            } else {
                features = null
            }
            finalSnippetMap.put(snippet, features)
        }
        return SnippetState(finalSnippetMap, segmentMap.value, detailedMap.value)
    }

    fun getSnippetList(): List<OoiSnippet> = snippetMap.value?.mapNotNull { it.key } ?: emptyList()

    /**
     * Lazy and idempotent: the first call creates and registers the pager, and later calls return
     * that same instance.
     */
    fun getPagedData(): LiveData<MapItems> {
        this.pager?.let { return it }
        val pager = MapContentViewModel.create(getApplication())
        pager.register()
        this.pager = pager
        return pager
    }

    /**
     * Each snippet starts with null features. Duplicate snippets collapse into one key, and a null
     * list clears the map.
     */
    fun setSnippetList(snippetList: List<OoiSnippet>?, box: BoundingBox?) {
        var dataMap: Map<OoiSnippet, List<MapFeature>?>? = null
        if (snippetList != null) {
            dataMap = snippetList.associate { it to null }
        }

        setSnippetData(dataMap, box)
    }

    fun setDetailedList(detailedList: List<OoiDetailed>?) {
        setDetailedList(detailedList, null)
    }

    fun setDetailedList(detailedList: List<OoiDetailed>?, bbox: BoundingBox? = null) {
        var dataMap: Map<OoiDetailed, List<MapFeature>?>? = null
        if (detailedList != null) {
            dataMap = detailedList.associate { it to null }
        }

        setDetailedData(dataMap, bbox)
    }

    /**
     * Incoming entries overwrite existing keys, and the others are kept. No bounding box is
     * passed, so merging never emits a focus event.
     */
    fun mergeSnippetData(incoming: Map<OoiSnippet, List<MapFeature>?>) {
        val currentMap = snippetMap.value?.toMutableMap() ?: mutableMapOf()
        currentMap.putAll(incoming)
        setSnippetData(currentMap)
    }

    fun addSnippets(snippets: List<OoiSnippet>) {
        val collection: List<Pair<OoiSnippet, List<MapFeature>?>> = snippets.map { it to null }
        mergeSnippetData(collection.toMap())
    }

    fun getCurrentSnippet(): OoiSnippet? = currentSnippet.value

    fun getCombinedData(): LiveData<SnippetState> = combinedData

    fun getFocusEvents(): LiveData<MapFocus> = focusEvents

    /**
     * Focus fires only when a box is given and the map was null or empty before. For example, the
     * first non-empty load with a box zooms the map, while replacing an existing list with a box
     * does not.
     */
    fun setSnippetData(dataMap: Map<OoiSnippet, List<MapFeature>?>?, boundingBox: BoundingBox? = null) {
        val current = snippetMap.value
        val wasEmpty = current == null || current.isEmpty()
        snippetMap.value = dataMap

        if (boundingBox != null && wasEmpty) {
            focusEvents.value = MapFocus(boundingBox)
        }
    }

    /**
     * Setting null, not an empty map, also re-arms the first-load focus for the next
     * setSnippetData.
     */
    fun clearSnippetData() {
        snippetMap.value = null
    }

    /**
     * Same first-load focus rule as setSnippetData, applied to segments.
     */
    fun setSegmentData(dataMap: Map<Segment, List<MapFeature>?>?, boundingBox: BoundingBox? = null) {
        val current = segmentMap.value
        val wasEmpty = current == null || current.isEmpty()
        segmentMap.value = dataMap

        if (boundingBox != null && wasEmpty) {
            focusEvents.value = MapFocus(boundingBox)
        }
    }

    fun clearSegmentData() {
        segmentMap.value = null
    }

    /**
     * Same first-load focus rule as setSnippetData, applied to detailed objects.
     */
    fun setDetailedData(dataMap: Map<OoiDetailed, List<MapFeature>?>?, boundingBox: BoundingBox? = null) {
        val current = detailedMap.value
        val wasEmpty = current == null || current.isEmpty()
        detailedMap.value = dataMap

        if (boundingBox != null && wasEmpty) {
            focusEvents.value = MapFocus(boundingBox)
        }
    }

    fun clearDetailedData() {
        detailedMap.value = null
    }

    fun getClient(): OAX = client

    fun getLoadState(): LiveData<LoadState?> = loadState

    /**
     * Gives callers write access to the same LiveData that getLoadState exposes read-only.
     */
    fun getMutableLoadState(): MutableLiveData<LoadState?> = loadState

    override fun onCleared() {
        super.onCleared()
        client.cancel()
        // The pager is only unregistered if getPagedData created it.
        pager?.unregister()
    }

    /**
     * Works in up to three stages: an immediate snippet built from the raw location, then one with
     * converted coordinates, then one with a reverse-geocoded address. Later stages copy the first
     * snippet's id and apply only while that id is still current.
     */
    fun addContextualLocation(location: ApiLocation, asMarker: Boolean = true, coordinateLabel: Boolean = false, showAddress: Boolean = false) {
        val snippet = fromLocation(getApplication(), location, reformatCoords = coordinateLabel)
        currentSnippet.value = snippet
        focusEvents.setValue(MapFocus(location))
        // Offline, only the immediate snippet and the focus event are produced.
        if (!ConnectivityUtils.isNetworkAvailable(getApplication())) {
            return
        }
        val platformData = client.platformData()
        val suggestion = platformData.convertCoordinate(location)
        suggestion.async {
            locations: List<CoordinatesItem>? ->
            val snippet1 = fromLocation(getApplication(), location, coordinates = locations, reformatCoords = coordinateLabel).newBuilder().id(snippet.id).build()
            // A newer selection has replaced the snippet, so this result is stale and is dropped.
            if (currentSnippet.value?.id != snippet1.id) {
                return@async
            }
            currentSnippet.value = snippet1
            // Refine the snippet with a reverse geocoded address when the connection allows it
            if (asMarker && ConnectivityUtils.isNetworkAvailable(getApplication()) && !ConnectivityUtils.isBadNetworkConnection(getApplication())) {
                // Wraps the blocking reverse geocode in a request whose result is delivered
                // through async.
                val business = client.util().block {
                    return@block this@SnippetViewModel.resolveLocation(snippet1)
                }
                business.async {
                    geoAddress: GeoAddress? ->
                    if (geoAddress != null) {
                        val snippet2 = fromLocation(getApplication(), snippet.point, geoAddress, coordinates = locations, reformatCoords = coordinateLabel).newBuilder().id(snippet.id).build()
                        if (currentSnippet.value?.id == snippet2.id) {
                            currentSnippet.value = snippet2
                        }
                    }
                    return@async
                }
            }
            return@async
        }

    }

    /**
     * Reverse-geocodes the snippet's point through the geocoder chain; the result may be null.
     */
    private fun resolveLocation(snippet: OoiSnippet): GeoAddress? {
        return apiClient.reverseGeocode(snippet.point.toLocation())
    }

    /**
     * A snippet without a point is ignored entirely: it neither becomes current nor moves the map.
     */
    fun addContextualSnippet(snippet: OoiSnippet, zoomToFit: Boolean = true) {
        snippet.point?.let {
            currentSnippet.value = snippet
            if (zoomToFit) focusEvents.setValue(MapFocus(BoundingBoxes.ofSnippet(snippet), null))
        }
    }

    fun addCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion) {
        val snippet = fromCoordinateSuggestion(coordinateSuggestion)
        currentSnippet.value = snippet
        focusEvents.setValue(MapFocus(BoundingBoxes.ofCoordinateSuggestion(coordinateSuggestion), null))
    }

    fun addLocationSuggestion(locationSuggestion: LocationSuggestion) {
        val snippet = fromLocationSuggestion(locationSuggestion)
        currentSnippet.value = snippet
        focusEvents.setValue(MapFocus(BoundingBoxes.ofSuggestion(locationSuggestion), null))
    }

    fun addOoiSuggestion(suggestion: OoiSuggestion) {
        val snippet = fromOoiSuggestion(suggestion)
        currentSnippet.value = snippet
        // Uses the suggestion's own bounding box when it has one, else a box built around its
        // single point.
        focusEvents.setValue(
            MapFocus(
                suggestion.bbox ?: BoundingBox.builder().points(CollectionUtils.wrap(suggestion.point)).build()
            )
        )
        if (!ConnectivityUtils.isNetworkAvailable(getApplication())) {
            return
        }
        // BUSY is set only once the network check has passed, so offline calls leave the state as
        // it was.
        loadState.value = LoadState.BUSY
        val contentsModule = this.client.contents()
        contentsModule.loadOoiSnippet(suggestion.id).async { loadedSnippet: OoiSnippet? ->
            this.onOoiLoaded(loadedSnippet)
        }
    }

    /**
     * Resets to IDLE before any check, so a null or stale result still ends the busy state. The
     * full snippet replaces the current one only if its id still matches, and then the map
     * refocuses on its bounds.
     */
    private fun onOoiLoaded(snippet: OoiSnippet?) {
        loadState.value = LoadState.IDLE
        if (snippet == null || currentSnippet.value?.id != snippet.id) {
            return
        }
        currentSnippet.value = snippet
        focusEvents.setValue(MapFocus(BoundingBoxes.ofSnippet(snippet), null))
    }

    /**
     * The current snippet is left in place, so it survives a clearAll.
     */
    fun clearAll() {
        clearSnippetData()
        clearSegmentData()
        clearDetailedData()
    }

    fun getSnippetSet(): MutableSet<OoiSnippet> = snippetSet

    fun getFocusChannel(): SingleLiveEvent<MapFocus> = focusEvents

    fun hasSnippet(): Boolean = currentSnippet.value != null

    fun clearSnippet() {
        currentSnippet.value = null
    }
}

/*
 * Merges many map layers into one shared MapItems value that map observers receive. Each layer
 * source is added with addSource. When a source emits, the matching load method cancels that
 * layer's previous request. It then wraps a fetch in a request, and the fetch clears the layer in
 * an editor of mapContentData and refills it only when the layer is switched on. The callback
 * applies the editor and calls refreshContent, which runs at most one sync at a time and publishes
 * mapContentData afterwards. Viewport layers are driven by onMapMoved and the enable flags:
 * AbstractRequestLiveData waits out a 500 ms pause and skips requests when the new area mostly
 * overlaps the cached one.
 */
package app.livedata

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.basemap.OfflineMapConfig2
import app.views.Callback as RelationsCallback
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.api.sync.LocalObjectCache
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.chainCombine
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import app.map.features.AlertFeatures
import app.map.features.DradeZoFeatures
import app.map.features.AvalancheReportFeatures
import app.map.features.PelvaNixFeatures
import app.map.features.ImageFeatures
import app.map.features.OverlayFilter
import app.map.features.MapSelection
import app.map.features.NearbyFeatures
import app.map.features.RecommendedOois
import app.map.features.WebcamSnippets
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import de.geomobile.tourinfo.R
import geo.location.GeoDistances
import geo.BoundingBoxBounds
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import app.logging.Logger2
import app.geo.bounds.MyMapTileProvider
import app.geo.bounds.MapItems
import app.membership.MembershipGuards
import com.google.android.exoplayer2.MediaItem as PlaybackEvent
import com.zendelix.showcase.offline.OfflineSettings as OfflineMapsSettings
import app.util.PlayerHolder as SingletonHolder

/**
 * The companion, built on SingletonHolder with this constructor, hands out instances through
 * getInstance. DradeZoLiveData and the preference-listener helpers reach the view model that way.
 */
class MapContentViewModel(application: Application) : CompositeLiveData<MapItems>(application) {
    /**
     * Registered while this LiveData is active and attached to the map in onMapReady.
     */
    private val locationTracker: MyMapTileProvider
    /**
     * Its current value is the user that the enable guards in updatePelvaNixEnabled,
     * updateMyMapEnabled and updateRecentTracksEnabled check.
     */
    private var userLiveData: UserProfileLoader

    /**
     * One slot per layer, holding that layer's latest merge request. The matching load method
     * cancels the previous request before storing and starting the next one.
     */
    private var alertsRequest: BaseRequest<MapItems.Editor>? = null
    private var dradeZoRequest: BaseRequest<MapItems.Editor>? = null
    private var avalancheRequest: BaseRequest<MapItems.Editor>? = null
    private var pelvaNixRequest: BaseRequest<MapItems.Editor>? = null
    private var imageRequest: BaseRequest<MapItems.Editor>? = null
    private var interactiveRequest: BaseRequest<MapItems.Editor>? = null
    private var nearbyRequest: BaseRequest<MapItems.Editor>? = null
    private var offlineMapsRequest: BaseRequest<MapItems.Editor>? = null
    private var recommendedRequest: BaseRequest<MapItems.Editor>? = null
    private var webcamsRequest: BaseRequest<MapItems.Editor>? = null

    /**
     * Each source is wired through addSource in init, so every emission re-runs the matching load
     * method with the new features.
     */
    private val pelvaNixLiveData: PelvaNixLiveData
    val alertsLiveData: AlertsLiveData
    val dradeZoLiveData: DradeZoLiveData
    val webcamsLiveData: WebcamsLiveData
    val avalancheLiveData: AvalancheReportLiveData
    val imagesLiveData: ImagesLiveData
    private val offlineMapsLiveData: OfflineMapsLiveData
    private val nearbyLiveData: NearbyLiveData
    private val recommendedLiveData: RecommendedLiveData
    private val interactiveLiveData: InteractiveElementsLiveData

    /**
     * The user_map_content_preferences file holds the buddy beacon, My Map and recent tracks
     * flags. The companion's listener helpers register on this same file.
     */
    private val preferences: SharedPreferences
    /**
     * Registered with OfflineMapsSettings only while active. Any key change reloads the offline
     * maps layer.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key -> this.onPreferenceChanged(preferences, key) }
    /**
     * Last viewport seen by onMapMoved. Both stay null until the first move, so enabling a layer
     * before then only re-merges its current value and starts no area request.
     */
    private var lastZoom: Double? = null
    private var lastBoundingBox: BoundingBox? = null
    /**
     * The single MapItems instance that every fetch edits and that is published again as value
     * after each sync.
     */
    private var mapContentData: MapItems
    /**
     * True from the start of a sync until onContentSynced. While it is set, refreshContent returns
     * immediately.
     */
    private var contentPending = false

    /**
     * Runs on every assignment, even when the value does not change. Clearing the cached bounds
     * makes the next reload take the first-load path. With a known viewport, switching on queues a
     * refresh. The layer is re-merged at once from the current value: after switching off,
     * fetchAlerts sees the false flag and leaves the alerts layer empty.
     */
    var isAlertsEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        alertsLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            alertsLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadAlerts(alertsLiveData.value)
    }
    var isWebcamsEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        webcamsLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            webcamsLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadWebcams(webcamsLiveData.value)
    }
    /**
     * Avalanche reports do not depend on the viewport, so toggling only re-merges the current
     * value, which fetchAvalancheReports keeps or drops according to the flag.
     */
    var isAvalancheReportEnabled: Boolean by Delegates.observable(false) { _, _, _ ->
        loadAvalancheReports(avalancheLiveData.value)
    }
    var isImagesEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        imagesLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            imagesLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadImages(imagesLiveData.value)
    }
    var isDradeZoEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        dradeZoLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            dradeZoLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadAudioGuides(dradeZoLiveData.value)
    }
    var isNearbyEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        nearbyLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            nearbyLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadNearby(nearbyLiveData.value)
    }
    /**
     * The only enable flag that starts as true, so interactive elements follow map moves without
     * being switched on.
     */
    var isInteractiveElementsEnabled: Boolean by Delegates.observable(true) { _, _, enabled ->
        interactiveLiveData.clearBounds()
        val zoom = lastZoom
        val boundingBox = lastBoundingBox
        if (enabled && zoom != null && boundingBox != null) {
            interactiveLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        loadInteractiveElements(interactiveLiveData.value)
    }

    /**
     * Read from preferences on every access. Changes are written by updateMyMapEnabled and have no
     * observer in this class.
     */
    val isMyMapEnabled: Boolean
        get() = preferences.getBoolean(PREFERENCE_KEY_MY_MAP, false)

    val isRecentTracksEnabled: Boolean
        get() = preferences.getBoolean(PREFERENCE_KEY_RECENT_TRACKS, false)

    /**
     * Every source is created before the addSource calls below, because those observers touch the
     * other fields.
     */
    init {
        locationTracker = MyMapTileProvider(application)
        userLiveData = UserProfileLoader.getInstance(application)
        pelvaNixLiveData = PelvaNixLiveData(application)
        alertsLiveData = AlertsLiveData(application)
        webcamsLiveData = WebcamsLiveData(application)
        avalancheLiveData = AvalancheReportLiveData(application)
        imagesLiveData = ImagesLiveData(application)
        offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)
        dradeZoLiveData = DradeZoLiveData(application)
        nearbyLiveData = NearbyLiveData(application)
        recommendedLiveData = RecommendedLiveData(application)
        interactiveLiveData = InteractiveElementsLiveData(application)
        preferences = application.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        mapContentData = MapItems()
        // Layers restricted to pro users are switched off when the user loses that membership
        addSource(userLiveData) { user ->
            if (isMyMapEnabled && user?.membership?.isProUser != true) {
                // The preference is written only when it is currently on, so ordinary user
                // emissions cause no write.
                updateMyMapEnabled(false)
            }
            if (isPelvaNixEnabled() && user?.membership?.isProUser != true) {
                updatePelvaNixEnabled(false)
            }
        }
        addSource(pelvaNixLiveData) { features -> this.loadBuddyBeacons(features) }
        addSource(alertsLiveData) { features -> this.loadAlerts(features) }
        addSource(webcamsLiveData) { features -> this.loadWebcams(features) }
        addSource(avalancheLiveData) { features -> this.loadAvalancheReports(features) }
        addSource(imagesLiveData) { features -> this.loadImages(features) }
        addSource(offlineMapsLiveData) { selection -> this.loadOfflineMaps(selection) }
        addSource(dradeZoLiveData) { features -> this.loadAudioGuides(features) }
        addSource(nearbyLiveData) { features -> this.loadNearby(features) }
        addSource(recommendedLiveData) { features -> this.loadRecommended(features) }
        addSource(interactiveLiveData) { data -> this.loadInteractiveElements(data) }
        // Publishes the empty MapItems right away, so observers have a non-null value before any
        // layer arrives.
        value = mapContentData
    }

    /**
     * Routed to refreshContent, so it shares the same single-sync guard.
     */
    override fun onUpdate() {
        refreshContent()
    }

    /**
     * Pairs with onInactive: the preference listener and the location tracker are only registered
     * while something observes this LiveData.
     */
    override fun onActive() {
        super.onActive()
        OfflineMapsSettings.registerListener(application, preferenceListener)
        locationTracker.register()
    }

    override fun onInactive() {
        super.onInactive()
        OfflineMapsSettings.unregisterListener(application, preferenceListener)
        locationTracker.unregister()
    }

    /**
     * The viewport is stored first, so a layer enabled later refreshes with it. Only the six
     * area-based sources are refreshed: avalanche reports, buddy beacons, offline maps and
     * recommendations do not follow the viewport. The zoom is rounded, so 8.6 becomes 9 and passes
     * the zoom-9 threshold of alerts, while 8.4 becomes 8 and clears them.
     */
    fun onMapMoved(zoom: Double, boundingBox: BoundingBox) {
        lastBoundingBox = boundingBox
        lastZoom = zoom
        if (isDradeZoEnabled) {
            dradeZoLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        if (isAlertsEnabled) {
            alertsLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        if (isWebcamsEnabled) {
            webcamsLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        if (isImagesEnabled) {
            imagesLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        if (isNearbyEnabled) {
            nearbyLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
        if (isInteractiveElementsEnabled) {
            interactiveLiveData.refresh(zoom.roundToInt(), boundingBox)
        }
    }

    /**
     * The location tracker and the interactive elements always get the new map, so a layer
     * enabled later queries the current overlay.
     */
    fun onMapReady(selectedMap: OfflineMapConfig2, mapboxMap: MapboxMap) {
        interactiveLiveData.updateSelectedMap(selectedMap, mapboxMap)
        locationTracker.attach(selectedMap, mapboxMap)
    }

    /**
     * Each load method uses the same pattern: cancel the layer's previous request, wrap the fetch
     * in a new request, and run it asynchronously. The callback applies the resulting editor and
     * asks for a sync.
     */
    fun loadAlerts(alertFeatures: AlertFeatures?) {
        alertsRequest?.cancel()
        alertsRequest = oax.util().block { fetchAlerts(alertFeatures) }
        alertsRequest?.async(ResultListener { s -> onAlertsFetched(s) })
    }

    fun loadAudioGuides(features: DradeZoFeatures?) {
        dradeZoRequest?.cancel()
        dradeZoRequest = oax.util().block { fetchAudioGuides(features) }
        dradeZoRequest?.async(ResultListener { s -> onAudioGuidesFetched(s) })
    }

    fun loadAvalancheReports(features: AvalancheReportFeatures?) {
        avalancheRequest?.cancel()
        avalancheRequest = oax.util().block { fetchAvalancheReports(features) }
        avalancheRequest?.async(ResultListener { s -> onAvalancheReportsFetched(s) })
    }

    fun loadBuddyBeacons(features: PelvaNixFeatures?) {
        pelvaNixRequest?.cancel()
        pelvaNixRequest = oax.util().block { fetchBuddyBeacons(features) }
        pelvaNixRequest?.async(ResultListener { s -> onBuddyBeaconsFetched(s) })
    }

    fun loadImages(features: ImageFeatures?) {
        imageRequest?.cancel()
        imageRequest = oax.util().block { fetchImages(features) }
        imageRequest?.async(ResultListener { s -> onImagesFetched(s) })
    }

    fun loadInteractiveElements(features: OverlayFilter?) {
        interactiveRequest?.cancel()
        interactiveRequest = oax.util().block { fetchInteractiveElements(features) }
        interactiveRequest?.async(ResultListener { s -> onInteractiveElementsFetched(s) })
    }

    /**
     * Calls are merged while a sync runs. For example, if three layer callbacks arrive during one
     * sync, the first starts it and the other two return here. onContentSynced then sees the
     * pending changes and starts exactly one more sync.
     */
    fun refreshContent() {
        if (contentPending) {
            return
        }
        contentPending = true
        oax.util().block { syncContent() }.async { onContentSynced() }
    }

    fun loadNearby(features: NearbyFeatures?) {
        nearbyRequest?.cancel()
        nearbyRequest = oax.util().block { fetchNearby(features) }
        nearbyRequest?.async(ResultListener { s -> onNearbyFetched(s) })
    }

    /**
     * Also called from onPreferenceChanged with the current selection, so offline mode switching
     * re-filters the layer without a new selection.
     */
    fun loadOfflineMaps(features: MapSelection?) {
        offlineMapsRequest?.cancel()
        offlineMapsRequest = oax.util().block { fetchOfflineMaps(features) }
        offlineMapsRequest?.async(ResultListener { s -> onOfflineMapsFetched(s) })
    }

    fun loadRecommended(features: RecommendedOois?) {
        recommendedRequest?.cancel()
        recommendedRequest = oax.util().block { fetchRecommended(features) }
        recommendedRequest?.async(ResultListener { s -> onRecommendedFetched(s) })
    }

    fun loadWebcams(features: WebcamSnippets?) {
        webcamsRequest?.cancel()
        webcamsRequest = oax.util().block { fetchWebcams(features) }
        webcamsRequest?.async(ResultListener { s -> onWebcamsFetched(s) })
    }

    /**
     * The stored value can only be true when the resource flag is on and a user is present. The
     * change test compares against the value stored before the write. For example, with false
     * stored, enabled true and no user, newValue is false, nothing changes and no reload happens.
     */
    fun updatePelvaNixEnabled(enabled: Boolean) {
        val newValue = enabled && application.resources.getBoolean(R.bool.buddy_beacon__enabled) && MembershipGuards.isUserPresent(userLiveData.value)
        val changed = newValue != preferences.getBoolean(PREFERENCE_KEY_BUDDY_BEACON, false)
        preferences.edit().putBoolean(PREFERENCE_KEY_BUDDY_BEACON, newValue).apply()
        Logger2.log("MapContentViewModel", "map layer enabled: " + newValue)
        if (changed) {
            loadBuddyBeacons(pelvaNixLiveData.value)
        }
    }

    fun updateMyMapEnabled(enabled: Boolean) {
        // Stored as false without My Map access. Nothing reloads here; readers see the change
        // through isMyMapEnabled or a listener registered via the companion.
        val newValue = enabled && MembershipGuards.hasMyMapAccess(userLiveData.value)
        preferences.edit().putBoolean(PREFERENCE_KEY_MY_MAP, newValue).apply()
    }

    /**
     * Uses the same My Map access guard as updateMyMapEnabled and likewise triggers no reload.
     */
    fun updateRecentTracksEnabled(enabled: Boolean) {
        val newValue = enabled && MembershipGuards.hasMyMapAccess(userLiveData.value)
        preferences.edit().putBoolean(PREFERENCE_KEY_RECENT_TRACKS, newValue).apply()
    }

    /**
     * Ignored while interactive elements are off. Otherwise the observable on selectedSnippetId
     * re-applies the highlight at once.
     */
    fun setSelectedSnippetId(id: String?) {
        if (isInteractiveElementsEnabled) {
            interactiveLiveData.selectedSnippetId = id
        }
    }

    fun isPelvaNixEnabled(): Boolean {
        return preferences.getBoolean(PREFERENCE_KEY_BUDDY_BEACON, false)
    }

    /**
     * Returns an empty list until the offline maps source has emitted.
     */
    fun getOfflineMaps(): List<MapSelection.MapSelectionItem> {
        return offlineMapsLiveData.value?.offlineMaps() ?: emptyList()
    }

    fun getRecommendedLiveData(): RecommendedLiveData {
        return recommendedLiveData
    }

    fun getNearbyLiveData(): NearbyLiveData {
        return nearbyLiveData
    }

    fun getBoundingBox(): BoundingBox? {
        return lastBoundingBox
    }

    fun getZoom(): Double? {
        return lastZoom
    }

    fun getInteractiveLiveData(): InteractiveElementsLiveData {
        return interactiveLiveData
    }

    /**
     * Both parameters are ignored: every change reloads the offline maps layer.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        loadOfflineMaps(offlineMapsLiveData.value)
    }

    /**
     * A null editor applies nothing, but a sync is still requested. The string passed to apply
     * names this callback.
     */
    private fun onAlertsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareAlertsData callback")
        refreshContent()
    }

    private fun onAudioGuidesFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareDradeZoData callback")
        refreshContent()
    }

    private fun onAvalancheReportsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareAvalancheReportData callback")
        refreshContent()
    }

    private fun onBuddyBeaconsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: preparePelvaNix callback")
        refreshContent()
    }

    private fun onImagesFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareImageData callback")
        refreshContent()
    }

    private fun onInteractiveElementsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareInteractiveElementsData callback")
        refreshContent()
    }

    /**
     * Assigning the same MapItems object again notifies observers. contentPending is cleared
     * before the pending-changes check, so the nested refreshContent is not blocked by this sync's
     * own flag.
     */
    private fun onContentSynced() {
        value = mapContentData
        contentPending = false
        if (mapContentData.hasPendingChanges()) {
            refreshContent()
        }
    }

    private fun onNearbyFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareNearbyData callback")
        refreshContent()
    }

    private fun onOfflineMapsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareOfflineMapsData callback")
        refreshContent()
    }

    private fun onRecommendedFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareRecommendedData callback")
        refreshContent()
    }

    private fun onWebcamsFetched(item: MapItems.Editor?) {
        item?.apply(application, "MapContentLiveData: prepareWebcamData callback")
        refreshContent()
    }

    /**
     * The layer is always cleared first, so a disabled flag or null features leaves an empty
     * alerts layer instead of stale entries. The flag is read when the fetch runs, not when it was
     * queued.
     */
    private fun fetchAlerts(features: AlertFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearAlerts()
        if (isAlertsEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addAlert(entry.key, entry.value)
            }
        }
        return item
    }

    private fun fetchAudioGuides(features: DradeZoFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearAudioGuides()
        if (isDradeZoEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addDradeZo(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * Same clear-then-fill scheme, gated by isAvalancheReportEnabled.
     */
    private fun fetchAvalancheReports(features: AvalancheReportFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearAvalancheReports()
        if (isAvalancheReportEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addAvalancheReport(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * Gated by the stored preference instead of a field, so a write from updatePelvaNixEnabled
     * affects the next fetch directly.
     */
    private fun fetchBuddyBeacons(features: PelvaNixFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearBuddyBeacons()
        if (isPelvaNixEnabled() && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addPelvaNix(entry.key, entry.value)
            }
        }
        return item
    }

    private fun fetchImages(features: ImageFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearImages()
        if (isImagesEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addImage(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * Entries come from snippetLayers of the filter, not from a getFeatures call.
     */
    private fun fetchInteractiveElements(data: OverlayFilter?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearInteractiveElements()
        if (isInteractiveElementsEnabled && data != null) {
            for (entry in data.snippetLayers.entries) {
                item?.addInteractiveElement(entry.key, entry.value)
            }
        }
        return item
    }

    private fun fetchNearby(features: NearbyFeatures?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearNearby()
        if (isNearbyEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addNearby(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * Gated by the offline mode setting in OfflineMapsSettings. The preference listener reloads
     * this layer when that setting changes.
     */
    private fun fetchOfflineMaps(selection: MapSelection?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearOfflineMaps()
        if (OfflineMapsSettings.isOfflineModeEnabled(application) && selection != null) {
            for (entry in selection.features.entries) {
                item?.addOfflineMap(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * No enable flag applies. The layer stays empty only when features or its getFeatures result
     * is null.
     */
    private fun fetchRecommended(features: RecommendedOois?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearRecommended()
        val entries = features?.getFeatures(application)?.entries
        if (entries != null) {
            for (entry in entries) {
                item?.addRecommended(entry.key, entry.value)
            }
        }
        return item
    }

    private fun fetchWebcams(features: WebcamSnippets?): MapItems.Editor? {
        val item = mapContentData.edit()
        item?.clearWebcams()
        if (isWebcamsEnabled && features != null) {
            for (entry in features.getFeatures(application).entries) {
                item?.addWebcam(entry.key, entry.value)
            }
        }
        return item
    }

    /**
     * Runs inside the request started by refreshContent. onContentSynced publishes the result.
     */
    private fun syncContent() {
        mapContentData.update(application)
    }

    /**
     * No request below rounded zoom 9. zoomLevel only feeds the flag handed to AlertFeatures: at
     * zoom 10 alerts load with the flag false, at 12 or above with it true.
     */
    class AlertsLiveData(application: Application) : AbstractRequestLiveData<AlertFeatures>(application, 9) {
        val zoomLevel: Int = 12

        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<AlertFeatures>? {
            // Caching options from the map module with a LocalObjectCache added; DradeZoLiveData
            // builds the same options.
            val options = oax.map().defaultCachingOptions.newBuilder().objectCache(LocalObjectCache(application)).build()
            return oax.map().loadAlerts(MapQuery.builder().boundingBox(boundingBox).build(), options).transform { alerts -> AlertFeatures(alerts, zoom >= zoomLevel) }
        }
    }

    /**
     * Requests start at rounded zoom 11, higher than the other area layers. It listens to
     * DradeZoManager only while active.
     */
    class DradeZoLiveData(application: Application) : AbstractRequestLiveData<DradeZoFeatures>(application, 11), DradeZoManager.DradeZoListener {

        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<DradeZoFeatures>? {
            val options = oax.map().defaultCachingOptions.newBuilder().objectCache(LocalObjectCache(application)).build()
            return oax.map().loadAudioGuides(MapQuery.builder().boundingBox(boundingBox).build(), options).transform { audioGuides -> DradeZoFeatures(audioGuides) }
        }

        override fun onActive() {
            super.onActive()
            DradeZoManager.instance(application).addListener(this)
        }

        override fun onInactive() {
            super.onInactive()
            DradeZoManager.instance(application).removeListener(this)
        }

        /**
         * Re-emits the unchanged value, so the view model re-merges the audio guide layer when the
         * playing item or buffering state changes.
         */
        override fun onItemChanged(playbackEvent: PlaybackEvent?, currentOoi: OoiDetailed?) {
            setValue(value)
        }

        override fun onBufferingChanged(currentBuffering: Boolean) {
            setValue(value)
        }

        /**
         * Writes to the view model instance from getInstance, so the audio guide layer follows
         * playback. Starting playback runs the isDradeZoEnabled observer, which refreshes with the
         * last viewport.
         */
        override fun onPlayingChanged(currentPlaying: Boolean) {
            MapContentViewModel.getInstance(application).isDradeZoEnabled = currentPlaying
        }
    }

    /**
     * Does not depend on the viewport. Reloads are gated by a resource flag, and each result
     * schedules the next reload 30 minutes later.
     */
    class AvalancheReportLiveData(application: Application) : LiveDataBase<AvalancheReportFeatures>(application, null) {
        private val handler: Handler

        init {
            this.handler = Handler(Looper.getMainLooper())
        }

        private fun onAvalancheResult(features: AvalancheReportFeatures?) {
            setValue(features)
            scheduleRefresh()
        }

        /**
         * When the resource flag is off, nothing is requested and no next refresh is scheduled
         * from here.
         */
        override fun reload() {
            if (!application.resources.getBoolean(R.bool.avalanche_report__enabled)) {
                return
            }
            oax.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().build())
                .transformOptional { snippets -> AvalancheReportFeatures(snippets) }
                .async(ResultListener { s -> onAvalancheResult(s) })
        }

        /**
         * Activation only schedules a reload 30 minutes ahead; this class starts no immediate
         * load.
         */
        override fun onActive() {
            super.onActive()
            scheduleRefresh()
        }

        override fun onInactive() {
            super.onInactive()
            stopRefresh()
        }

        /**
         * Removing all pending callbacks first keeps at most one reload queued on the main looper.
         */
        private fun scheduleRefresh() {
            stopRefresh()
            handler.postDelayed({ reload() }, TimeUnit.MINUTES.toMillis(30L))
        }

        private fun stopRefresh() {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Viewport-driven source. zoomLevelValue is the lowest rounded zoom that requests data.
     * refresh records the wanted viewport and waits for a pause; reload decides whether a request
     * is needed.
     */
    abstract class AbstractRequestLiveData<T>(application: Application, private val zoomLevelValue: Int) : LiveDataBase<T>(application, null) {
        /**
         * The cached pair describes the viewport of the last result, or of the last
         * below-threshold call. The requested pair is the latest one passed to refresh.
         */
        private var cachedZoom: Int? = null
        private var cachedBounds: BoundingBox? = null
        private var requestedZoom: Int? = null
        private var requestedBounds: BoundingBox? = null
        private var currentRequest: BaseRequest<T>? = null
        private val handler: Handler

        init {
            this.handler = Handler(Looper.getMainLooper())
        }

        /**
         * Handles results from the first-load path and clears currentRequest.
         */
        private fun onRequestResult(zoom: Int, boundingBox: BoundingBox, result: T?) {
            currentRequest = null
            cachedZoom = zoom
            cachedBounds = boundingBox
            setValue(result)
        }

        /**
         * Handles results of reloads made against a cached area. Unlike onRequestResult, it leaves
         * currentRequest pointing at the finished request.
         */
        private fun onRequestResultSilent(zoom: Int, boundingBox: BoundingBox, result: T?) {
            cachedZoom = zoom
            cachedBounds = boundingBox
            setValue(result)
        }

        override fun reload() {
            val boundingBox = requestedBounds
            val zoom = requestedZoom
            val previousBounds = cachedBounds
            val previousZoom = cachedZoom
            // Below the threshold, or with no viewport, any running request is cancelled and the
            // requested viewport becomes the cache. Null is emitted only if a value exists, so
            // repeated low-zoom moves emit nothing new.
            if (zoom == null || boundingBox == null || zoom < zoomLevelValue) {
                currentRequest?.cancel()
                cachedZoom = zoom
                cachedBounds = boundingBox
                if (value != null) {
                    setValue(null)
                }
                return
            }
            // No cache exists on the first load or after clearBounds, so a request always starts.
            if (previousBounds == null || previousZoom == null) {
                currentRequest?.cancel()
                currentRequest = createRequest(zoom, boundingBox)
                currentRequest?.async(ResultListener { s -> onRequestResult(zoom, boundingBox, s) })
                return
            }
            // Reload only when the new area grew past the cached one or overlaps it by at most 90 %
            val intersection = previousBounds.intersect(boundingBox)
            // A null intersection means the two areas do not overlap; the check below then always
            // reloads.
            var intersectionArea: Double? = null
            if (intersection != null) {
                intersectionArea = GeoDistances.boundsArea(BoundingBoxBounds.toBounds(intersection))
            }
            val cachedBoundsArea = GeoDistances.boundsArea(BoundingBoxBounds.toBounds(previousBounds))
            // Worked example with a cached area of 100. A pan leaving an overlap of 95 gives 0.95,
            // so no request is made. An overlap of 80 gives 0.8, so it reloads. Zooming out so the
            // new box contains the old one gives an intersection of 100, equal to the cached area,
            // so it reloads. The zoom value alone never triggers a request here.
            if (intersectionArea == null || intersectionArea >= cachedBoundsArea || intersectionArea / cachedBoundsArea <= 0.9) {
                currentRequest?.cancel()
                currentRequest = createRequest(zoom, boundingBox)
                currentRequest?.async(ResultListener { s -> onRequestResultSilent(zoom, boundingBox, s) })
            }
        }

        /**
         * Calls are debounced: each call drops the pending reload. Moves at 0, 200 and 400 ms lead
         * to one reload at about 900 ms with the last viewport.
         */
        open fun refresh(zoom: Int, boundingBox: BoundingBox) {
            requestedZoom = zoom
            requestedBounds = boundingBox
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ reload() }, 500L)
        }

        /**
         * Forces the next reload onto the first-load path. The current value and any running
         * request are not touched.
         */
        fun clearBounds() {
            cachedBounds = null
            cachedZoom = null
        }

        /**
         * A null request is skipped by the safe calls in reload, so no value is emitted for it.
         */
        abstract fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<T>?
    }

    /**
     * Inner class so it can read isPelvaNixEnabled of the enclosing view model. It passes the
     * repository's update, create and delete broadcast filters for buddy beacons, with "*", to
     * LiveDataBase.
     */
    inner class PelvaNixLiveData(application: Application) : LiveDataBase<PelvaNixFeatures>(
        application,
        arrayOf<IntentFilter>(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, "*")
        )
    ), SharedPreferences.OnSharedPreferenceChangeListener {
        private val handler: Handler

        init {
            this.handler = Handler(Looper.getMainLooper())
        }

        private fun onBuddyBeaconsLoaded(features: PelvaNixFeatures?) {
            setValue(features)
            scheduleRefresh()
        }

        /**
         * When enabled, it asks the repository to sync and does not reschedule itself. The next
         * poll is scheduled once onBuddyBeaconsLoaded runs. When disabled, it only keeps the
         * 30-second poll going.
         */
        private fun runScheduledRefresh() {
            if (this@MapContentViewModel.isPelvaNixEnabled()) {
                RepositoryManager.instance(application).requestSync(Repository.Type.BUDDY_BEACON)
            } else {
                scheduleRefresh()
            }
        }

        /**
         * Paused ids are excluded in the query. The history filter only decides whose location
         * history is fetched: PelvaNixFeatures always receives the full list. Without any buddy id
         * to ask for, the list is wrapped in an immediate result request.
         */
        override fun reload() {
            val request = RepositoryManager.instance(application).getPelvaNix().loadBuddyBeacons(PelvaNixRepositoryQuery.builder().excludeIds(PelvaNixPreferences(application).getPausedWatchingList()).build())
            request.chainOptional { list: List<PelvaNix>? ->
                val validBuddyBeacons: List<PelvaNix> = if (PelvaNixPreferences(application).shouldShowLocationHistory()) {
                    list?.filter { beacon ->
                        beacon.message.isSharingHistory
                            && beacon.message.expectNextDateTime != null
                    } ?: emptyList()
                } else {
                    emptyList()
                }
                val userIds = ArrayList<String>()
                for (pelvaNix in validBuddyBeacons) {
                    val userId = pelvaNix.message.buddy?.id
                    if (userId != null) {
                        userIds.add(userId)
                    }
                }
                if (userIds.isEmpty()) {
                    RequestFactory.createResultRequest(PelvaNixFeatures(list))
                } else {
                    oax.pelvaNix().fetchLocationHistory(userIds).transformOptional { history -> PelvaNixFeatures(withHistory(list, history.data)) }
                }
            }.async(ResultListener { s -> onBuddyBeaconsLoaded(s) })
        }

        /** Each beacon gets the track of its buddy's history message in place of its own geometry. */
        private fun withHistory(beacons: List<PelvaNix>?, history: List<PelvaNixMessage>?): List<PelvaNix>? {
            // Only messages with a track count. When one buddy has several messages, the later one
            // replaces the earlier in the map. Beacons without a matching track are returned
            // unchanged.
            val tracks = history.orEmpty().filter { it.geoJson != null }.associateBy { it.buddy?.id }
            return beacons?.map { beacon ->
                tracks[beacon.message.buddy?.id]?.let { beacon.newBuilder().message(beacon.message.newBuilder().geoJson(it.geoJson).build()).build() } ?: beacon
            }
        }

        override fun onActive() {
            super.onActive()
            scheduleRefresh()
            PelvaNixPreferences.registerListener(application, this)
        }

        override fun onInactive() {
            super.onInactive()
            stopRefresh()
            PelvaNixPreferences.unregisterListener(application, this)
        }

        /**
         * Only the paused-watching list and the location-history switch change what reload
         * queries, so other keys are ignored.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if ("pelvanix_paused_watching_list" == key || "pelvanix_show_location_history_on_map" == key) {
                reload()
            }
        }

        private fun scheduleRefresh() {
            stopRefresh()
            handler.postDelayed({ runScheduledRefresh() }, TimeUnit.SECONDS.toMillis(30L))
        }

        private fun stopRefresh() {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Requests start at rounded zoom 9 and use default caching options.
     */
    class ImagesLiveData(application: Application) : AbstractRequestLiveData<ImageFeatures>(application, 9) {

        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<ImageFeatures>? {
            return oax.map().loadImageSnippets(MapQuery.builder().boundingBox(boundingBox).build()).transform { images -> ImageFeatures(images) }
        }
    }

    /**
     * Keeps only a weak reference to the map. The highlight is re-applied whenever the value, the
     * selected snippet or the filter option changes.
     */
    class InteractiveElementsLiveData(application: Application) : AbstractRequestLiveData<OverlayFilter>(application, 9) {
        private var baseMap: OfflineMapConfig2? = null
        private var mapRef: WeakReference<MapboxMap>? = null
        var selectedSnippetId: String? by Delegates.observable<String?>(null) { _, _, _ -> updateOverlayHighlight() }
        var selectedFilterOption: OverlayFilter.FilterOption? by Delegates.observable<OverlayFilter.FilterOption?>(null) { _, _, _ -> updateOverlayHighlight() }

        override fun setValue(value: OverlayFilter?) {
            super.setValue(value)
            updateOverlayHighlight()
        }

        /**
         * Does nothing until a map is attached and has a style.
         */
        fun updateOverlayHighlight() {
            val map = mapRef?.get()
            if (map != null) {
                val style = map.style
                if (style != null) {
                    value?.applyLayerStyles(map, style, selectedFilterOption, selectedSnippetId)
                }
            }
        }

        /**
         * Only queries when the active overlay is interactive. Otherwise it emits an empty filter,
         * which clears the layer.
         */
        override fun reload() {
            val selectedOverlay = activityOverlay
            if (selectedOverlay != null && selectedOverlay.isInteractive) {
                super.reload()
                return
            }
            value = OverlayFilter()
        }

        /**
         * Without an activity overlay, it resolves at once to an empty filter. Otherwise it loads
         * up to 5000 element ids in the padded box, then loads their snippets and combines them
         * with the overlay.
         */
        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<OverlayFilter>? {
            val selectedOverlay = activityOverlay
                ?: return RequestFactory.createResultRequest(OverlayFilter())
            val query = MapQuery.builder().count(5000).boundingBox(boundingBox).layer(toSearchLayer(selectedOverlay.overlayName)).build()
            return oax.map().loadInteractiveElementIds(query)
                .transform { answer -> answer as IdListAnswer }
                .chainCombine { ids: IdListAnswer ->
                    val module = oax.contents()
                    module.loadOoiSnippets(ids.ids)
                }
                .transformOptional { snippets -> OverlayFilter(selectedOverlay, snippets) }
        }

        /**
         * The highlight is applied before the debounce. The box is enlarged by padding before
         * caching, so a pan of a given size leaves a larger overlap fraction and triggers fewer
         * reloads.
         */
        override fun refresh(zoom: Int, boundingBox: BoundingBox) {
            updateOverlayHighlight()
            val paddedBoundingBox = boundingBox.newBuilder().padding(10000.0).build()
            super.refresh(zoom, paddedBoundingBox)
        }

        /**
         * The overlay counts as changed unless the same base map arrives while the current style
         * is fully loaded and has the same URI. A change clears the cache, emits an empty filter
         * and reloads immediately without the debounce.
         */
        fun updateSelectedMap(selectedMap: OfflineMapConfig2, mapboxMap: MapboxMap) {
            val currentStyle = mapRef?.get()?.style
            var overlayChanged = true
            if (baseMap == selectedMap && currentStyle != null && currentStyle.isFullyLoaded) {
                overlayChanged = currentStyle.uri != mapboxMap.style?.uri
            }
            baseMap = selectedMap
            mapRef = WeakReference(mapboxMap)
            if (overlayChanged) {
                clearBounds()
                setValue(OverlayFilter())
                reload()
            }
        }

        /**
         * Replaces the substring winter_alpine with winter in the raw overlay name; other names
         * pass through unchanged.
         */
        fun toSearchLayer(overlayName: BaseMapOverlay.Name): String {
            return overlayName.mRawValue.replace("winter_alpine", "winter")
        }

        /**
         * The first overlay marked as an activity in the selected base map, or null before any map
         * is set.
         */
        val activityOverlay: BaseMapOverlay?
            get() {
                return baseMap?.overlays?.firstOrNull { overlay -> overlay.isActivity }
            }
    }

    /**
     * Has no requests until setSelection provides an id. Each request asks for 48 objects in the
     * selected categories around that id.
     */
    class NearbyLiveData(application: Application) : AbstractRequestLiveData<NearbyFeatures>(application, 9) {
        private var id: String? = null
        private var selection: MutableList<MapContentOption> = ArrayList()
        private val count = 48

        override fun reload() {
            if (id == null) {
                return
            }
            super.reload()
        }

        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<NearbyFeatures>? {
            val categoryStrings = selection.map { option -> option.value }
            val query = NearbyQuery.builder()
                .id(id)
                .categories(categoryStrings)
                .count(count)
                .bbox(boundingBox)
                .build()
            return oax.nearby().findOois(query, null).transformOptional { oois -> NearbyFeatures(oois) }
        }

        /**
         * A repeated id returns early, even if the options differ. The recommends option is
         * preferred; otherwise the first option is used. An empty list leaves the selection empty.
         */
        fun setSelection(id: String, mapContentOptions: List<MapContentOption>) {
            if (this.id == id) {
                return
            }
            this.id = id
            selection.clear()
            var selectedOption: MapContentOption? = mapContentOptions.firstOrNull { option -> "recommends" == option.value }
            if (selectedOption == null) {
                selectedOption = mapContentOptions.firstOrNull()
            }
            if (selectedOption != null) {
                selection.add(selectedOption)
            }
            reload()
        }

        fun isSelected(mapContentOption: MapContentOption): Boolean {
            for (option in selection) {
                if (option.value == mapContentOption.value) {
                    return true
                }
            }
            return false
        }

        /**
         * Clearing id makes later reloads return early until setSelection is called again.
         */
        fun clearSelection() {
            id = null
            selection.clear()
            setValue(NearbyFeatures())
        }

        /**
         * Options are matched by value. The return value is the new selected state: false after
         * removal, true after adding.
         */
        fun toggleSelection(mapContentOption: MapContentOption): Boolean {
            if (isSelected(mapContentOption)) {
                selection.removeAll { option -> option.value == mapContentOption.value }
                reload()
                return false
            }
            selection.add(mapContentOption)
            reload()
            return true
        }
    }

    /**
     * Two-step load: ids from the nearby search for tours in the selected categories, then the
     * full objects. The listener separately receives relation strings from the id response.
     */
    class RecommendedLiveData(application: Application) : LiveDataBase<RecommendedOois>(application) {
        private var categories: MutableList<RecommendedOois.RecommendedType>
        private var id: String?
        private var listener: RelationsCallback? = null
        private var recommendedRequest: PageableRequest<OoiDetailed>? = null
        private var idRequest: BaseRequest<IdListResponse>? = null

        init {
            this.categories = ArrayList()
            this.id = null
        }

        /**
         * Without an id nothing happens. With no categories, running requests are cancelled and an
         * empty result is emitted.
         */
        override fun reload() {
            if (id == null) {
                return
            }
            if (categories.isEmpty()) {
                recommendedRequest?.cancel()
                idRequest?.cancel()
                value = RecommendedOois(emptyList())
                return
            }
            val query = NearbyQuery.builder()
                .id(id)
                .type(OoiType.TOUR)
                .categories(categories.map { category -> category.rawValue })
                .build()
            recommendedRequest?.cancel()
            idRequest?.cancel()
            idRequest = oax.nearby().findIds(query)
            idRequest?.async(ResultListener { response -> onRecommendedResult(response) })
        }

        /**
         * Removing before adding avoids duplicates and leaves the list in enum declaration order.
         */
        fun selectAllCategories(): Unit {
            for (category in RecommendedOois.RecommendedType.values()) {
                categories.remove(category)
                categories.add(category)
            }
            reload()
        }

        fun setOoiId(id: String): Unit {
            this.id = id
            reload()
        }

        fun isCategorySelected(category: RecommendedOois.RecommendedType): Boolean {
            return categories.contains(category)
        }

        /**
         * Emits an empty result; later reloads do nothing until setOoiId is called.
         */
        fun clearOoiId() {
            id = null
            setValue(RecommendedOois())
        }

        fun toggleCategory(category: RecommendedOois.RecommendedType): Boolean {
            if (isCategorySelected(category)) {
                categories.removeAll { entry -> entry === category }
                reload()
                return false
            }
            categories.add(category)
            reload()
            return true
        }

        fun setRecommendedListener(listener: RelationsCallback?) {
            this.listener = listener
        }

        /**
         * Changes the list without reloading, unlike toggleCategory.
         */
        fun removeCategory(category: RecommendedOois.RecommendedType) {
            categories.remove(category)
        }

        /**
         * The listener is called even when ids is null. Relations come from contextData meta
         * relations. A missing or non-list value becomes empty, and non-string entries are
         * dropped. The listener gets the live categories list, not a copy.
         */
        private fun onRecommendedResult(response: IdListResponse?) {
            var relations: List<*>? = null
            val ids = response?.ids
            if (ids != null) {
                recommendedRequest = oax.contents().loadOois(ids)
                recommendedRequest?.transformOptional { oois -> RecommendedOois(oois) }
                    ?.async(ResultListener { features -> setValue(features) })
            }
            val contextData = response?.contextData
            val meta = contextData?.get("meta") as? HashMap<*, *>
            val relationsValue: Any? = meta?.get("relations")
            if (relationsValue is List<*>) {
                relations = relationsValue
            }
            if (relations == null) {
                relations = emptyList<Any>()
            }
            listener?.onResult(relations.filterIsInstance<String>(), categories)
        }
    }

    class WebcamsLiveData(application: Application) : AbstractRequestLiveData<WebcamSnippets>(application, 9) {

        override fun createRequest(zoom: Int, boundingBox: BoundingBox): BaseRequest<WebcamSnippets>? {
            return oax.map().loadWebcamSnippets(MapQuery.builder().boundingBox(boundingBox).build()).transform { webcams -> WebcamSnippets(webcams) }
        }
    }

    companion object : SingletonHolder<MapContentViewModel, Application>(::MapContentViewModel) {
        private val PREFERENCE_FILE = "user_map_content_preferences"
        private val PREFERENCE_KEY_BUDDY_BEACON = "buddy_beacon_enabled"
        private val PREFERENCE_KEY_MY_MAP = "my_map_enabled"
        private val PREFERENCE_KEY_RECENT_TRACKS = "recent_tracks_enabled"

        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // Both helpers act on the preferences file of the instance from getInstance, so
            // listeners see the buddy beacon, My Map and recent tracks flags.
            val application = context.applicationContext as Application? ?: return
            getInstance(application).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val application = context.applicationContext as Application? ?: return
            getInstance(application).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}

/*
 * Combines snapshots of locally stored offline maps with the user's map configuration into one
 * MapSelection, and sends a local OFFLINE_MAPS_CHANGED broadcast after each rebuild. The inner
 * monitor reloads when offline-map repository broadcasts or download result actions arrive. It
 * reads the repository's maps and id collection and lists the Mapbox regions on the device. It
 * then deletes regions whose map is gone, syncs this device's registration on each map and builds
 * snippets. A failed load is retried with a growing delay. Static companion helpers read the
 * current selection through the application-wide instance.
 */
package app.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.basemap.MapLayerPreferences
import app.util.PlayerHolder
import app.extensions.chainRequest
import app.log.SnippetFactory
import app.map.features.MapSelection
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.offline.OfflineRegionHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class OfflineMapsLiveData(application: Application) :
    CompositeLiveData<MapSelection>(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val offlineMonitor = OfflineMapsMonitor(application)
    /**
     * The user map configuration comes from UserMapsLiveData's getInstance, so it is shared with
     * other users of that object.
     */
    private var registry: UserMapsLiveData = UserMapsLiveData.getInstance(application)

    /**
     * Each helper returns a neutral default (empty list, false, 0 or null) when there is no
     * instance or no selection has been built yet.
     */
    companion object : PlayerHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {
        @JvmStatic
        fun findInstance(context: Context): OfflineMapsLiveData? {
            val applicationContext = context.applicationContext
            // A context whose applicationContext is not an Application yields null, so every
            // helper falls back to its default.
            val application = applicationContext as? Application
            return application?.let { getInstance(it) }
        }

        @JvmStatic
        fun loadSnippets(
            context: Context,
            templateUrl: String,
            boundingBox: BoundingBox
        ): List<OoiSnippet> {
            return findInstance(context)?.value?.filterByTemplateAndBounds(templateUrl, boundingBox) ?: emptyList()
        }

        @JvmStatic
        fun loadRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            return findInstance(context)?.value?.getRoyaltiesForTemplate(templateUrl) ?: emptyList()
        }

        @JvmStatic
        fun containsOoid(context: Context, ooid: String): Boolean {
            return findInstance(context)?.value?.hasOfflineMap(ooid) ?: false
        }

        @JvmStatic
        fun findOfflineId(context: Context, ooiId: String): String? {
            return findInstance(context)?.value?.getLocalOfflineMapId(ooiId)
        }

        @JvmStatic
        fun countOffline(context: Context, singleFilesOnly: Boolean = true): Int {
            return findInstance(context)?.value?.count(singleFilesOnly) ?: 0
        }
    }

    /**
     * Both sources call the same rebuild. The order in which they emit does not matter, because
     * the rebuild waits until both hold values.
     */
    init {
        addSource(offlineMonitor) {
            rebuildValue()
        }
        addSource(registry) {
            rebuildValue()
        }
    }

    /**
     * Returns without touching the value until the monitor snapshot, the registry config and its
     * offline config all exist. For example, a first monitor emission that arrives before the
     * registry has loaded changes nothing. The broadcast is sent after every rebuild that gets
     * past these checks, even if the selection is unchanged.
     */
    private fun rebuildValue() {
        val snapshot = offlineMonitor.value ?: return
        val config = registry.value ?: return
        val offlineConfig = config.getOfflineConfig(application) ?: return
        value = MapSelection(offlineConfig, snapshot.snippets, snapshot.offlineIdCollection)
        LocalBroadcastManager.getInstance(application)
            .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
    }

    override fun onActive() {
        super.onActive()
        // The preference listener is registered only while the object is observed, so preference
        // edits made while it is inactive do not trigger a rebuild.
        MapLayerPreferences.addPreferenceListener(application, this)
    }

    override fun onInactive() {
        super.onInactive()
        MapLayerPreferences.removePreferenceListener(application, this)
    }

    /**
     * The key is ignored, so a change to any preference rebuilds the selection.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        rebuildValue()
    }

    /**
     * The "*" filters match update, create and delete broadcasts for every offline-map id. The
     * extra filter catches download success, cancel and fail actions.
     */
    private inner class OfflineMapsMonitor(application: Application) :
        BroadcastLiveData<OfflineMapsSnapshot>(
            application,
            arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.OFFLINE_MAPS,
                    "*"
                ),
                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.OFFLINE_MAPS,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.OFFLINE_MAPS,
                    "*"
                ),
                IntentFilter().apply {
                    addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
                    addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
                    addAction("com.zendelix.offline.DOWNLOAD_FAIL")
                }
            )
        ) {

        private val handler = Handler(Looper.getMainLooper())
        // An update that arrives while a load is running is dropped, not queued. The guard is
        // cleared only in onLoaded.
        private val loading = AtomicBoolean(false)
        private var retryCount = 0

        override fun onUpdate() {
            if (loading.get()) return
            // A fresh load replaces any pending delayed retry, so the two never run together.
            handler.removeCallbacksAndMessages(null)
            loading.set(true)

            val offlineMapsRepository = RepositoryManager.instance(oax.context)
                .offlineMaps
            offlineMapsRepository.loadOfflineMaps().chainRequest {
                offlineMapsRepository.loadOfflineIdCollection(it)
            }.chain {
                oax.util().block {
                    // chainRequest's result is destructured into the map list and the id
                    // collection loaded for it.
                    val (offlineMaps, offlineIdCollection) = it
                    val offlineManager = OfflineManager.getInstance(application)
                    // If region listing fails or times out, the block yields null, which onLoaded
                    // treats as a failure to retry.
                    val regions = listRegions(offlineManager) ?: return@block null
                    val removedRegions = mutableListOf<String>()
                    val existingRegions = mutableMapOf<String, Pair<OfflineRegion, Set<String>>>()
                    // A region whose metadata holds no convertible offline_map object is neither
                    // kept nor deleted. A region whose map id is missing from the repository list
                    // is queued for deletion. Any other region is kept, together with its textual
                    // sources_regex patterns.
                    regions.forEach { region ->
                        val offlineMapJson =
                            OfflineRegionHelper.readMetadata(region)?.path("offline_map")
                        if (offlineMapJson != null && offlineMapJson.isObject) {
                            val offlineMap = ObjectMappers.getSharedValidatingMapper()
                                .convertValue(offlineMapJson, OfflineMap::class.java)
                            if (offlineMap != null) {
                                val exists = offlineMaps.any {
                                    it.getId() == offlineMap.getId()
                                }
                                if (!exists) {
                                    removedRegions.add(region.id.toString())
                                } else {
                                    val mediaTransformationRegexes =
                                        offlineMapJson.path("sources_regex")
                                    val mediaIds = mutableSetOf<String>()
                                    mediaTransformationRegexes.forEach { regularExpression ->
                                        if (regularExpression.isTextual) {
                                            // Collapses a doubled backslash before d+, so the text
                                            // `a\\d+` becomes `a\d+`. Non-text entries in
                                            // sources_regex are skipped.
                                            mediaIds.add(
                                                regularExpression.textValue().replace(
                                                    "\\\\d+",
                                                    "\\d+"
                                                )
                                            )
                                        }
                                    }
                                    // If two regions carry the same map id, the later one in the
                                    // list overwrites the earlier.
                                    existingRegions[offlineMap.getId()] = region to mediaIds
                                }
                            }
                        }
                    }

                    // Deletion runs before registration, and it is called even when the list is
                    // empty.
                    OfflineRegionHelper.deleteRegions(oax.context, removedRegions)

                    val deviceId = oax.util().uniqueDeviceId()

                    // Register this device on maps stored locally
                    offlineMaps.filter {
                        existingRegions.containsKey(it.getId())
                    }.filterNot {
                        it.getDevices().contains(deviceId)
                    }.forEach {
                        // Each map is updated separately, and the return value of the update call
                        // is not used.
                        it.newBuilder().devices(it.getDevices() + deviceId)
                            .build().let(
                                offlineMapsRepository::update
                            )
                    }

                    // Unregister this device from maps no longer stored locally
                    offlineMaps.filterNot {
                        existingRegions.containsKey(it.getId())
                    }.filter {
                        it.getDevices().contains(deviceId)
                    }.forEach {
                        it.newBuilder().devices(it.getDevices() - deviceId)
                            .build().let(
                                offlineMapsRepository::update
                            )
                    }

                    // Every repository map is passed to the factory, with its region pair or null
                    // when it is not stored locally. Maps for which the factory returns null are
                    // left out.
                    val snippets = offlineMaps.mapNotNull {
                        SnippetFactory.fromOfflineMap(
                            oax.context, it, existingRegions[it.getId()]
                        )
                    }.toList()

                    return@block OfflineMapsSnapshot(snippets, offlineIdCollection)
                }
            }.async(::onLoaded)
        }

        // Turns the asynchronous region-list callback into a blocking wait of up to 20 seconds. It
        // returns null on error, timeout or interrupt, and an empty array when the callback
        // delivers null.
        private fun listRegions(offlineManager: OfflineManager):
            Array<OfflineRegion>? = run {
            var regions: Array<OfflineRegion>? = null
            var countDownLatch = CountDownLatch(1)
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    regions = offlineRegions ?: arrayOf()
                    countDownLatch.countDown()
                }

                override fun onError(error: String) {
                    countDownLatch.countDown()
                }
            })

            try {
                // The await result is not checked, so on timeout regions is still null.
                countDownLatch.await(20000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return@run regions
        }

        // Retry delay grows by 10 seconds every 10 attempts
        private fun scheduleRetry() {
            // retryCount is incremented before the division. Retries 1–9 wait 10 s, retries 10–19
            // wait 20 s, and retry 20 waits 30 s.
            val delay = ((++retryCount / 10L) + 1) * 10000L
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(::onUpdate, delay)
        }

        // A null snapshot is still set as the monitor's value. rebuildValue then returns early, so
        // the last built MapSelection stays in place.
        private fun onLoaded(snapshot: OfflineMapsSnapshot?) {
            if (snapshot == null) scheduleRetry()
            else {
                handler.removeCallbacksAndMessages(null)
                retryCount = 0
            }
            // The retry is posted with a delay, so the loading flag is already clear when the
            // delayed onUpdate runs.
            loading.set(false)
            setValue(snapshot)
        }
    }

    /**
     * Holds the snippets and id collection from one successful load; rebuildValue copies both into
     * the MapSelection.
     */
    class OfflineMapsSnapshot(
        val snippets: List<OoiSnippet>,
        val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
    )
}

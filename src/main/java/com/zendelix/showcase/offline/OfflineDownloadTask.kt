/*
 * Runs one save off the main thread and reports it as DownloadState values. A MAP task creates a
 * tile region in the Mapbox offline store and blocks on a latch until the store's callbacks report
 * completion, an error or a cancel. An OOI task loads the content, stores it in the offline
 * repository, optionally stores its images, creates a related offline map for the content's area
 * if none was given, and then runs the same map save. The state field tracks the latest snapshot,
 * and the listener gets it on each progress step, on success, on failure and on cancel.
 */
package com.zendelix.showcase.offline

import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.utils.TimestampUtils
import android.app.Application
import android.os.AsyncTask
import app.extensions.toLatLngBounds
import app.extensions.toRelatedOoi
import app.geo.bounds.BoundingBoxes
import app.livedata.UserMapsLiveData
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import de.geomobile.tourinfo.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Saves a map area (the region's tiles in the map's offline store, with the offline map as its
 * metadata) or a content (into the offline repository, with its area as an offline map related to
 * it) in the background, reporting its
 * [DownloadState] to the listener. Parameters: MAP (offline map id, LatLngBounds, max zoom or -1),
 * OOI (offline map id, content id, save media).
 */
@Suppress("DEPRECATION")
class OfflineDownloadTask(private val oax: OAX, private val type: OfflineType) : AsyncTask<Any?, DownloadState, DownloadState?>() {

    enum class OfflineType { MAP, OOI }

    interface DownloadListener {
        fun onFail(state: DownloadState)
        fun onProgress(state: DownloadState)
        fun onCancel(state: DownloadState)
        fun onSuccess(state: DownloadState)
    }

    /**
     * Called only from the AsyncTask main-thread callbacks below.
     */
    private var listener: DownloadListener? = null

    @Volatile
    var state: DownloadState? = null
        private set

    fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    private val context get() = oax.context

    /**
     * Parameters are cast by position, so the wrong types or count throw here.
     */
    override fun doInBackground(vararg params: Any?): DownloadState? = when (type) {
        OfflineType.MAP -> saveMap(params[0] as String?, params[1] as LatLngBounds, params[2] as Int)
        OfflineType.OOI -> saveOoi(params[0] as String?, params[1] as String, params[2] as Boolean)
    }

    /**
     * Does nothing before the first state exists; otherwise replaces the snapshot and posts it to
     * onProgressUpdate.
     */
    private fun progress(title: String, percent: Int) {
        state = state?.withProgress(title, percent)
        state?.let { publishProgress(it) }
    }

    private fun saveMap(offlineMapId: String?, bounds: LatLngBounds, maxZoomLimit: Int, ooiId: String? = null): DownloadState? {
        val offlineMap = offlineMapId?.let { RepositoryManager.instance(context).offlineMaps.load(it).sync() }
        // Region -1 and progress -1 until the store creates the region and reports counts. Setting
        // the state before any early return lets onPostExecute still report a failure with a name.
        state = DownloadState(type, offlineMapId, ooiId, -1, offlineMap?.title ?: context.getString(R.string.offline_maps), context.getString(R.string.preparing_download), null, -1)
        val maps = UserMapsLiveData.getInstance(context as Application).value ?: return null
        // Uses the map source recorded in the offline map, or the default offline config when
        // there is no offline map or that source is not found.
        val config = offlineMap?.mapConfig?.let { maps.findMapSource(context, it.name, it.style) } ?: maps.getOfflineConfig(context) ?: return null
        val url = config.offlineUrl ?: return null
        // A limit of 14 with a config maximum of 16 gives 14; -1 gives 16.
        val maxZoom = if (maxZoomLimit >= 0) minOf(maxZoomLimit, config.maxZoom) else config.maxZoom
        val definition = OfflineTilePyramidRegionDefinition(url, bounds, config.minZoom.toDouble(), maxZoom.toDouble(), context.resources.displayMetrics.density)
        val mapper = ObjectMappers.getSharedMapper()
        val metadata = mapper.createObjectNode()
        offlineMap?.let { metadata.set<com.fasterxml.jackson.databind.JsonNode>("offline_map", mapper.valueToTree(it)) }
        // Stores the config's tile URLs as strings in the region metadata alongside the serialised
        // offline map.
        metadata.putArray("sources_regex").apply { config.tileUrls.forEach { add(it) } }

        val done = CountDownLatch(1)
        var region: OfflineRegion? = null
        var failed = false
        OfflineManager.getInstance(context).createOfflineRegion(definition, mapper.writeValueAsBytes(metadata), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                // A region created after cancelling is deleted at once, and the latch is never
                // counted down, so the wait loop ends through isCancelled.
                if (isCancelled) {
                    OfflineRegionHelper.deleteRegions(context, listOf(offlineRegion.id.toString()))
                    return
                }
                region = offlineRegion
                state = state?.withRegionId(offlineRegion.id)
                offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                    override fun onStatusChanged(status: OfflineRegionStatus) {
                        // Integer math: 37 of 200 resources gives 18; -1 while the total is not
                        // yet known.
                        val percent = if (status.requiredResourceCount > 0) (100 * status.completedResourceCount / status.requiredResourceCount).toInt() else -1
                        progress(context.getString(R.string.map_save_offline_in_progress), percent)
                        // Stops the download and detaches the observer before waking the worker,
                        // so no further progress arrives after the result.
                        if (status.isComplete) {
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            offlineRegion.setObserver(null)
                            done.countDown()
                        }
                    }

                    override fun onError(error: OfflineRegionError) {
                        failed = true
                        done.countDown()
                    }

                    override fun mapboxTileCountLimitExceeded(limit: Long) {
                        failed = true
                        done.countDown()
                    }
                })
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }

            override fun onError(error: String) {
                failed = true
                done.countDown()
            }
        })
        // Polls every 200 ms so a cancel ends the wait even though the store gives no callback for
        // it.
        while (!done.await(200, TimeUnit.MILLISECONDS)) {
            if (isCancelled) break
        }
        // Any created region is stopped and deleted, so no partial tiles remain in the store.
        if (isCancelled || failed) {
            region?.let {
                it.setDownloadState(OfflineRegion.STATE_INACTIVE)
                OfflineRegionHelper.deleteRegions(context, listOf(it.id.toString()))
            }
            return null
        }
        // A copy at 100%; state itself keeps the last reported progress.
        return state?.withProgress(context.getString(R.string.map_save_offline_done), 100)
    }

    private fun saveOoi(offlineMapId: String?, ooiId: String, saveMedia: Boolean): DownloadState? {
        // The content id stands in as the name until the content has loaded and its title is
        // known.
        state = DownloadState(type, offlineMapId, ooiId, -1, ooiId, context.getString(R.string.preparing_download), null, -1)
        val ooi = oax.contents().loadOoi(ooiId).sync() ?: return null
        state = DownloadState(type, offlineMapId, ooiId, -1, ooi.title, context.getString(R.string.download_in_progress), null, -1)
        // A fixed halfway mark, since loading and storing report no counts of their own.
        progress(context.getString(R.string.download_in_progress), 50)
        if (isCancelled) return null
        // Converted to the generic IdObject form that the offline repository stores.
        val item = ObjectMappers.getSharedMapper().convertValue(ooi, IdObject::class.java)
        val saved = RepositoryManager.instance(context).offline.createBlocking(item) ?: return null
        if (saveMedia) saveImages(ooi, saved)
        // The content counts as saved through an offline map related to it, with its area's tiles.
        val config = UserMapsLiveData.getInstance(context as Application).value?.getOfflineConfig(context) ?: return null
        // Without a bounding box for the content the task fails, even though the content has
        // already been stored.
        val box = BoundingBoxes.ofSnippet(ooi) ?: return null
        // A given offline map id is used as is; otherwise a new offline map is created, related to
        // the content, covering its box, using the default config's map and zoom range, and
        // stamped with the current time.
        val offlineMap = offlineMapId ?: RepositoryManager.instance(context).offlineMaps.create(OfflineMap.builder()
            .title(ooi.title).relatedObject(ooi.toRelatedOoi()).boundingBoxes(listOf(box))
            .mapConfig(OfflineMapConfig.builder().name(config.baseMap.name).style(config.styleName).type(config.baseMap.mapType).overlayNames(config.overlayNames).build())
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            .minZoom(config.minZoom).maxZoom(config.maxZoom).build()).sync()?.id ?: return null
        // -1 keeps the config's full zoom range, and passing ooiId puts it into the states from
        // here on.
        return saveMap(offlineMap, box.toLatLngBounds(), -1, ooiId)
    }

    /** Stores the content's images with the saved content, so they show without a connection. */
    private fun saveImages(ooi: OoiDetailed, saved: IdObject) {
        val engine = RepositoryManager.instance(context).offline.syncEngine
        // A cancel stops the remaining images, and images without a URL or a stream are skipped.
        // Each stream is closed after it is stored.
        ooi.images.orEmpty().forEach { image ->
            if (isCancelled) return
            val url = oax.image().getImageUrl(image.id) ?: return@forEach
            oax.util().inputStream(Request.Builder().url(url).build()).sync()?.use {
                engine.createMedia(SyncMedia.Type.IMAGE, saved.id, ObjectMappers.getSharedMapper().createObjectNode().put("id", image.id), it)
            }
        }
    }

    /**
     * AsyncTask may deliver several published states at once; only the newest is passed on.
     */
    override fun onProgressUpdate(vararg values: DownloadState) {
        values.lastOrNull()?.let { listener?.onProgress(it) }
    }

    override fun onPostExecute(result: DownloadState?) {
        // A null result becomes a failure carrying the last known state, so the listener learns
        // which download failed; nothing is reported if no state was set yet.
        if (result != null) listener?.onSuccess(result) else state?.let { listener?.onFail(it) }
    }

    /**
     * Reports the last known state, which may carry the region id and percentage reached.
     */
    override fun onCancelled(result: DownloadState?) {
        state?.let { listener?.onCancel(it) }
    }
}

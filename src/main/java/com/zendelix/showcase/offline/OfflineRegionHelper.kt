package com.zendelix.showcase.offline

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers

/**
 * Offline regions of the map's store: their JSON metadata (the saved offline map under
 * "offline_map", its tile URL patterns under "sources_regex") and deleting them by id.
 */
object OfflineRegionHelper {

    /** The region's metadata, or null when it is missing or no JSON. */
    @JvmStatic
    fun readMetadata(region: OfflineRegion): JsonNode? = try {
        region.metadata?.takeIf { it.isNotEmpty() }?.let { ObjectMappers.getSharedMapper().readTree(it) }
    } catch (e: Exception) {
        null
    }

    /** Deletes the regions with the given ids (unknown ids are skipped) and tells the offline maps, as a cancelled download does. */
    @JvmStatic
    fun deleteRegions(context: Context, regionIds: Collection<String>) {
        if (regionIds.isEmpty()) return
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                offlineRegions.orEmpty().filter { it.id.toString() in regionIds }.forEach {
                    it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(SaveOfflineService.IntentAction.CANCEL))
                        }
                        override fun onError(error: String) {}
                    })
                }
            }

            override fun onError(error: String) {}
        })
    }
}

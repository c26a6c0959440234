package com.zendelix.showcase.offline

import android.content.Context
import app.basemap.LocationItems
import com.fasterxml.jackson.databind.node.ObjectNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * After a change of the user's level, the saved map areas get the tile URL patterns
 * ("sources_regex") of their map source in the newly loaded configuration; [update] then runs
 * its callback. Without a level change the callback runs at once.
 */
object OfflineMapUpdater {

    @JvmStatic
    fun update(context: Context, items: LocationItems, lastKnownLevel: Int, currentLevel: Int, onDone: () -> Unit) {
        if (lastKnownLevel == currentLevel) return onDone()
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                offlineRegions.orEmpty().forEach { updateSources(context, items, it) }
                onDone()
            }

            override fun onError(error: String) = onDone()
        })
    }

    private fun updateSources(context: Context, items: LocationItems, region: OfflineRegion) {
        val metadata = OfflineRegionHelper.readMetadata(region) as? ObjectNode ?: return
        val mapper = ObjectMappers.getSharedMapper()
        val mapConfig = metadata.get("offline_map")?.takeIf { it.isObject }?.let { mapper.convertValue(it, OfflineMap::class.java) }?.mapConfig ?: return
        val source = items.findMapSource(context, mapConfig.name, mapConfig.style) ?: return
        metadata.putArray("sources_regex").apply { source.tileUrls.forEach { add(it) } }
        region.updateMetadata(mapper.writeValueAsBytes(metadata), object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
            override fun onUpdate(metadata: ByteArray) {}
            override fun onError(error: String) {}
        })
    }
}

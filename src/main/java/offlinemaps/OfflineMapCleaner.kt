package offlinemaps

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * Start-up upkeep of the offline map database: offline regions whose download never completed
 * (a download interrupted by the process ending) are deleted, then the database is packed.
 */
class OfflineMapCleaner(private val context: Context) {

    fun runMaintenance() {
        val manager = OfflineManager.getInstance(context)
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                offlineRegions?.forEach { region -> deleteIfIncomplete(region) }
                manager.packDatabase(null)
            }

            override fun onError(error: String) {}
        })
    }

    private fun deleteIfIncomplete(region: OfflineRegion) {
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: com.mapbox.mapboxsdk.offline.OfflineRegionStatus?) {
                if (status != null && !status.isComplete && status.downloadState == OfflineRegion.STATE_INACTIVE) {
                    region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {}
                        override fun onError(error: String) {}
                    })
                }
            }

            override fun onError(error: String?) {}
        })
    }
}

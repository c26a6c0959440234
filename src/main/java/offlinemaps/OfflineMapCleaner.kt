/*
 * Lists the offline regions, asks each one for its status, deletes those that are incomplete and
 * inactive, and packs the database once every region has been handled. A shared counter is set to
 * the region count before any status request goes out. Every callback decrements it, whatever its
 * outcome, so the pack runs after the last one.
 */
package offlinemaps

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import java.util.concurrent.atomic.AtomicInteger

/**
 * Start-up upkeep of the offline map database: offline regions whose download never completed
 * (a download interrupted by the process ending) are deleted, then the database is packed.
 */
class OfflineMapCleaner(private val context: Context) {

    /**
     * Set in onList before the per-region work starts, so an early callback cannot bring it to
     * zero too soon.
     */
    private val pending = AtomicInteger()

    private fun finishOne() {
        // Only the call that brings the count to zero packs; with three regions, the third
        // finishOne does.
        if (pending.decrementAndGet() == 0) OfflineManager.getInstance(context).packDatabase(null)
    }

    fun runMaintenance() {
        val manager = OfflineManager.getInstance(context)
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val regions = offlineRegions.orEmpty()
                if (regions.isEmpty()) {
                    manager.packDatabase(null)
                    return
                }
                pending.set(regions.size)
                regions.forEach { region -> deleteIfIncomplete(region) }
            }

            // A failed listing does nothing further, and no pack runs.
            override fun onError(error: String) {}
        })
    }

    private fun deleteIfIncomplete(region: OfflineRegion) {
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: com.mapbox.mapboxsdk.offline.OfflineRegionStatus?) {
                // A region that is still downloading reports an active state and is kept.
                if (status != null && !status.isComplete && status.downloadState == OfflineRegion.STATE_INACTIVE) {
                    region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() { finishOne() }
                        override fun onError(error: String) { finishOne() }
                    })
                } else {
                    finishOne()
                }
            }

            override fun onError(error: String?) { finishOne() }
        })
    }
}

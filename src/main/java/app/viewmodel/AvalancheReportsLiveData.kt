/*
 * Loads avalanche reports for a fixed id list and publishes the result as its value: onUpdate uses
 * the default caching, while refresh forces the UPDATE caching policy.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

class AvalancheReportsLiveData(private val ids: List<String>, application: Application) :
    BroadcastLiveData<List<AvalancheReport>>(application, null) {

    override fun onUpdate() {
        oax.contents().loadAvalancheReports(ids)
            .async {
                value = it
            }
    }

    /**
     * AvalancheReportViewModel.cancelReports calls this to reload past the cache.
     */
    override fun refresh() {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .build()

        oax.contents().loadAvalancheReports(ids, cachingOptions)
            .async {
                value = it
            }
    }
}

/*
 * Loads one tour by id and publishes it as its value; onUpdate uses the default caching, while
 * refresh forces the UPDATE policy with maxStale set to -1.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TourLiveData(
    private val tourId: String,
    application: Application,
) : BroadcastLiveData<Tour>(application) {

    override fun onUpdate() {
        oax.contents().loadTour(tourId)
            .async {
                value = it
            }
    }

    /**
     * TourDetailViewModel.refresh does not call this.
     */
    override fun refresh() {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        oax.contents().loadTour(tourId, cachingOptions)
            .async {
                value = it
            }
    }
}

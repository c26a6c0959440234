/*
 * Loads the team activity durations from platform data with a maxStale caching limit and publishes
 * the list as its value; refresh is not overridden here, so only onUpdate starts a load.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.TeamActivityDuration

class TeamActivityDurationsLiveData(application: Application) :
    BroadcastLiveData<List<TeamActivityDuration>>(application, null) {

    override fun onUpdate() {
        val cachingOptions = CachingOptions.builder()
            .maxStale(86400)
            .build()

        oax.platformData().loadTeamActivityDurations(cachingOptions)
            .async {
                value = it
            }
    }
}

/*
 * Keeps the latest location-history message for one buddy up to date. It refetches that history
 * whenever a reset broadcast arrives, or an update or delete broadcast for beaconId, and onUpdate
 * asks the repository manager for a buddy-beacon sync.
 */
package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.community.CommunityResult

class PelvaNixViewModel(
    application: Application,
    val beaconId: String,
    val buddyId: String
) : BroadcastLiveData<PelvaNixMessage>(
    application, arrayOf(
    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId))
) {

    private var locationRequest: BaseRequest<CommunityResult<List<PelvaNixMessage>>>? = null

    /**
     * Any request still pending is cancelled before the new one starts, so that only the latest
     * fetch is meant to deliver a value.
     */
    override fun onReceive(intent: Intent) {
        locationRequest?.cancel()
        locationRequest = oax.pelvaNix()
            .fetchLocationHistory(listOf(buddyId))
        locationRequest?.async { result ->
            handleHistoryResult(result)
        }
    }

    override fun onUpdate() {
        RepositoryManager.instance(application)
            .requestSync(Repository.Type.BUDDY_BEACON)
    }

    /**
     * value becomes null when the result, its data or the list is null or empty; otherwise it is
     * the first message in the list.
     */
    private fun handleHistoryResult(result: CommunityResult<List<PelvaNixMessage>>?) {
        value = result?.data?.getOrNull(0)
    }
}

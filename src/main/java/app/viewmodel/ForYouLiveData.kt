/*
 * Loads the recommended-for-you answer from the community recommendations API and publishes it as
 * live data, with the broadcast filters the caller passes.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.ForYouAnswer
import app.livedata.BroadcastLiveData

class ForYouLiveData(app: Application, receiverFilters: Array<IntentFilter>) :
    BroadcastLiveData<ForYouAnswer>(app, receiverFilters) {
    override fun onUpdate() {
        oax
            .community()
            .recommendations()
            .loadRecommendedForYou()
            .async {
                setForYouResult(this, it)
            }
    }

    /**
     * Unwraps the data of the community result. A null result or null data sets a null value.
     */
    private fun setForYouResult(liveData: ForYouLiveData, result: CommunityResult<ForYouAnswer>?) {
        liveData.value = result?.data
    }
}

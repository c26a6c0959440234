/*
 * Supplies the "for you" recommendations as LiveData that is created on first request and
 * registered with intent filters for user profile updates and sync manager resets. The view model
 * unregisters it in onCleared. Each onUpdate loads recommendations asynchronously and publishes
 * only the answer's data.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.community.ForYouAnswer

class ForYouViewModel(application: Application) : AndroidViewModel(application) {

    private var forYouLiveData: ForYouLiveData? = null

    override fun onCleared() {
        super.onCleared()

        forYouLiveData?.unregister()
    }

    fun getForYou(): LiveData<ForYouAnswer?> {
        forYouLiveData?.let {
            return it
        }

        val newForYouLiveData = ForYouLiveData(getApplication(), arrayOf(
                // For updating the "for you" feed when current user changes...
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                // ...or on sync manager reset.
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")))

        forYouLiveData = newForYouLiveData

        newForYouLiveData.register()

        return newForYouLiveData
    }

    /**
     * Force refreshes the data.
     */
    fun refresh() {
        // Does nothing until getForYou has created the LiveData; after that it runs the same load
        // that onUpdate always performs.
        forYouLiveData?.onUpdate()
    }

    internal class ForYouLiveData(application: Application, intentFilters: Array<IntentFilter>) : BroadcastLiveData<ForYouAnswer?>(application, intentFilters) {

        override fun onUpdate() {
            oax.community().recommendations().loadRecommendedForYou().async {
                // A null result or missing data sets the value to null, replacing any earlier
                // answer.
                value = it?.data
            }
        }
    }
}

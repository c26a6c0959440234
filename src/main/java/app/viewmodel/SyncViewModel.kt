package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.UserMapsLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

/**
 * View model with a single purpose: To refresh the core dataset after clearing the cache.
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val mutableLoading = MutableLiveData<Boolean?>(null)
    val loading: LiveData<Boolean?>
        get() = mutableLoading

    /**
     * loading is null until the first refresh. It is then true while clearing and resyncing, and
     * false once the block completes.
     */
    fun refresh() {
        mutableLoading.value = true
        oax.util().block { clearAndResync(getApplication()) }.async {
            mutableLoading.value = false
        }
    }

    companion object {

        /**
         * Clears the cached data and requests a forced community sync.
         */
        fun clearAndResync(application: Application) {
            val repositoryManager = RepositoryManager.instance(application)
            OAX(application).clearCache()
            UserMapsLiveData.getInstance(application).clearSettings()
            repositoryManager.safeReset()
            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }
    }
}

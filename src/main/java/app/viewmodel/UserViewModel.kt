/*
 * Provides one cached LiveData of a User. The default local profile id loads through the shared
 * UserProfileLoader. Any other id loads through a detail LiveData piped into a CompositeLiveData
 * that casts each value to User. pause and resume forward refresh and update calls to this
 * LiveData, and for the composite also to its children.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User

class UserViewModel(application: Application) : AndroidViewModel(application) {

    private var userLiveData: BroadcastLiveData<User>? = null

    override fun onCleared() {
        super.onCleared()
        userLiveData?.unregister()
    }

    /**
     * Before loadUser both calls do nothing; the children calls run only for the composite branch.
     */
    fun pause() {
        userLiveData?.refresh()
        (userLiveData as? CompositeLiveData<*>)?.refreshChildren()
    }

    fun resume() {
        userLiveData?.onUpdate()
        (userLiveData as? CompositeLiveData<*>)?.updateChildren()
    }

    fun loadUser(id: String): LiveData<User> {
        // Later calls return the first LiveData even when given a different id.
        userLiveData?.let { return it }

        return if(id == UserProfileRepository.userProfileDefaultLocalId()) {
            val userLiveData = UserProfileLoader.getInstance(getApplication())
            userLiveData.register()
            this.userLiveData = userLiveData
            userLiveData
        } else {
            val userLiveData = BroadcastOoiDetailLiveData(getApplication(), id, OoiType.USER)
            val pipe: CompositeLiveData<User> = CompositeLiveData(getApplication())
            // A detail value that is not a User becomes null.
            pipe.addSource(userLiveData) { pipe.value = it as? User }
            pipe.register()
            this.userLiveData = pipe
            pipe
        }
    }
}

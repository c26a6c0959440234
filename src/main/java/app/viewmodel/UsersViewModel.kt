/*
 * Loads users by id once per view model. The first loadUsers call creates and registers a loader,
 * and later calls return that same loader even for different ids. The loader reads through the
 * content API and publishes the resulting list, or null, as its value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User

class UsersViewModel(application: Application) : AndroidViewModel(application) {

    private var usersLoader: BroadcastLiveData<List<User>>? = null

    override fun onCleared() {
        super.onCleared()

        usersLoader?.unregister()
    }

    fun loadUsers(ids: List<String>): LiveData<List<User>> {
        usersLoader = usersLoader ?: UsersLoader(ids, getApplication()).also { it.register() }

        return usersLoader!!
    }

    private class UsersLoader(
        private val ids: List<String>,
        application: Application
    ) : BroadcastLiveData<List<User>>(application, null) {

        override fun onUpdate() {
            oax.contents()
                .loadUsers(ids)
                .async(::onUsersLoaded)
        }

        /**
         * Unlike onUpdate, which uses the default caching, refresh requests the UPDATE caching
         * policy.
         */
        override fun refresh() {
            oax.contents()
                .loadUsers(
                    ids,
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                )
                .async(::onUsersUpdated)
        }

        private fun onUsersLoaded(users: List<User>?) {
            value = users
        }

        private fun onUsersUpdated(users: List<User>?) {
            value = users
        }
    }
}

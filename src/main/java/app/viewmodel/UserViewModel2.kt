/*
 * Exposes the signed-in user as LiveData from a UserProfileLoader that is registered on first
 * request and unregistered when cleared, and holds an auth request state for callers.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

class UserViewModel2(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as NONE; this class never changes it.
     */
    var requestState: AuthRequestState = AuthRequestState.NONE

    private var userLoader: UserProfileLoader? = null

    override fun onCleared() {
        super.onCleared()

        userLoader?.unregister()
    }

    /**
     * Observe the signed in user
     */
    fun observeUserData(): LiveData<User> {

        userLoader?.let { return it }

        val userLoader = UserProfileLoader.getInstance(getApplication<Application>()).also {
            it.register()
            this.userLoader = it
        }

        return userLoader
    }

    enum class AuthRequestState {
        REQUESTED,
        REQUESTED_WITH_REDIRECT,
        NONE
    }
}

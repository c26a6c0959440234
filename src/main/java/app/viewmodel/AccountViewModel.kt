/*
 * Holds two lazily built live data sources for the signed-in account: the user profile and its
 * connected accounts. Each is created and registered on first request, then reused. Updates and
 * reloads reach only sources that already exist. On clearing, any pending user edit is saved
 * before the sources unregister.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.verbose.User

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private var userData: UserProfileLoader? = null

    fun getAccountUserData(): LiveData<User?> {
        // The null check on the field is the only guard, so every later call shares the one
        // registered loader.
        if (userData != null) return userData!!

        val userLiveData = UserProfileLoader.create(getApplication())
        userLiveData.register()

        userData = userLiveData

        return userLiveData
    }

    fun updateAccountUser(updatedData: User) {
        // Does nothing if getAccountUserData was never called, because no loader exists to take
        // the value.
        userData?.setPendingValue(updatedData)
    }

    private var connectedAccountsData: BroadcastLiveData<List<ConnectedAccount?>?>? = null

    fun getConnectedAccounts(): LiveData<List<ConnectedAccount?>?> {
        if (connectedAccountsData == null) {
            connectedAccountsData = ConnectedAccountsLiveData(getApplication())
            connectedAccountsData!!.register()
        }

        return connectedAccountsData!!
    }

    fun reload() {
        userData?.onUpdate()

        connectedAccountsData?.onUpdate()
    }

    override fun onCleared() {
        super.onCleared()

        // Saving before unregister keeps a pending edit from being dropped when the view model
        // ends.
        if (userData?.isPending == true) {
            userData?.saveNow()
        }
        userData?.unregister()

        connectedAccountsData?.unregister()
    }
}

/*
 * Keeps one pending sync cleanup live data per view model, created and registered on the first
 * getCleanupResult call and unregistered on clear.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData

class PendingSyncViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingSync: BroadcastLiveData<Boolean>? = null

    fun getCleanupResult(): LiveData<Boolean> {
        return if (pendingSync != null) {
            pendingSync!!
        }
        else {
            PendingSyncCleanupLiveData(getApplication()).also {
                it.register()
                pendingSync = it
            }
        }
    }

    /**
     * Reruns the cleanup; before getCleanupResult has been called, this does nothing.
     */
    fun cleanup() {
        pendingSync?.onUpdate()
    }

    override fun onCleared() {
        super.onCleared()
        pendingSync?.unregister()
    }
}

/*
 * Runs the pending sync cleanup, passing the active track id from TrackRecorderSettings, and sets
 * the value to true when it completes; nothing here ever sets false.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings

class PendingSyncCleanupLiveData(application: Application) : BroadcastLiveData<Boolean>(application) {

    override fun onUpdate() {
        RepositoryManager.instance(application)
            .utils()
            .cleanupPendingSyncData(TrackRecorderSettings(application).getActiveTrackId())
            .async {
                value = true
            }
    }
}

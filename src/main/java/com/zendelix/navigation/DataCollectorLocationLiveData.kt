package com.zendelix.navigation

import android.location.Location
import androidx.lifecycle.LiveData
import app.tracking.TrackRecorder
import app.tracking.TrackRecorder.RecorderState
import com.zendelix.datacollector.DataCollectorBundle

/**
 * A live data subclass that listens for locations updates from registered by the given
 * [RouteCourseManager] instance, if the tracker state is _started_.
 *
 * Register / unregister the listener if the live data has become active / inactive.
 */
internal class DataCollectorLocationLiveData(private val routeCourseManager: RouteCourseManager) : LiveData<Location>() {

    /**
     * Only location batches are used; the other callbacks are ignored.
     */
    private val listener: TrackRecorder.TrackingListener = object : TrackRecorder.TrackingListener {
        override fun onStateChanged(previous: RecorderState, current: RecorderState) {
        }

        override fun onTrackingThresholdCrossed(aboveThreshold: Boolean) {
        }

        override fun onGPSSignalStateChanged(hasSignal: Boolean, hadGPSSignal: Boolean) {
        }

        override fun onLocationsUpdated(locations: List<Location>) {
            // Batches delivered while the recorder is not STARTED are dropped, not queued.
            if (isStarted) {
                // Only the newest location of a batch is published. last() throws on an empty
                // list.
                value = locations.last()
            }
        }

        override fun onDataUpdated(data: DataCollectorBundle) {
        }
    }

    override fun onActive() {
        super.onActive()

        // Listens only while observers are active, so inactive periods deliver nothing.
        routeCourseManager.registerListener(listener)
    }

    override fun onInactive() {
        super.onInactive()

        // Unregisters the same instance, so the manager does not keep calling this object.
        routeCourseManager.unregisterListener(listener)
    }

    val isStarted: Boolean
        get() = routeCourseManager.state == RecorderState.STARTED
}

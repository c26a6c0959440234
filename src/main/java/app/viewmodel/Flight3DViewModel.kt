/*
 * Provides the URL of a 3D flight view for a track as LiveData that is created lazily and cached
 * in the view model. The inner LiveData fetches the URL asynchronously each time its base class
 * calls onUpdate. onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData

class Flight3DViewModel(application: Application) : AndroidViewModel(application) {

    private var flightUrlLiveData: Flight3DUrlLiveData? = null

    override fun onCleared() {
        super.onCleared()

        flightUrlLiveData?.unregister()
    }

    fun getFlight3DUrl(id: String, mirror: Boolean): LiveData<String?> {
        // Only the first call's id and mirror are used; later calls get that same instance.
        flightUrlLiveData?.let {
            return it
        }

        val newFlightUrlLiveData = Flight3DUrlLiveData(id, mirror, getApplication())
        flightUrlLiveData = newFlightUrlLiveData

        newFlightUrlLiveData.register()

        return newFlightUrlLiveData
    }

    internal class Flight3DUrlLiveData(private val trackId: String, private val mirror: Boolean, application: Application) : BroadcastLiveData<String?>(application, null) {

        override fun onUpdate() {
            oax.projectX()
                .flight3DUrl(trackId, mirror)
                .async {
                    value = it
                }
        }
    }
}

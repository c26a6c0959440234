/*
 * Creates one LiveData of waypoint icons loaded from platform data, registers it on first request
 * and returns the same instance afterwards. refresh reloads it, and onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.WaypointIcon

class WaypointIconsViewModel(application: Application) : AndroidViewModel(application) {

    private var waypointIcons: BroadcastLiveData<List<WaypointIcon?>?>? = null

    override fun onCleared() {
        super.onCleared()
        waypointIcons?.unregister()
    }

    fun getWaypointIcons(): LiveData<List<WaypointIcon?>?> {
        waypointIcons?.let { return it }
        val waypointIconsLiveData = WaypointIconsLiveData(getApplication())
        waypointIcons = waypointIconsLiveData
        waypointIconsLiveData.register()
        return waypointIconsLiveData
    }

    /**
     * Does nothing until getWaypointIcons has created the LiveData.
     */
    fun refresh() {
        waypointIcons?.onUpdate()
    }

    private class WaypointIconsLiveData(application: Application) : BroadcastLiveData<List<WaypointIcon?>?>(application, null) {

        /**
         * Each load replaces the whole value through postIcons; a null response sets null.
         */
        override fun onUpdate() {
            oax.platformData().loadWaypointIcons()
                .async(::postIcons)
        }

        private fun postIcons(icons: List<WaypointIcon?>?) {
            value = icons
        }
    }
}

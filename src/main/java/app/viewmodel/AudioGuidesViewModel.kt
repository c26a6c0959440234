/*
 * Publishes one LiveData of IDs that depends on the device location. It holds null when there is
 * no location and an empty list when the location is covered by elevation data. Otherwise it holds
 * the IDs returned by a server map query around the location. The LiveData is built once,
 * registered, and then unregistered in onCleared, where the ViewModel's oax requests are also
 * cancelled.
 */
package app.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.geo.ElevationCalculator
import app.extensions.toApiLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.location.LocationProvider
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox

class AudioGuidesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(getApplication())

    private var audioGuidesLiveData: BroadcastLiveData<List<String?>?>? = null

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        audioGuidesLiveData?.unregister()
    }

    fun loadDradeZoIds(): LiveData<List<String?>?> {
        // Repeated calls get the same instance, so the location source is added and registered
        // only once.
        audioGuidesLiveData?.let { return it }
        val compositeLiveData = CompositeLiveData<List<String?>?>(getApplication())
        compositeLiveData.addSource(LocationProvider.locationLiveData(getApplication())) { ll: Location? ->
            if (ll == null) {
                // No location
                compositeLiveData.value = null
            } else if (ElevationCalculator.isCoveredByElevation(getApplication(), ll.toApiLocation())) {
                // No data from us
                compositeLiveData.value = emptyList()
            } else {
                // Check with server if there are audio guides nearby
                val boundingBox = BoundingBox.builder().points(listOf(ll.toApiLocation())).padding(5000.0).build()
                // The box is built around the single current point, padded by 5000.0. The request
                // goes through the composite's own oax, and its result arrives asynchronously in
                // setIds.
                compositeLiveData.oax.map().loadDradeZoIds(MapQuery.builder().boundingBox(boundingBox).build())
                    .async { response: IdListResponse? -> setIds(compositeLiveData, response) }
            }
        }
        // The field is stored so that later calls return this instance and onCleared can
        // unregister it.
        audioGuidesLiveData = compositeLiveData
        compositeLiveData.register()
        return compositeLiveData
    }

    private fun setIds(compositeLiveData: CompositeLiveData<List<String?>?>, idListResponse: IdListResponse?) {
        // A null response sets null, the same value used when there is no location.
        compositeLiveData.value = idListResponse?.ids
    }
}

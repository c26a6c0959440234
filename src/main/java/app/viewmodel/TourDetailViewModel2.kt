/*
 * Wraps a tour detail source for one ID in a CompositeLiveData that copies each value through, and
 * reuses both while the same ID is requested.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import app.livedata.CompositeLiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Returns details of a tour.
 */
class TourDetailViewModel2(application: Application) : AndroidViewModel(application) {

    private var tourDetail: BroadcastLiveData<OoiDetailed>? = null
    private var tourRequest: BroadcastOoiDetailLiveData? = null

    override fun onCleared() {
        super.onCleared()
        tourDetail?.unregister()
    }

    fun getTourDetail(id: String): LiveData<OoiDetailed> {
        val source1 = tourRequest
        val source2 = tourDetail

        // Reuse needs both sources and a matching ID; in any other case the old pair is
        // unregistered before new sources are built.
        if (source1 != null && source1.id == id && source2 != null) {
            return source2
        }

        source2?.unregister()
        source1?.unregister()

        val newSource1 = BroadcastOoiDetailLiveData(getApplication(), id, OoiType.TOUR)
        val newSource2: CompositeLiveData<OoiDetailed> = CompositeLiveData(getApplication())
        // Every value from the detail source is written unchanged to the composite that callers
        // observe.
        newSource2.addSource(newSource1) {
            newSource2.value = it
        }
        // Only the composite is registered; the inner source is attached to it through addSource.
        newSource2.register()

        tourRequest = newSource1
        tourDetail = newSource2

        return newSource2
    }

}

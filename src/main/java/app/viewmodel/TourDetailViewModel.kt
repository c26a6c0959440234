/*
 * Holds the state of a tour detail screen: lazily created live data for the tour, a related tour
 * and team activity durations, plus plain selection state for a duration and a start time. Each
 * live data is registered when created and unregistered in onCleared; the tour and related tour
 * live data are unregistered and replaced when a different id is requested.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TourDetailViewModel(application: Application) : AndroidViewModel(application) {

    private var durationsLiveData: BroadcastLiveData<List<TeamActivityDuration>>? = null
    private var tourLiveData: BroadcastLiveData<Tour>? = null
    private var relatedTourLiveData: BroadcastOoiDetailLiveData? = null
    private val durationSelection = MutableLiveData<Pair<String, String>>()
    private val selectedDurationId = MutableLiveData<Long?>()
    /**
     * Public and mutable, so callers may set it directly as well as through updateStartTime.
     */
    val startTime = MutableLiveData<Long?>()

    /**
     * Created on the first read and reused afterwards; the getter runs on every access, so the
     * null check keeps a single instance.
     */
    val durations: LiveData<List<TeamActivityDuration>>
        get() {
            return if (durationsLiveData != null) {
                durationsLiveData!!
            } else {
                TeamActivityDurationsLiveData(getApplication()).also {
                    durationsLiveData = it
                    it.register()
                }
            }
        }

    fun loadTour(tourId: String): BroadcastLiveData<Tour> {
        if (tourLiveData != null) {
            // Reuse depends on the loaded value's id, not on the id the live data was built with;
            // while the first load is pending the value is null, so a call with the same tourId
            // replaces it.
            if (tourLiveData!!.value?.id == tourId) {
                return tourLiveData!!
            } else {
                tourLiveData!!.unregister()
            }
        }

        return TourLiveData(tourId, getApplication()).also {
            tourLiveData = it
            it.register()
        }
    }

    /**
     * The tour live data is not reloaded here, only the durations and the related tour.
     */
    fun refresh() {
        durationsLiveData?.onUpdate()
        relatedTourLiveData?.onUpdate()
    }

    fun getDurationSelection(): LiveData<Pair<String, String>> = durationSelection

    fun getSelectedDurationId(): LiveData<Long?> = selectedDurationId

    fun setDurationSelection(durationDisplayName: String, durationName: String) {
        durationSelection.value = durationDisplayName to durationName
    }

    fun setSelectedDurationId(id: Long?) {
        selectedDurationId.value = id
    }

    fun updateStartTime(timeInMillis: Long?) {
        startTime.value = timeInMillis
    }

    fun loadRelatedTour(
        relatedTourId: String,
    ): LiveData<OoiDetailed> {
        if (relatedTourLiveData != null) {
            // Compared by the live data's own id property rather than by its loaded value, unlike
            // loadTour.
            if (relatedTourLiveData!!.id == relatedTourId) {
                return relatedTourLiveData!!
            } else {
                relatedTourLiveData!!.unregister()
            }
        }

        return BroadcastOoiDetailLiveData(
            getApplication(),
            relatedTourId,
        ).also {
            it.register()
            relatedTourLiveData = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        durationsLiveData?.unregister()
        tourLiveData?.unregister()
        relatedTourLiveData?.unregister()
    }

}

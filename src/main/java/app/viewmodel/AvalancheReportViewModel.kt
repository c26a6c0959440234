/*
 * Holds the avalanche report live data for a screen, reused while the requested ids stay the same
 * and unregistered on clear; cancelReports and refresh act only once loadReports has run.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

class AvalancheReportViewModel(application: Application) : AndroidViewModel(application) {

    private var reports: BroadcastLiveData<List<AvalancheReport>>? = null
    private var reportIds: List<String>? = null

    fun loadReports(ids: List<String>): LiveData<List<AvalancheReport>> {
        // List equality is by element and order, so asking for [a, b] and then [b, a] builds a new
        // live data.
        if (reports != null && reportIds == ids) {
            return reports!!
        }

        reportIds = ids

        return AvalancheReportsLiveData(ids, getApplication()).also {
            reports = it
            it.register()
        }
    }

    override fun onCleared() {
        super.onCleared()
        reports?.unregister()
    }

    fun cancelReports() {
        reports?.refresh()
    }

    fun refresh() {
        reports?.onUpdate()
    }
}

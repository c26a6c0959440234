/*
 * Exposes details, availability and content reach for one item as lazily created BroadcastLiveData
 * instances, plus a load state for sending a tour to connected accounts. Each getter creates and
 * registers its live data on the first call and returns that same instance afterwards, so
 * arguments to later calls have no effect. refreshAll and loadAll forward to whichever live data
 * exist, and onCleared unregisters them and cancels the oax instance.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.BroadcastLiveData
import app.livedata.BroadcastOoiDetailLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoiDetailsViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadState {
        SHOW,
        BUSY,
        SUCCESS,
        FAIL,
        HIDE
    }

    private val oax = OAX(application)
    private var detailLiveData: BroadcastOoiDetailLiveData? = null
    private var availabilityLiveData: BroadcastLiveData<List<Availability>>? = null
    private var contentReachLiveData: BroadcastLiveData<ContentReachReport>? = null

    /**
     * Starts at SHOW; sendToConnectedAccounts moves it to BUSY, then to SUCCESS or FAIL.
     */
    val state = MutableLiveData(LoadState.SHOW)

    override fun onCleared() {
        super.onCleared()
        detailLiveData?.unregister()
        availabilityLiveData?.unregister()
        contentReachLiveData?.unregister()
        oax.cancel()
    }

    /**
     * A later call with another id or type still returns the live data built for the first id and
     * type.
     */
    fun getAvailability(
            id: String,
            type: OoiType
    ): LiveData<List<Availability>> {
        if (availabilityLiveData != null) {
            return availabilityLiveData!!
        }

        val application = getApplication<Application>()
        val newAvailabilityLiveData = AvailabilityLiveData(id, type, application)
        newAvailabilityLiveData.register()

        availabilityLiveData = newAvailabilityLiveData
        return newAvailabilityLiveData
    }

    fun getContentReach(
            id: String
    ): LiveData<ContentReachReport> {
        if (contentReachLiveData != null) {
            return contentReachLiveData!!
        }

        val application = getApplication<Application>()
        val newContentReachLiveData = ContentReachLiveData(id, application)
        newContentReachLiveData.register()

        contentReachLiveData = newContentReachLiveData
        return newContentReachLiveData
    }

    /**
     * shareId and waycharting go to BroadcastOoiDetailLiveData unchanged; as with the other
     * getters, only the first call's arguments count.
     */
    fun getDetails(
            id: String,
            type: OoiType?,
            shareId: String? = null,
            waycharting: Boolean = false
    ): LiveData<OoiDetailed> {
        if (detailLiveData != null) {
            return detailLiveData!!
        }

        val newDetailLiveData = BroadcastOoiDetailLiveData(
            getApplication(),
            id,
            type,
            shareId,
            waycharting
        )
        newDetailLiveData.register()

        detailLiveData = newDetailLiveData
        return newDetailLiveData
    }

    /**
     * Calls made while a send is BUSY are ignored. The local id is mapped to a backend id inside a
     * background block, the send is chained onto that result, and the outcome is handled in the
     * async callback.
     */
    fun sendToConnectedAccounts(id: String) {
        if (state.value == LoadState.BUSY) {
            return
        }

        state.value = LoadState.BUSY

        oax.util().block<String> { fetchBackendId(id) }
            .chain { backendId ->
                oax.community()
                        .synchronization().sendTourToConnectedAccounts(backendId)
                }
            .async {
                onSendComplete(it)
            }
    }

    private fun fetchBackendId(id: String): String? {
        val repositoryManager = RepositoryManager.instance(getApplication())
        // Yields null when the mapping has no entry for id.
        return repositoryManager.mapLocalIdsToBackendIds(listOf(id))[id]
    }

    private fun onSendComplete(result: Boolean?) {
        // Only an explicit true counts as success; false and null both give FAIL.
        state.value = when (result) {
            true -> LoadState.SUCCESS
            else -> LoadState.FAIL
        }
    }

    /**
     * The content reach live data reloads with the UPDATE caching policy; the other two use the
     * refresh their own classes provide.
     */
    fun refreshAll() {
        detailLiveData?.refresh()
        availabilityLiveData?.refresh()
        contentReachLiveData?.refresh()
    }

    /**
     * Calls onUpdate directly on each live data created so far, which runs a normal load.
     */
    fun loadAll() {
        detailLiveData?.onUpdate()
        availabilityLiveData?.onUpdate()
        contentReachLiveData?.onUpdate()
    }

    class ContentReachLiveData(
            private val id: String,
            application: Application
    ) : BroadcastLiveData<ContentReachReport>(application, null) {

        override fun onUpdate() {
            oax.contentReach()
                .loadReport(id)
                .async {
                    onReportLoaded(it)
                }
        }

        /**
         * Unlike onUpdate, passes an UPDATE caching policy to loadReport.
         */
        override fun refresh() {
            oax.contentReach()
                .loadReport(id, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async {
                    onReportRefreshed(it)
                }
        }

        private fun onReportLoaded(result: ContentReachReport?) {
            value = result
        }

        private fun onReportRefreshed(result: ContentReachReport?) {
            value = result
        }
    }

    class AvailabilityLiveData(
            private val id: String,
            private val type: OoiType,
            application: Application
    ) : BroadcastLiveData<List<Availability>>(application) {

        override fun onUpdate() {
            oax.contents().availability
                    .loadAvailabilities(id, type)
                    .async {
                        onAvailabilityLoaded(it)
                    }
        }

        private fun onAvailabilityLoaded(result: List<Availability>?) {
            value = result
        }
    }
}

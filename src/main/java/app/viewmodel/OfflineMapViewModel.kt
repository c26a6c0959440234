/*
 * Holds one offline map snippet for a screen and republishes it, paired with its
 * OfflineMapSnippetData, on every assignment through the SnippetObserver delegate. start() must
 * run first with a bundle carrying such a snippet, and it then resolves the map source from the
 * user's map list. Download-state changes, renaming and clearing the local region each build a new
 * snippet with builders and assign it. Deletion moves viewState from IDLE to BUSY and then to
 * DELETED or back to IDLE. Repository callbacks go to companion functions that receive the
 * ViewModel explicitly.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.basemap.LocationItems
import app.basemap.OfflineMapConfig2
import app.extensions.observeForeverOnce
import app.livedata.UserMapsLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineRegionHelper
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * ViewModel for a single offline map and its view state
 */
class OfflineMapViewModel(application: Application) : AndroidViewModel(application) {

    enum class ViewState {
        IDLE,
        BUSY,
        DELETED
    }

    /**
     * Starts at IDLE; only deleteOfflineMap and its onDeleted callback change it.
     */
    private val state = MutableLiveData<ViewState>().apply {
        value = ViewState.IDLE
    }

    val viewState: LiveData<ViewState>
        get() = state

    /**
     * Each assignment, even of the same object, runs SnippetObserver.afterChange; the initial null
     * does not, so snippetAndData has no value until the first assignment.
     */
    var snippet: OtherSnippet? by SnippetObserver(this, null)

    fun getSnippetAndData(): LiveData<Pair<OtherSnippet, OfflineMapSnippetData>> = snippetAndData

    private val snippetAndData = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>>()

    /**
     * Stays null until resolveMapSource runs, and it is not LiveData, so observers learn of it
     * only through a snippetAndData republish.
     */
    var mapSource: OfflineMapConfig2?
        private set

    init {
        this.mapSource = null
    }

    /**
     * Read from the published pair, so it is null until a snippet with OfflineMapSnippetData has
     * been assigned.
     */
    fun getMapId() = getSnippetAndData().value?.first?.id

    fun onDownloadStateChanged(offlineDownloadState: DownloadState) {
        // A state with a null offlineMapId() passes, as does one matching the current snippet id;
        // a state for any other map is ignored.
        if (offlineDownloadState.offlineMapId() != null && offlineDownloadState.offlineMapId() != snippet?.id) {
            return
        }

        // The data is captured now, so the callback builds the new snippet data from this
        // snapshot, not from the snippet at callback time.
        val offlineMapSnippetData = snippet?.data as? OfflineMapSnippetData ?: return

        RepositoryManager.instance(getApplication<Application>()).offlineMaps.load(offlineDownloadState.offlineMapId())
            .async { offlineMap ->
                applyLoadedOfflineMap(offlineMapSnippetData, offlineDownloadState, this, offlineMap)
            }
    }

    fun start(bundle: Bundle?) {
        // A second call is a no-op once a snippet is set, so the snippet and the map-source lookup
        // are not replaced.
        if (snippet != null) {
            return
        }

        val newSnippet = if (bundle != null) {
            BundleUtils.getOoiSnippet(bundle, "ooi_snippet") as? OtherSnippet
        } else {
            null
        }
        if (newSnippet != null) {
            snippet = newSnippet

            // Checked after the assignment, so a snippet whose data is of another type has already
            // been published as a null pair when this throws.
            if (snippet?.data !is com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData) {
                throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
            }

            // The user's location items go to resolveMapSource, which fills mapSource and
            // republishes the snippet.
            UserMapsLiveData.instance(
                    getApplication<Application>()
                ).observeForeverOnce { locationItems ->
                resolveMapSource(this, locationItems)
            }
            return
        }

        // Reached for a null bundle or for a bundle whose "ooi_snippet" entry is not an
        // OtherSnippet.
        throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
    }

    @Suppress("unused")
    fun renameOfflineMap(title: String) {
        if (snippet == null) {
            return
        }

        // Load, then update with the new title in applyTitle, then copy the stored title into the
        // snippet in applyUpdatedTitle.
        RepositoryManager.instance(getApplication<Application>()).offlineMaps.load(snippet?.id)
            .async { offlineMap ->
                applyTitle(this, title, offlineMap)
            }
    }

    fun clearLocalOfflineMapId() {
        val offlineMapSnippetData = snippet?.data as? OfflineMapSnippetData
        if (offlineMapSnippetData == null || offlineMapSnippetData.localOfflineMapId == null) {
            return
        }

        // The downloaded regions are deleted first; only then is the local id cleared from the
        // snippet data and the snippet reassigned.
        OfflineRegionHelper.deleteRegions(getApplication<Application>(), listOf(offlineMapSnippetData.localOfflineMapId))

        val newSnippetData = offlineMapSnippetData.newBuilder()
            .localOfflineMapId(null)
            .build()
        snippet = snippet?.newBuilder()?.data(newSnippetData)?.build()
    }

    @Suppress("unused")
    fun deleteOfflineMap() {
        // Stays BUSY until the delete callback sets DELETED or IDLE.
        state.value = ViewState.BUSY
        RepositoryManager.instance(getApplication<Application>()).offlineMaps
            .deleteByIds(listOf(snippet?.id))
            .async { ooiIds ->
                onDeleted(this, ooiIds)
            }
    }

    private class SnippetObserver(private val vm: OfflineMapViewModel, initialValue: OtherSnippet?) :
        ObservableProperty<OtherSnippet?>(initialValue) {

        override fun afterChange(
            property: KProperty<*>,
            oldValue: OtherSnippet?,
            newValue: OtherSnippet?
        ) {
            val newSnippet = newValue
            val newData = newSnippet?.data as? OfflineMapSnippetData

            // A null snippet, or one whose data is not OfflineMapSnippetData, publishes null
            // rather than keeping the old pair.
            vm.snippetAndData.value = if (newSnippet != null && newData != null) {
                Pair(newSnippet, newData)
            } else {
                null
            }
        }
    }

    companion object {
        private fun onDeleted(viewModel: OfflineMapViewModel, ooiIds: List<String>?) {
            // Exactly one returned id counts as deleted: listOf("a") gives DELETED, while null, an
            // empty list or two ids give IDLE.
            viewModel.state.value = if ((ooiIds?.size ?: 0) == 1) ViewState.DELETED else ViewState.IDLE
        }

        private fun applyTitle(
            viewModel: OfflineMapViewModel,
            newTitle: String,
            offlineMap: OfflineMap?
        ) {
            RepositoryManager.instance(viewModel.getApplication<Application>()).offlineMaps
                .update(offlineMap?.newBuilder()?.title(newTitle)?.build())
                .async { updatedOfflineMap ->
                    applyUpdatedTitle(viewModel, updatedOfflineMap)
                }
        }

        private fun applyUpdatedTitle(
            viewModel: OfflineMapViewModel,
            updatedOfflineMap: OfflineMap?
        ) {
            // A null update result leaves the snippet unchanged; otherwise the title the
            // repository returned is used, not the requested one.
            if (updatedOfflineMap != null) {
                val newSnippet =
                    viewModel.snippet?.newBuilder()?.title(updatedOfflineMap.title)
                viewModel.snippet = newSnippet?.build()
            }
        }

        private fun resolveMapSource(viewModel: OfflineMapViewModel, locationItems: LocationItems?) {
            val snippetData = viewModel.snippet?.data as? OfflineMapSnippetData
            // The first lookup uses both the map config name and its style.
            viewModel.mapSource =
                locationItems?.findMapSource(
                    viewModel.getApplication<Application>(),
                    snippetData?.offlineMap?.mapConfig?.name,
                    snippetData?.offlineMap?.mapConfig?.style
                )

            // If no source matches the style, the lookup is repeated with the name alone and a
            // null style.
            if (viewModel.mapSource == null) {
                viewModel.mapSource = (locationItems?.findMapSource(
                    viewModel.getApplication<Application>(),
                    snippetData?.offlineMap?.mapConfig?.name,
                    null
                ))
            }
            // The self-assignment runs SnippetObserver so observers of snippetAndData are notified
            // once mapSource has been set.
            viewModel.snippet = viewModel.snippet
        }

        private fun applyLoadedOfflineMap(offlineMapSnippetData : OfflineMapSnippetData, offlineDownloadState : DownloadState, viewModel: OfflineMapViewModel, offlineMap : OfflineMap?) {
            if (offlineMap == null) {
                return
            }

            // The loaded map replaces the one in the snippet data, and the local id from the
            // download state is stored as its string form.
            val newSnippetData = offlineMapSnippetData.newBuilder()
                .offlineMap(offlineMap)
                .localOfflineMapId(offlineDownloadState.localOfflineMapId().toString()).build()
            viewModel.snippet =
                viewModel.snippet?.newBuilder()?.data(newSnippetData)?.build()
        }
    }
}

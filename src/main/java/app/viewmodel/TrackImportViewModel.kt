/*
 * Reports the progress of importing a track as a tour through LiveData that holds a state and the
 * resulting tour. The LiveData is created and registered on the first getImportStatus call, reset
 * to NONE on each update, and unregistered in onCleared. importTrack moves it to BUSY and then to
 * DONE.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TrackImportViewModel(application: Application) : AndroidViewModel(application) {

    private var importStatus: ImportStatusLiveData? = null

    override fun onCleared() {
        super.onCleared()

        importStatus?.unregister()
    }

    fun importTrack(trackId: String) {
        // Before getImportStatus has been called there is no LiveData, so the import still runs
        // but neither status is recorded.
        importStatus?.value = ImportStatus(ImportState.BUSY, null)

        RepositoryManager.instance(getApplication()).tours
            .importTrack(trackId)
            .async {
                importStatus?.value = ImportStatus(ImportState.DONE, it)
            }
    }

    fun getImportStatus(): LiveData<ImportStatus?> {
        importStatus?.let {
            return it
        }

        val importTrackLiveData = ImportStatusLiveData(getApplication())
        importTrackLiveData.register()
        importStatus = importTrackLiveData
        return importTrackLiveData
    }

    class ImportStatus(val state: ImportState, val tour: Tour?)

    private class ImportStatusLiveData(application: Application) : BroadcastLiveData<ImportStatus?>(application) {

        override fun onUpdate() {
            value = ImportStatus(ImportState.NONE, null)
        }
    }

    enum class ImportState {
        NONE, BUSY, DONE
    }
}

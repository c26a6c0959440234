/*
 * Imports the GPX track at uri into the tours repository whenever BroadcastLiveData calls
 * onUpdate, and publishes the resulting GPXImport as its value.
 */
package app.livedata

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository

class GpxImportLiveData(
    application: Application,
    val uri: Uri,
    private val keepMetadata: Boolean = true
) : BroadcastLiveData<ToursRepository.GPXImport>(application) {

    override fun onUpdate() {
        val gpxImportLiveData = this@GpxImportLiveData

        RepositoryManager.instance(application).tours.importGPXTrack(uri, keepMetadata)
            .async { gpxImport -> onImported(gpxImportLiveData, gpxImport) }
    }

    companion object {
        fun onImported(
            gpxImportLiveData: GpxImportLiveData,
            gpxImport: ToursRepository.GPXImport?
        ) {
            // A null import result is assigned as is, so observers receive null.
            gpxImportLiveData.value = gpxImport
        }
    }
}

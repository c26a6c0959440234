/*
 * Creates loaders that import a GPX track from a URI and export an item as a .gpx file under the
 * app's external files directory. Each loader is registered when created and kept in a field, so
 * repeated calls hand back the same LiveData until onCleared unregisters it. The import loader is
 * reused only for an equal URI. The export loader is created once, and later calls return it
 * whatever their arguments.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.GpxImportLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository.GPXExport
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import java.io.File

class GpxExportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the last import loader; its uri decides whether importGpx can reuse it.
     */
    private var gpxImportLoader: GpxImportLiveData? = null
    private var gpxExportLoader: BroadcastLiveData<GPXExport>? = null

    override fun onCleared() {
        super.onCleared()
        gpxImportLoader?.unregister()
        gpxExportLoader?.unregister()
    }

    fun importGpx(uri: Uri): LiveData<GPXImport> {
        val loader = gpxImportLoader
        // Same URI reuses the running import; a different URI unregisters the old loader first, so
        // only one import is registered at a time.
        if (loader != null && uri == loader.uri) {
            return loader
        }
        loader?.unregister()

        return GpxImportLiveData(getApplication(), uri).also {
            it.register()
            gpxImportLoader = it
        }
    }

    fun exportGpx(id: String, type: OoiType, fileName: String?): LiveData<GPXExport> {
        gpxExportLoader?.let { return it }

        // Each update resolves the target directory, makes sure the GPX subfolder exists, builds
        // the file name, then posts the repository's asynchronous export result.
        val loader: BroadcastLiveData<GPXExport> = object : BroadcastLiveData<GPXExport>(getApplication()) {
            override fun onUpdate() {

                // Build path to directory for export.
                val externalFilesDir = application.getExternalFilesDir(null)
                // getExternalFilesDir returns null when shared storage is unavailable; that case
                // is reported as INVALID_FILE rather than attempting the export.
                if (externalFilesDir == null) {
                    value = GPXExport(null, GPXExport.Error.INVALID_FILE)
                    return
                }

                val builder = File(externalFilesDir, "GPX")

                // Make an 'GPX' subfolder if it's not found.
                if (!builder.exists()) {
                    // mkdirs returning false means the folder could not be made, so the export
                    // stops with INVALID_FILE.
                    val makeFolder = builder.mkdirs()
                    if (!makeFolder) {
                        value = GPXExport(null, GPXExport.Error.INVALID_FILE)
                        return
                    }
                }

                // Make a filename, use the given one by our caller, or use the id.
                val fileExportName = if (fileName != null) {
                    sanitizeFileName(fileName)
                } else {
                    id
                }

                // Shadows the fileName parameter; for example " My: Trip.v2 " becomes "My_
                // Trip_v2.gpx", while a null name with id "t42" gives "t42.gpx".
                val fileName = "$fileExportName.gpx"
                val file = File(builder, fileName)

                RepositoryManager.instance(application).tours.exportGPXTrack(id, file, type).async { gpx ->
                    value = gpx
                }
            }
        }

        loader.register()
        gpxExportLoader = loader
        return loader
    }

    private fun sanitizeFileName(input: String): String {
        var sInput = input
        sInput = sInput.trim() // trim whitespace from both ends
        // The + makes each run of listed characters collapse into a single underscore, so "a..b"
        // becomes "a_b"; dots are included, so the only dot left is the appended extension.
        val pattern = Regex("[/:\"*?<>|.]+")

        return pattern.replace(sInput, "_") // replace all matches with an underscore
    }
}

/*
 * Copies content from source URIs to destination URIs in the background and publishes the list of
 * destinations that were written. FileExportViewModel creates one FileExportLoader on the first
 * loadFiles call, registers it, and returns that same loader on later calls; onCleared unregisters
 * it. The loader's onUpdate runs copyUris in the block step of oax.util() and passes the result to
 * deliver in the async step, which sets it as the LiveData value.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FileExportViewModel(application: Application) : AndroidViewModel(application) {

    class FileExportLoader(private val uris: Map<Uri, Uri>, application: android.app.Application) : BroadcastLiveData<List<Uri>>(application) {

        override fun onUpdate() {
            oax.util().block { copyUris(uris, this) }.async { uriList -> deliver(this, uriList) }
        }

        private fun copyUris(uris: Map<Uri, Uri>, loader: FileExportLoader): List<Uri> {
            val uriList: MutableList<Uri> = ArrayList()

            // Each entry is copied on its own, and an IOException skips only that entry. For
            // example, three pairs whose second destination throws while copying yield a list of
            // the first and third destinations.
            for (next in uris.entries) {
                val src = next.key
                val dst = next.value

                // Destinations that can't be opened are skipped and left out of the result.
                val copyUri: Uri? = try {
                    val stream: OutputStream = loader.application.contentResolver.openOutputStream(dst) ?: continue
                    val input: InputStream? = StreamUtils.getStreamFromUri(loader.application, src)

                    // Opening has already created or truncated the destination, so a
                    // source that cannot be opened leaves an empty file and is left out of the
                    // result.
                    if (input != null) {
                        // use closes both streams even when copyStream throws; the IOException
                        // then reaches the catch below and the destination is left out.
                        input.use { stream.use { StreamUtils.copyStream(input, stream) } }
                        dst
                    } else {
                        stream.close()
                        null
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }

                if (copyUri != null) {
                    uriList.add(copyUri)
                }
            }

            return uriList
        }

        private fun deliver(loader: FileExportLoader, uriList: List<Uri>?) {
            loader.value = uriList
        }

    }

    /**
     * Holds the single loader, which is created on the first loadFiles call and reused after that.
     */
    private var uriLoader: BroadcastLiveData<List<Uri>>? = null

    override fun onCleared() {
        super.onCleared()

        // This pairs with the register call in loadFiles and is skipped when no loader was
        // created.
        uriLoader?.unregister()
    }

    fun loadFiles(uris: Map<Uri, Uri>): LiveData<List<Uri>> {
        // Later calls return the first loader even when uris differs, so a new map is never copied
        // by this view model.
        if (uriLoader != null) {
            return uriLoader as BroadcastLiveData<List<Uri>>
        }

        val loader = FileExportLoader(uris, getApplication())
        loader.register()

        uriLoader = loader

        return loader
    }

}

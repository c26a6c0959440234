/*
 * Fetches a PDF into the app cache and exposes it as LiveData<File>. loadFromUri streams it over
 * HTTP. loadDocument first asks RepositoryManager for a stored stream and falls back to the
 * document's URL. Both paths hand the stream to downloadDocument, which writes it to the file and
 * posts the result. Only one loader exists per view model, and onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.UrlUtils
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

class DocumentFileViewModel(
    application: Application
) : AndroidViewModel(application) {

    // Created on the first load and handed out again on every later call.
    private var fileLoader: BroadcastLiveData<File>? = null

    override fun onCleared() {
        super.onCleared()
        // Undoes the register() call made when the loader was created; it is a no-op if no load
        // was ever started.
        fileLoader?.unregister()
    }

    fun loadFromUri(uri: Uri): LiveData<File> {
        // A later call returns the first loader even if it has another uri, or if the first load
        // came from loadDocument.
        return fileLoader ?: UriDownloadTask(uri, this@DocumentFileViewModel, getApplication()).apply {
            register()
            fileLoader = this
        }
    }

    fun loadDocument(document: Document): LiveData<File> {
        return fileLoader ?: DocumentDownloadTask(this@DocumentFileViewModel, document, getApplication()).apply {
            register()
            fileLoader = this
        }
    }

    /**
     * Each call writes to the same cache/documents/Document.pdf, replacing the previous download.
     * On IOException the stack trace is printed and the block yields null, which is then posted as
     * the value.
     */
    private fun downloadDocument(oax: OAX, inputStream: InputStream): BaseRequest<File> {
        return oax.util().block<File> {
            try {
                val file = File(
                    File(getApplication<Application>().cacheDir, "documents"),
                    "Document.pdf"
                )
                StreamUtils.writeStreamToFile(inputStream, file)
                file
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    private class UriDownloadTask(
        private val uri: Uri,
        private val viewModel: DocumentFileViewModel,
        application: Application
    ) : BroadcastLiveData<File>(application) {
        /**
         * Builds a fresh request on each update, so every update downloads the file again.
         */
        override fun onUpdate() {
            oax.util().inputStream(
                Request.Builder()
                    .url(UrlUtils.ensureHttpUrl(uri.toString()))
                    .build()
            ).chain { inputStream ->
                viewModel.downloadDocument(oax, inputStream!!)
            }.async { file ->
                this.setValue(file)
            }
        }
    }

    private class DocumentDownloadTask(
        private val viewModel: DocumentFileViewModel,
        private val document: Document,
        application: Application
    ) : BroadcastLiveData<File>(application) {
        override fun onUpdate() {
            RepositoryManager.instance(viewModel.getApplication())
                .loadDocument(document.id)
                .chainOptional { inputStream ->
                    if (inputStream == null && document.url != null) {
                        oax.util().inputStream(
                            Request.Builder()
                                .url(UrlUtils.ensureHttpUrl(document.url))
                                .build()
                        )
                    } else {
                        ResultRequest(inputStream)
                    }
                }
                .chain { inputStream ->
                    viewModel.downloadDocument(oax, inputStream!!)
                }
                .async { file ->
                    this.setValue(file)
                }
        }
    }

}

/*
 * Builds one shared content-type LiveData per ViewModel on first request, fetches the project's
 * content types into it, fetches again on refresh, and unregisters it when the ViewModel is
 * cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.project.ContentType

class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {
    private var contentTypes: BroadcastLiveData<List<ContentType>>? = null

    fun getContentTypes(): LiveData<List<ContentType>> {
        // The first call creates, registers and caches the LiveData, and later calls return that
        // same instance.
        return contentTypes ?: return ContentTypesLiveData(getApplication()).apply {
            register()
            contentTypes = this
        }
    }

    override fun onCleared() {
        super.onCleared()
        contentTypes?.unregister()
    }

    fun refresh() {
        // Does nothing until getContentTypes has created the LiveData.
        contentTypes?.onUpdate()
    }

    class ContentTypesLiveData(application: Application) : BroadcastLiveData<List<ContentType>>(application) {
        override fun onUpdate() {
            // The asynchronous result, which may be null, is written into value through
            // postResult.
            oax.project().contentTypes().async { this.postResult(it) }
        }

        private fun postResult(contentTypeList: List<ContentType>?) {
            value = contentTypeList
        }
    }
}

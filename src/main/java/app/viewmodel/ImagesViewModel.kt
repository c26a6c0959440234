/*
 * Holds a single ImagesLiveData per view model: it is created and registered on the first
 * getImages call and unregistered in onCleared. refresh and load forward to it and do nothing
 * before that first call.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.verbose.Image

class ImagesViewModel(application: Application) : AndroidViewModel(application) {

    private var images: BroadcastLiveData<List<Image>?>? = null

    override fun onCleared() {
        super.onCleared()
        images?.unregister()
    }

    fun getImages(id: String, updateIfEmpty: Boolean): LiveData<List<Image>?> {
        // Later calls return the first instance even if id or updateIfEmpty differ.
        return images ?: let {
            val data = ImagesLiveData(id, updateIfEmpty, getApplication())
            data.register()
            images = data
            data
        }
    }

    fun refresh() {
        images?.refresh()
    }

    fun load() {
        images?.onUpdate()
    }
}

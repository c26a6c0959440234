/*
 * Shows a list of images as LiveData: the given list is emitted first, then entries are swapped
 * for updated Image objects that a pager loads for the same ids. The LiveData is built once,
 * registered on creation and unregistered in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.CompositeLiveData
import app.livedata.PagerOoiLiveData
import app.ooi.source.IdDataSource
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.CollectionUtils

/**
 * ViewModel for a [List] of [Image]s. Will query the API to update each item's metadata.
 */
class ImageGalleryViewModel(application: Application) : AndroidViewModel(application) {

    private var images: CompositeLiveData<List<Image>>? = null

    override fun onCleared() {
        super.onCleared()

        images?.unregister()
    }

    fun loadImages(images: List<Image>): LiveData<List<Image>> {

        // Once created, the same LiveData is returned and any later list argument is ignored.
        this.images?.let { return it }

        val dataSource = IdDataSource(CollectionUtils.asIdList(images)).apply {
            setOffset(images.size)
        }

        val pagerData = PagerOoiLiveData(
            getApplication<Application>(), images.size, dataSource
        )

        val imagesLiveData = CompositeLiveData<List<Image>>(getApplication<Application>()).also {
            this.images = it
        }

        // Set before the source is attached, so observers get the given list at once.
        imagesLiveData.value = images

        // Each emission rebuilds from the original list in its order: a loaded Image with a
        // matching id replaces an entry, else it stays; [A, B] with only B' loaded gives [A, B'].
        imagesLiveData.addSource(pagerData) { data ->
            val items = data?.allElements ?: return@addSource

            // Update the OOIs
            imagesLiveData.value = images.map { image ->
                (items.find { it.id == image.getId() } as? Image) ?: image
            }
        }

        imagesLiveData.register()

        return imagesLiveData
    }

}

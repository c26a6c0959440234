/*
 * Uploads an image from a Uri and loads images by id, publishing each result through its own
 * LiveData; both start at null. An upload builds a new item from the Uri and creates it
 * asynchronously, and a successful create requests an image sync. Loading goes through the
 * contents API, and onCleared cancels the SDK instance.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image

class ImageUploadViewModel(application: Application) : AndroidViewModel(application) {

    private val uploadedImage = MutableLiveData<Image?>(null)
    private val imageList = MutableLiveData<List<Image>?>(null)

    private val sdk = OAX(application)

    override fun onCleared() {
        super.onCleared()

        sdk.cancel()
    }

    fun uploadImage(uri: Uri) {
        val context = sdk.context
        val repositoryManager = RepositoryManager.instance(context)
        val imagesRepository = repositoryManager.images

        // The Uri string under image_uri is the only data used to build the new item.
        val bundle = Bundle().apply {
            putString("image_uri", uri.toString())
        }
        val newImage = imagesRepository.newItem(bundle)

        imagesRepository
            .create(newImage)
            .async { createdImage ->
                onImageCreated(repositoryManager, newImage, createdImage)
            }
    }

    private fun onImageCreated(
        repositoryManager: RepositoryManager,
        newImage: Image,
        createdImage: Image?
    ) {
        if (createdImage != null) {
            repositoryManager.requestSync(Repository.Type.IMAGES)
        }

        // The object create returned is published, or null when create failed.
        uploadedImage.value = createdImage
    }

    /**
     * Casting to LiveData exposes the value read-only, so only this class sets it.
     */
    fun getUploadedImage() = uploadedImage as LiveData<Image?>

    fun getImageList() = imageList as LiveData<List<Image>?>

    fun loadImages(ids: List<String>) {
        sdk.contents()
            .loadImages(ids)
            .async { loadedImages ->
                onImagesLoaded(loadedImages)
            }
    }

    /**
     * A null result is published as is, so observers must handle null both before a load and after
     * a failed one.
     */
    private fun onImagesLoaded(loadedImages: List<Image>?) {
        imageList.value = loadedImages
    }
}

/*
 * Supplies the image LiveData for the shared edit ViewModel and applies edits by building a
 * changed copy of the current image and setting it as the repository's pending value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.ImageDetailLiveData
import app.livedata.OoiEditViewModel
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils

/**
 * ViewModel for editing or creating an [Image].
 */
class ImageEditViewModel(application: Application) : EditOoiViewModel<Image, Image.Builder>(application) {
    override fun createRepository(
        application: Application,
        id: String?,
        arguments: Bundle?,
        extras: Bundle?,
    ): OoiEditViewModel<Image> {
        // Extras are copied into a new Bundle, so the LiveData gets its own instance rather than
        // the caller's.
        val newExtras = Bundle()
        if (extras != null) {
            newExtras.putAll(extras)
        }
        var startingValue: Image? = null
        // A starting image is read from the arguments only when standalone_mode is explicitly
        // false; a missing flag counts as standalone and leaves startingValue null.
        if (arguments != null && !arguments.getBoolean("standalone_mode", true)) {
            startingValue = BundleUtils.getImage(arguments, "image")
        }
        return ImageDetailLiveData(application, id, startingValue, newExtras)
    }

    override fun applyBuilder(builderBlock: (Image.Builder, Image) -> Unit) {
        // The builder block runs on the image the repository delivers to this observer.
        repository.observeForeverOnce { image: Image? -> applyEdit(builderBlock, this@ImageEditViewModel, image) }
    }

    private fun applyEdit(
        builderBlock: (Image.Builder, Image) -> Unit,
        imageEditViewModel: ImageEditViewModel,
        image: Image?,
    ) {
        // A null image leaves the pending value unchanged.
        if (image == null) return
        val newBuilder = image.newBuilder()
        builderBlock(newBuilder, image)
        imageEditViewModel.repository.setPendingValue(newBuilder.build())
    }
}

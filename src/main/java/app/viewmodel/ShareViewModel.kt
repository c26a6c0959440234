/*
 * Produces a share image for an object and reports progress through a single ShareState LiveData
 * that starts as IDLE. Both share methods set BUSY, ask OAGlide to load a SocialShareImage of
 * sideLength by sideLength in the user's unit system, and finish with SUCCESS or ERROR from the
 * Glide target callbacks. shareImage saves the bitmap with ImageFileUtils. shareImageFile instead
 * writes the bitmap into the cache, then waits for the sharing link from loadShareable, so its
 * SUCCESS state carries both the file and the link URL. The shareable loader is created once per
 * view model and unregistered in onCleared.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.observeForeverOnce
import app.format2.FormatterFactory
import app.image.ImageFileUtils
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.ShareOoiStoriesDialog.ShareTarget
import units2.UnitSystem
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.IOException

class ShareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The file and url are set only on the SUCCESS state from shareImageFile, and appType only on
     * the two SUCCESS states; BUSY, ERROR and IDLE leave all three null.
     */
    class ShareState(
        val state: ShareStatus,
        val file: File?,
        val appType: ShareTarget?,
        val url: String? = null
    ) {

        enum class ShareStatus {

            IDLE, BUSY, SUCCESS, ERROR

        }

    }

    private var shareableLoader: BroadcastLiveData<ShareableObject>? = null

    /**
     * Because the LiveData starts as IDLE, observers receive a state before any share begins.
     */
    private val stateLiveData = MutableLiveData(ShareState(ShareState.ShareStatus.IDLE, null, null))

    val state: LiveData<ShareState>
        get() = stateLiveData

    override fun onCleared() {
        super.onCleared()
        shareableLoader?.unregister()
    }

    fun loadShareable(id: String): LiveData<ShareableObject> {
        // Later calls return the first loader even for a different id, so the link always belongs
        // to the first id requested.
        if (shareableLoader != null) {
            return shareableLoader as BroadcastLiveData<ShareableObject>
        }

        val loader = object : BroadcastLiveData<ShareableObject>(getApplication()) {

            override fun onUpdate() {
                // The loaded object becomes the LiveData value through setValue in the async
                // callback, and onShareableLoaded later reads it from there.
                RepositoryManager.instance(this@ShareViewModel.getApplication<Application>()).utils().loadSharingLink(id).async { setValue(it) }
            }

        }
        loader.register()

        shareableLoader = loader
        return loader
    }

    fun shareImage(context: Context, ooiId: String, imageId: String?, sideLength: Int, appType: ShareTarget) {
        // Setting BUSY clears any file, target and url left from an earlier result.
        stateLiveData.value = ShareState(ShareState.ShareStatus.BUSY, null, null)

        // The image uses imperial distances only when the formatter resolves to
        // UnitSystem.IMPERIAL; for every other unit system the flag is false.
        OAGlide.with(context).asBitmap()
            .load(SocialShareImage.builder(ooiId)
                .imageId(imageId)
                .maintainAspect(sideLength, sideLength)
                .distanceUnitTypeImperial(FormatterFactory.create(context).resolveUnitSystem() == UnitSystem.IMPERIAL)
                .build())
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        val saved = ImageFileUtils.saveImage(context, bitmap)

                        // A false return from saveImage is handled like an IOException: the state
                        // becomes ERROR with no target.
                        if (saved) {
                            stateLiveData.value = ShareState(ShareState.ShareStatus.SUCCESS, null, appType)
                        } else {
                            stateLiveData.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                        }
                    } catch (ioException: IOException) {
                        ioException.printStackTrace()
                        stateLiveData.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    stateLiveData.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                }

            })
    }

    fun shareImageFile(context: Context, ooiId: String, imageId: String?, sideLength: Int, appType: ShareTarget) {
        stateLiveData.value = ShareState(ShareState.ShareStatus.BUSY, null, null)

        OAGlide.with(context).asBitmap()
                .load(SocialShareImage.builder(ooiId)
                .imageId(imageId)
                .maintainAspect(sideLength, sideLength)
                .distanceUnitTypeImperial(FormatterFactory.create(context).resolveUnitSystem() == UnitSystem.IMPERIAL)
                .build())
                .into(object : SimpleTarget<Bitmap>() {

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            val inputStream = StreamUtils.bitmapAsInputStream(bitmap, false)
                            // Every call writes to the same path, share/share.jpg under the cache
                            // directory.
                            val file = File(File(context.cacheDir, "share"), "share.jpg")

                            StreamUtils.writeStreamToFile(inputStream, file)

                            // SUCCESS is posted only after the shareable emits, so observers see
                            // BUSY until the link arrives. A null shareable still gives SUCCESS,
                            // with a null url.
                            loadShareable(ooiId).observeForeverOnce { shareable -> onShareableLoaded(this@ShareViewModel, file, appType, shareable) }
                        } catch (ioException: IOException) {
                            ioException.printStackTrace()
                            stateLiveData.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        stateLiveData.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                    }

                })
    }

    private fun onShareableLoaded(viewModel: ShareViewModel, file: File, appType: ShareTarget, shareable: ShareableObject?) {
        // viewModel is always this@ShareViewModel, passed from the callback in shareImageFile.
        viewModel.stateLiveData.value = ShareState(ShareState.ShareStatus.SUCCESS, file, appType, shareable?.url)
    }

}

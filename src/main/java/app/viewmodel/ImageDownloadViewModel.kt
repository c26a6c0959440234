/*
 * Downloads a batch of images as bitmaps and saves each one to a file named after its id,
 * publishing progress through LiveData. loadImages replaces the batch: it cancels pending
 * requests, records the ids and starts one Glide target per id. Each target removes itself from
 * the pending list when its bitmap arrives, then calls notifyUpdate. Progress is therefore derived
 * as the number of ids minus the number of targets still pending.
 */
package app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.image.ImageFileUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage

class ImageDownloadViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * With five ids and two still pending, this holds isDownloading true, done 3 and total 5.
     */
    class DownloadProgress(val isDownloading: Boolean, val done: Int, val total: Int)

    private val requests = OAGlide.with(application)
    private val state = MutableLiveData<DownloadProgress>()
    private val ids = ArrayList<String>()
    /**
     * Holds only the requests that are still pending, so its size is the number of unfinished
     * downloads.
     */
    private val targets = ArrayList<Target<*>>()

    override fun onCleared() {
        super.onCleared()
        cancelDownloads()
    }

    fun getState(): MutableLiveData<DownloadProgress> = state

    private fun cancelDownloads() {
        ids.clear()
        for (target in targets) requests.clear(target)
        targets.clear()
    }

    fun notifyUpdate() {
        state.setValue(DownloadProgress(!targets.isEmpty(), ids.size - targets.size, ids.size))
    }

    fun loadImages(imageIds: List<String>) {
        // The same set of ids, in any order, leaves the running batch untouched; an empty list
        // while nothing is loaded also returns here, without an update.
        if (ids.containsAll(imageIds) && imageIds.containsAll(ids)) return
        // Clears the old ids and requests first, so counts never mix two batches.
        cancelDownloads()
        ids.addAll(imageIds)
        for (s in ids) {

            val t = object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The file name comes from the id captured for this target.
                    ImageFileUtils.saveImage(getApplication(), resource, "$s.jpg")
                    // Removal must come before notifyUpdate, or the finished image would still
                    // count as pending.
                    targets.remove(this)
                    notifyUpdate()
                }
            }

            targets.add(t)
            requests.asBitmap()
                .load(OAImage.builder(s).originalImage().build())
                .into(t)
        }
        // Emits the starting state; with nothing finished yet, done is 0.
        notifyUpdate()
    }
}

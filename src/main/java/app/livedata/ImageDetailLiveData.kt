/*
 * Edits one image, either loaded by id and kept current through repository broadcasts, or given
 * directly as a fixed Image. With a fixed image, no broadcast filters are registered. Saving skips
 * the superclass and resets, updates re-post that image, and submitting reports whether a value
 * was saved. Without one, save, update and submit all defer to OoiEditViewModel.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ImageDetailLiveData(
    application: Application,
    ooiId: String?,
    private val image: Image?,
    bundle: Bundle?
) : OoiEditViewModel<Image>(
    application,
    RepositoryManager.instance(application).getImages(),
    RepositoryManager.instance(application).getForeignImages(),
    ooiId,
    bundle,
    filters = if (image != null) {
        // A given image is not updated by broadcasts.
        arrayOf()
    } else if (ooiId != null) {
        // With an id, listens for sync resets plus updates and deletes of that id in both the
        // image and foreign POI repositories.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // Add images update and delete filters
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, ooiId),
            // Add foreign POI update and delete filters
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId)
        )
    } else {
        // Accept all image updates
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*")
        )
    })
{

    override fun applyChanges(data: Image, block: OoiDetailedBuilder<*, *>.() -> Unit): Image {
        // Returns a modified copy built from the image's own builder.
        return data.newBuilder().apply(block).build()
    }

    override fun save(sync: Boolean, noValueUpdate: Boolean, onDone: (() -> Unit)?) {
        if (image == null) {
            super.save(sync, noValueUpdate, onDone)
        } else {
            // Queues the done callback in pendingActions instead of calling it here.
            onDone?.run(pendingActions::add)
            reset()
        }
    }

    override fun onUpdate() {
        image?.run {
            // Every update re-posts the fixed image, so broadcasts cannot replace it.
            postValue(this)
        } ?: super.onUpdate()
    }

    override fun submitChanges(): Boolean {
        // For a fixed image, this is true only if setPendingValue stored a value since the last
        // reset or flush.
        return if (image == null) super.submitChanges() else hasSavedValue
    }
}

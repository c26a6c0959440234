/*
 * Edits a track through a repository created from the given id and arguments, and separately loads
 * and edits the user's profile. Edits go through applyBuilder, which waits once for the current
 * track, rebuilds it and stores the result as a pending value. On clearing, a pending profile
 * change is saved before its loader is unregistered.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.allowTrackSync
import app.extensions.isTrackSyncAllowed
import app.extensions.observeForeverOnce
import app.extensions.pathMetrics
import app.livedata.OoiEditViewModel
import app.livedata.TracksLiveData
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User

open class TrackEditViewModel(application: Application) : EditOoiViewModel<Track, Track.Builder>(application) {

    private var userLoader: UserProfileLoader? = null

    /**
     * Saves a pending profile change first; unregistering alone would leave it unsaved.
     */
    override fun onCleared() {
        super.onCleared()

        userLoader?.let { loader ->
            if (loader.isPending) {
                loader.saveNow()
            }
        }

        userLoader?.unregister()
    }

    override fun applyBuilder(block: (Track.Builder, Track) -> Unit) {
        // Observes just once for the current track; a null value skips the edit, otherwise the
        // rebuilt track becomes the repository's pending value.
        repository.observeForeverOnce { value ->
            if (value == null) {
                return@observeForeverOnce
            }

            val builder = value.newBuilder()
            block(builder, value)
            repository.setPendingValue(builder.build())
        }
    }

    /**
     * Returns a copy with track sync allowed only if it was not already allowed; otherwise returns
     * null.
     */
    override fun applyUpdate(current: Track): Track? {
        if (!current.isTrackSyncAllowed()) {
            val builder = current.newBuilder()
            // Allow syncing of this track.
            return builder.allowTrackSync(true).build()
        }

        return null
    }

    /**
     * Returns false if no detailed track is loaded, it has no original path, or metrics cannot be
     * computed from the merged path.
     */
    fun replaceWithOriginalPath(): Boolean {
        val detailToEdit = detailed.value ?: return false
        val originalPath = detailToEdit.path.original ?: return false

        val mergedPath = detailToEdit.path
            .newBuilder()
            .meta(originalPath.meta)
            .segments(originalPath.segments)
            .original(originalPath)
            .build()

        // Metrics are recomputed from the original path, but the current speed is kept.
        val metrics = mergedPath.pathMetrics()
            ?.newBuilder()
            ?.speed(detailToEdit.metrics.speed)
            ?.build() ?: return false

        // The edit is applied through applyBuilder, so true only means it was scheduled, not that
        // the pending value is already set.
        applyBuilder { update, _ ->
            update.point(mergedPath.point)
            update.path(mergedPath)
            update.bbox(mergedPath.bbox)
            update.metrics(metrics)
        }

        return true
    }

    fun getUser(): LiveData<User> {
        userLoader?.let { return it }

        return UserProfileLoader.create(getApplication()).also {
            it.register()
            userLoader = it
        }
    }

    fun refreshUser() {
        userLoader?.refresh()
    }

    fun updateUserData(updatedData: User) {
        // Has no effect until getUser has created the loader.
        userLoader?.setPendingValue(updatedData)
    }

    override fun createRepository(
        application: Application,
        id: String?,
        savedStateBundle: Bundle?,
        arguments: Bundle?,
    ): OoiEditViewModel<Track> {
        // The repository is built from the id and arguments only; the saved state bundle is not
        // passed on.
        return TracksLiveData(application, id, arguments)
    }

}

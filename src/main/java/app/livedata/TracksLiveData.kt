/*
 * Supplies a LiveData of Track objects, handing the repositories of own tracks and of foreign
 * tracks, the optional id and bundle, and a set of intent filters to OoiEditViewModel. The filters
 * are derived from the id unless the caller passes its own, and edits are applied by rebuilding
 * the track through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * A caller-supplied intentFilters array replaces the derived one entirely; it is spread into the
 * superclass's vararg parameter.
 */
class TracksLiveData(
        application: Application,
        ooiId: String? = null,
        bundle: Bundle? = null,
        intentFilters: Array<IntentFilter> = buildFilters(ooiId)
) : OoiEditViewModel<Track>(
        application, RepositoryManager.instance(application).tracks, RepositoryManager.instance(application).foreignTracks, ooiId, bundle, *intentFilters
) {
    companion object {
        /**
         * Intent filters for sync manager resets and for updates and deletions of the given track (own or foreign),
         * or of all own tracks if [ooiId] is null
         */
        private fun buildFilters(ooiId: String?): Array<IntentFilter> {
            // With an id the result holds six filters, adding foreign-track update and delete;
            // with a null id only four, with "*" passed as the id.
            return if (ooiId != null) {
                arrayOf(
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId)
                )
            } else {
                // Without an id, watch all own tracks
                arrayOf(
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
                )
            }
        }
    }

    /**
     * Runs block on the builder from data.newBuilder() and returns what build() produces.
     */
    override fun applyChanges(data: Track, block: OoiDetailedBuilder<*, *>.() -> Unit): Track {
        return data.newBuilder().apply(block).build()
    }
}

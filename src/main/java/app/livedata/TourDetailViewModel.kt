/*
 * Backs a tour detail screen by passing the tour and foreign-tour repositories, the id, the saved
 * bundle and broadcast filters to OoiEditViewModel. The filters are fixed at construction from
 * whether an id was given, and edits rebuild the tour through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * Both repositories are passed, and when an id is given the filters likewise cover both TOURS and
 * FOREIGN_TOURS. filtersFor is a companion call because supertype constructor arguments run before
 * the instance exists.
 */
class TourDetailViewModel(
    application: Application,
    ooiId: String?,
    bundle: Bundle?
) : OoiEditViewModel<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    RepositoryManager.instance(application).foreignTours,
    ooiId,
    bundle,
    *Companion.filtersFor(ooiId)
) {
    /**
     * Runs block on the builder taken from data and returns the tour it builds.
     */
    override fun applyChanges(data: Tour, block: OoiDetailedBuilder<*, *>.() -> Unit): Tour {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    companion object {
        /**
         * With an id, the filters are the two reset actions plus update and delete for that id in
         * TOURS and FOREIGN_TOURS, six in all. With a null id, they are the reset actions and only
         * the TOURS pair keyed by "*", four in all, so foreign-tour broadcasts are not matched.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TOURS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TOURS,
                        ooiId
                    ),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.FOREIGN_TOURS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.FOREIGN_TOURS,
                        ooiId
                    )
                )
            } else {
                // No id given: use the wildcard id
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TOURS,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TOURS,
                        "*"
                    )
                )
            }
        }
    }
}

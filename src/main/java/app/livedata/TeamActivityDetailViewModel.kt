/*
 * Backs a team activity detail screen by passing the team activity repository, no foreign
 * repository, the id, the saved bundle and broadcast filters to OoiEditViewModel. Edits rebuild
 * the activity through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

/**
 * With no foreign repository passed, only TEAM_ACTIVITIES broadcasts are filtered. The filters
 * come from a companion call because supertype arguments run before the instance exists.
 */
class TeamActivityDetailViewModel(
    application: Application,
    ooiId: String?,
    bundle: Bundle?
) : OoiEditViewModel<TeamActivity>(
    application,
    RepositoryManager.instance(application).teamActivities,
    null,
    ooiId,
    bundle,
    *Companion.filtersFor(ooiId)
) {
    /**
     * Runs block on the builder taken from data and returns the team activity it builds.
     */
    override fun applyChanges(data: TeamActivity, block: OoiDetailedBuilder<*, *>.() -> Unit): TeamActivity {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    companion object {
        /**
         * Both branches give four filters: the two reset actions plus update and delete for
         * TEAM_ACTIVITIES. They are keyed by the given id, or by "*" when the id is null.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TEAM_ACTIVITIES,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TEAM_ACTIVITIES,
                        ooiId
                    )
                )
            } else {
                // No id given: use the wildcard id
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TEAM_ACTIVITIES,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TEAM_ACTIVITIES,
                        "*"
                    )
                )
            }
        }
    }
}

/*
 * Backs a social group detail screen by passing the social group repository, no foreign
 * repository, the id, the saved bundle and broadcast filters to OoiEditViewModel. Edits rebuild
 * the group through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

/**
 * The second repository is null here, whereas the basket, task and tour models pass a foreign one.
 * filtersFor is a companion call because supertype arguments run before the instance exists.
 */
class SocialGroupDetailViewModel(
    application: Application,
    ooiId: String?,
    bundle: Bundle?
) : OoiEditViewModel<SocialGroup>(
    application,
    RepositoryManager.instance(application).socialGroups,
    null,
    ooiId,
    bundle,
    *Companion.filtersFor(ooiId)
) {
    /**
     * Runs block on the builder taken from data and returns the social group it builds.
     */
    override fun applyChanges(data: SocialGroup, block: OoiDetailedBuilder<*, *>.() -> Unit): SocialGroup {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    companion object {
        /**
         * Both branches give four filters: the two reset actions plus update and delete for
         * SOCIAL_GROUPS. They are keyed by the given id, or by "*" when the id is null.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.SOCIAL_GROUPS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.SOCIAL_GROUPS,
                        ooiId
                    )
                )
            } else {
                // No id given: use the wildcard id
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.SOCIAL_GROUPS,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.SOCIAL_GROUPS,
                        "*"
                    )
                )
            }
        }
    }
}

/*
 * Backs a basket detail screen by passing the basket and foreign-basket repositories, the id, the
 * saved bundle and a set of broadcast filters to OoiEditViewModel. The filters are fixed at
 * construction from whether an id was given, and edits rebuild the basket through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * filtersFor lives in the companion because supertype constructor arguments are evaluated before
 * the instance exists, so no instance member can be called there. The spread operator hands the
 * array over as separate vararg entries.
 */
class BasketDetailViewModel(
    application: Application,
    ooiId: String?,
    bundle: Bundle?
) : OoiEditViewModel<Basket>(
    application,
    RepositoryManager.instance(application).baskets,
    RepositoryManager.instance(application).foreignBaskets,
    ooiId,
    bundle,
    *Companion.filtersFor(ooiId)
) {
    /**
     * Runs block on the builder taken from data and returns the basket that builder produces.
     */
    override fun applyChanges(data: Basket, block: OoiDetailedBuilder<*, *>.() -> Unit): Basket {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    companion object {
        /**
         * With an id, the filters are the two reset actions plus update and delete filters for
         * that id in both BASKETS and FOREIGN_BASKETS, six in all. With a null id, they are the
         * reset actions and only the BASKETS pair keyed by "*", four in all, so no foreign-basket
         * broadcast is matched.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.BASKETS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.BASKETS,
                        ooiId
                    ),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.FOREIGN_BASKETS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.FOREIGN_BASKETS,
                        ooiId
                    )
                )
            } else {
                // No id given: use the wildcard id
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.BASKETS,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.BASKETS,
                        "*"
                    )
                )
            }
        }
    }
}

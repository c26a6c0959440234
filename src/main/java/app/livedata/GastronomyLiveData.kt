/*
 * Edits one gastronomy through OoiEditViewModel, using the gastronomies and foreign gastronomies
 * repositories from RepositoryManager. The broadcast filters are fixed at construction from
 * whether an id is given, and applyChanges turns an edit block into a new Gastronomy.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class GastronomyLiveData constructor(
    application: Application,
    ooiId: String?,
    savedInstanceState: Bundle?
) : OoiEditViewModel<Gastronomy>(application,
    RepositoryManager.instance(application).gastronomies,
    RepositoryManager.instance(application).foreignGastronomies,
    ooiId, savedInstanceState, *run {
        /**
         * With an id: both sync manager resets, plus update and delete filters for this id in the
         * own and the foreign gastronomies repositories, six filters in all.
         */
        if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId))
        } else {
            // Without an id: the two resets plus update and delete filters built with "*" for the
            // own gastronomies repository only.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"))
        }
    }
) {
    // Gets a builder from data, runs the block on it and returns the built result.
    override fun applyChanges(data: Gastronomy, block: OoiDetailedBuilder<*, *>.() -> Unit): Gastronomy {
        val builder = data.newBuilder()

        builder.block()

        return builder.build()
    }
}

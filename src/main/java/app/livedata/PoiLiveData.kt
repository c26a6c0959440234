/*
 * Edits one POI through OoiEditViewModel, with the POIs and foreign POIs repositories from
 * RepositoryManager as its sources. The constructor chooses the broadcast filters once, from
 * whether an id is given, and applyChanges produces a new Poi from an edit block.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiLiveData constructor(
    application: Application,
    ooiId: String?,
    savedInstanceState: Bundle?,
) : OoiEditViewModel<Poi>(application,
    RepositoryManager.instance(application).pois,
    RepositoryManager.instance(application).foreignPois,
    ooiId, savedInstanceState, *run {
        /**
         * Given an id, both sync manager resets are watched, plus update and delete events for
         * that id in the own and the foreign POI repositories.
         */
        if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId))
        } else {
            // Without an id, only the resets and the "*" update and delete filters of the own POI
            // repository are watched.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"))
        }
    }
) {
    // Runs block on a builder taken from data and returns the built Poi.
    override fun applyChanges(data: Poi, block: OoiDetailedBuilder<*, *>.() -> Unit): Poi {
        val builder = data.newBuilder()

        builder.block()

        return builder.build()
    }
}

/*
 * Publishes a parent's conditions as this LiveData's value, reloading them from the conditions
 * repository each time onUpdate runs.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.verbose.Condition

/**
 * Reloads the conditions of parentId whenever onUpdate runs. Each result is published in full.
 */
class ConditionsLiveData(
    private val parentId: String,
    private val viewModel: OoiRelatedViewModel,
    application: Application,
    filters: Array<IntentFilter>
) : BroadcastLiveData<List<Condition>>(application, filters) {

    /**
     * The query is limited to parentId and to the sync states in the filtered list, which holds
     * only NEW. The result is delivered in the async callback.
     */
    override fun onUpdate() {
        RepositoryManager.instance(viewModel.getApplication<Application>())
            .conditions
            .loadConditions(
                ConditionsRepositoryQuery.builder()
                    .parentId(parentId)
                    .syncStates(
                        SyncObject.State.values().filter { it == SyncObject.State.NEW }
                    )
                    .build()
            )
            .async { conditions ->
                onConditionsLoaded(conditions)
            }
    }

    /**
     * A null result becomes an empty list, so the merge in OoiRelatedViewModel gets a non-null
     * conditions value after every load.
     */
    private fun onConditionsLoaded(comments: List<Condition>?) {
        value = comments ?: emptyList()
    }
}

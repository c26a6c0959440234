/*
 * Publishes a parent's tasks as this LiveData's value, reloading them from the tasks repository
 * each time onUpdate runs.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.verbose.Task

/**
 * Reloads the tasks of parentId whenever onUpdate runs. Each result is published in full.
 */
class TasksLiveData(
    private val parentId: String,
    private val viewModel: OoiRelatedViewModel,
    application: Application,
    filters: Array<IntentFilter>
) : BroadcastLiveData<List<Task>>(application, filters) {

    /**
     * The query is limited to parentId and to the sync states in the filtered list, which holds
     * only NEW. The callback's conditions parameter holds the loaded tasks.
     */
    override fun onUpdate() {
        RepositoryManager.instance(viewModel.getApplication<Application>())
            .tasks
            .loadTasks(
                TasksRepositoryQuery.builder()
                    .parentId(parentId)
                    .syncStates(
                        SyncObject.State.values().filter { it == SyncObject.State.NEW }
                    )
                    .build()
            )
            .async { conditions ->
                onTasksLoaded(conditions)
            }
    }

    /**
     * A null result becomes an empty list, so the merge in OoiRelatedViewModel has a non-null
     * tasks value after every finished load.
     */
    private fun onTasksLoaded(tasks: List<Task>?) {
        value = tasks ?: emptyList()
    }
}

/*
 * Backs a task detail screen by passing the task and foreign-task repositories, the id, the saved
 * bundle and broadcast filters to OoiEditViewModel. The filters are fixed at construction from
 * whether an id was given, and edits rebuild the task through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task

/**
 * Both repositories are passed, and when an id is given the filters likewise cover both TASKS and
 * FOREIGN_TASKS. filtersFor is a companion call because supertype constructor arguments run before
 * the instance exists.
 */
class TaskDetailViewModel(
    application: Application,
    ooiId: String?,
    bundle: Bundle?
) : OoiEditViewModel<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    bundle,
    *Companion.filtersFor(ooiId)
) {
    /**
     * Runs block on the builder taken from data and returns the task it builds.
     */
    override fun applyChanges(data: Task, block: OoiDetailedBuilder<*, *>.() -> Unit): Task {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    companion object {
        /**
         * With an id, the filters are the two reset actions plus update and delete for that id in
         * TASKS and FOREIGN_TASKS, six in all. With a null id, they are the reset actions and only
         * the TASKS pair keyed by "*", four in all, so foreign-task broadcasts are not matched.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TASKS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TASKS,
                        ooiId
                    ),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.FOREIGN_TASKS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.FOREIGN_TASKS,
                        ooiId
                    )
                )
            } else {
                // No id given: use the wildcard id
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TASKS,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TASKS,
                        "*"
                    )
                )
            }
        }
    }
}

/*
 * Edits a Task whose repository is a TaskDetailViewModel for the given id and type. applyBuilder
 * takes one task from it, lets the caller change a builder made from that task, and sets the built
 * task as pending.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditViewModel
import app.livedata.TaskDetailViewModel
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskEditViewModel(application: Application) : EditOoiViewModel<Task, Task.Builder>(application) {
    override fun createRepository(
        application: Application,
        ooiId: String?,
        ooiArguments: Bundle?,
        ooiType: Bundle?
    ): OoiEditViewModel<Task> {
        return TaskDetailViewModel(application, ooiId, ooiType)
    }

    override fun applyBuilder(block: (builder: Task.Builder, task: Task) -> Unit) {
        repository.observeForeverOnce {
            // A null task skips the block, so no pending value is set.
            it?.run {
                val builder = newBuilder()
                block(builder, it)
                repository.setPendingValue(builder.build())
            }
        }
    }
}

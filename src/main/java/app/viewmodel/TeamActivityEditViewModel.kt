/*
 * Edits a TeamActivity whose repository is a TeamActivityDetailViewModel for the given id and
 * type. applyBuilder takes one activity from it, lets the caller change a builder made from it,
 * and sets the built activity as pending.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditViewModel
import app.livedata.TeamActivityDetailViewModel
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivityEditViewModel(application: Application) : EditOoiViewModel<TeamActivity, TeamActivity.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        ooiArguments: Bundle?,
        ooiType: Bundle?
    ): OoiEditViewModel<TeamActivity> {
        return TeamActivityDetailViewModel(application, ooiId, ooiType)
    }

    override fun applyBuilder(block: (builder: TeamActivity.Builder, teamActivity: TeamActivity) -> Unit) {
        repository.observeForeverOnce {
            // A null activity skips the block, so no pending value is set.
            it?.run {
                val builder = newBuilder()
                block(builder, it)
                repository.setPendingValue(builder.build())
            }
        }
    }
}

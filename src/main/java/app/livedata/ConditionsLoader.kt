/*
 * An edit view model for a condition, drawing on both the conditions and the foreign conditions
 * repositories. The companion chooses which broadcast filters are spread into the base class,
 * based on whether an id was given. Edits are applied by rebuilding the condition through its
 * builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ConditionsLoader(
    application: Application,
    ooiId: String?,
    arguments: Bundle?
) : OoiEditViewModel<Condition>(
    application = application,
    primaryRepository = RepositoryManager.instance(application).conditions,
    foreignRepository = RepositoryManager.instance(application).foreignConditions,
    ooiId = ooiId,
    savedArgs = arguments,
    filters = *filters(ooiId)
) {

    /**
     * Seeds a builder from data, runs the edits on it as receiver, and returns the built
     * condition.
     */
    override fun applyChanges(data: Condition, block: OoiDetailedBuilder<*, *>.() -> Unit): Condition {
        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }

    companion object {

        /**
         * Both branches start with the two sync manager reset actions. With an id, update and
         * delete filters for that id cover both the own and the foreign condition types, giving
         * six filters. With a null id, only the own type is watched, using "*" as the id, giving
         * four filters.
         */
        private fun filters(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                )
            } else {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
                )
            }
        }
    }
}

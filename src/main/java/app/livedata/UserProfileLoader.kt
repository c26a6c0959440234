/*
 * An edit view model for the user profile stored under UserProfileRepository's default local id,
 * with no foreign repository and no saved arguments. The constructor is private, so instances come
 * only through the companion, a PlayerHolder given the constructor reference. Its broadcast
 * filters cover profile updates, changes to four social lists, and sync resets.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import app.util.PlayerHolder

class UserProfileLoader private constructor(application: Application) : OoiEditViewModel<User>(
    application = application,
    primaryRepository = RepositoryManager.instance(application).userProfile,
    foreignRepository = null,
    ooiId = UserProfileRepository.userProfileDefaultLocalId(),
    savedArgs = null,
    filters = *filters()
) {

    /**
     * Always false, replacing the value the base class would otherwise supply.
     */
    override val primaryEnabled: Boolean get() {
        return false
    }

    /**
     * Seeds a builder from data, runs the edits on it as receiver, and returns the rebuilt user.
     */
    override fun applyChanges(data: User, block: OoiDetailedBuilder<*, *>.() -> Unit): User {
        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }

    companion object : PlayerHolder<UserProfileLoader, Application>(::UserProfileLoader) {

        /**
         * Builds fifteen filters. The profile itself gets only an update filter, while
         * SOCIAL_FOLLOWING, SOCIAL_FOLLOWERS, SOCIAL_BLOCKING and SOCIAL_BLOCKERS each get create,
         * update and delete filters, all using "*" as the id. The two sync manager reset actions
         * complete the set. Profile create and delete broadcasts are not matched.
         */
        private fun filters(): Array<IntentFilter> {
            return arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),

                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        }
    }
}

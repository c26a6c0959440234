/*
 * Exposes three lazily created LiveData sources for team activity screens: recommended team
 * activity snippets, the team activity list, and the participants of one team activity. Each
 * getter builds its source on the first call, stores it in a field, registers it and returns the
 * stored instance afterwards. All three receive the same intent filters for the two sync manager
 * reset actions and team activity create, update and delete broadcasts. refresh and reload forward
 * to whichever sources exist, and onCleared unregisters them.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

/**
 * Viewmodel for team activities view
 */
class TeamActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each stays null until its getter runs, so refresh, reload and onCleared act only on the
     * sources a screen actually requested.
     */
    private var snippets: RecommendedTeamActivitiesLiveData? = null
    private var teamActivities: TeamActivitiesLiveData? = null
    private var participants: TeamActivityParticipantsLiveData? = null

    fun getSnippets(): LiveData<List<OoiSnippet>> {
        // The stored source is returned when present; the filter array is the same as the ones in
        // getTeamActivities and loadParticipants.
        return snippets ?: RecommendedTeamActivitiesLiveData(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            )
        ).also {
            // Cached so later calls return this same registered instance instead of building
            // another.
            snippets = it
            it.register()
        }
    }



    override fun onCleared() {
        super.onCleared()
        snippets?.unregister()
        teamActivities?.unregister()
        participants?.unregister()
    }

    /**
     * Each existing source refetches through its refresh override, which passes
     * CachingOptions.Policy.UPDATE.
     */
    fun refresh() {
        snippets?.refresh()
        teamActivities?.refresh()
        participants?.refresh()
    }

    /**
     * Calls onUpdate on each existing source, which fetches without the UPDATE caching options
     * that refresh adds.
     */
    fun reload() {
        snippets?.onUpdate()
        teamActivities?.onUpdate()
        participants?.onUpdate()
    }

    /**
     * Returns a [LiveData] holding a list of team activities.
     *
     * Participating `TeamActivityParticipant` are accessible via
     * `teamActivity.getParticipants()`.
     *
     * To reload it, call [refresh].
     */
    fun getTeamActivities(): LiveData<List<TeamActivity>> {
        // Same lazy pattern as getSnippets: reuse the stored source or build, store and register a
        // new one.
        return teamActivities ?: TeamActivitiesLiveData(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            )
        ).also {
            teamActivities = it
            it.register()
        }
    }


    /**
     * The cached source takes precedence over the argument: once created, later calls return it
     * even for a different teamActivityId. With nothing cached, a null id returns null and creates
     * nothing.
     */
    fun loadParticipants(teamActivityId: String?): BroadcastLiveData<List<TeamActivityParticipant>>? {
        if (participants != null) {
            return participants
        }
        if (teamActivityId == null) {
            return null
        }

        return TeamActivityParticipantsLiveData(
            teamActivityId,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            ),
        ).also {
            participants = it
            it.register()
        }
    }

    /**
     * Fetches recommendation snippets filtered to the TEAM_ACTIVITIES type; onUpdate and refresh
     * differ only in the caching options, and both callbacks post the list unchanged.
     */
    internal class RecommendedTeamActivitiesLiveData(application: Application, intentFilters: Array<IntentFilter>) :
        BroadcastLiveData<List<OoiSnippet>>(application, intentFilters) {

        override fun onUpdate() {
            oax.communityX().recommendations()
            .findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.TEAM_ACTIVITIES).build()
                )
                .async { value: List<OoiSnippet>? -> postSnippets(value) }
        }

        override fun refresh() {
            oax.communityX().recommendations()
            .findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.TEAM_ACTIVITIES).build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                )
                .async(
                { value: List<OoiSnippet>? -> postSnippetsRefresh(value) }
                )
        }

        private fun postSnippets(value: List<OoiSnippet>?) {
            setValue(value)
        }

        private fun postSnippetsRefresh(value: List<OoiSnippet>?) {
            setValue(value)
        }
    }

    /**
     * Declared inner so onUpdate and refresh can reach the outer view model's getApplication when
     * obtaining RepositoryManager.instance.
     */
    internal inner class TeamActivitiesLiveData(application: Application, intentFilters: Array<IntentFilter>) :
        BroadcastLiveData<List<TeamActivity>>(application, intentFilters) {

        override fun onUpdate() {
            // Uses a query built with no options set, so every load asks for the same team
            // activity list.
            RepositoryManager.instance(this@TeamActivityViewModel.getApplication<Application>())
                .teamActivities.loadTeamActivities(
                TeamActivitiesRepositoryQuery.builder().build()
                ).async { value: List<TeamActivity>? -> setValue(value) }
        }

        override fun refresh() {
            RepositoryManager.instance(this@TeamActivityViewModel.getApplication<Application>())
                .teamActivities.loadTeamActivities(
                TeamActivitiesRepositoryQuery.builder().build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                ).async { value: List<TeamActivity>? -> setValue(value) }
        }


    }

    /**
     * Loads the whole team activity for the fixed teamActivityId and posts only its participant
     * list; a null activity posts null.
     */
    internal class TeamActivityParticipantsLiveData(
        private val teamActivityId: String,
        application: Application,
        intentFilters: Array<IntentFilter>
    ) : BroadcastLiveData<List<TeamActivityParticipant>>(application, intentFilters) {

        override fun onUpdate() {
            oax.contents().loadTeamActivity(teamActivityId)
                .async { value: TeamActivity? -> postParticipants(value) }
        }

        override fun refresh() {
            // Besides the UPDATE policy, this request passes maxStale(-1), which onUpdate does
            // not.
            oax.contents().loadTeamActivity(
                teamActivityId,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
            ).async { value: TeamActivity? -> postParticipantsOrNull(value) }
        }

        private fun postParticipants(value: TeamActivity?) {
            setValue(value?.getParticipants())
        }

        private fun postParticipantsOrNull(value: TeamActivity?) {
            setValue(value?.getParticipants())
        }
    }
}

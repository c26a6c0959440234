/*
 * Gives the challenges screen two lazily built, cached sources: a list of challenges read through
 * the repository manager and the challenges project page. Each source is created on first request,
 * stored in a field and registered once, and onCleared unregisters it. Later calls return the
 * stored instance. Both are given the sync-manager reset filters and the create, update and delete
 * filters of the challenges repository. refresh and reload pass through only to sources that
 * already exist.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage
import app.livedata.BroadcastLiveData

class ChallengesViewModel(application: Application) : AndroidViewModel(application) {

    private var challenges: BroadcastLiveData<List<OoiDetailed>>? = null

    private var projectPage: BroadcastLiveData<ProjectPage>? = null

    override fun onCleared() {
        super.onCleared()
        challenges?.unregister()
        projectPage?.unregister()
    }

    /**
     * Returning the stored instance means each view model registers at most one challenges source,
     * and that is the one onCleared unregisters.
     */
    fun loadChallenges(): LiveData<List<OoiDetailed>> {
        challenges?.let { return it }
        val result = object : BroadcastLiveData<List<OoiDetailed>>(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            )
        ) {
            // Plain load with an empty query and no caching options. refresh issues the same query
            // with the UPDATE policy.
            override fun onUpdate() {
                RepositoryManager.instance(getApplication())
                    .challenges
                    .loadChallenges(ChallengesRepositoryQuery.builder().build())
                    .async {
                        setCachedChallenges(this, it)
                    }
            }

            override fun refresh() {
                RepositoryManager.instance(getApplication())
                    .challenges
                    .loadChallenges(
                        ChallengesRepositoryQuery.builder().build(),
                        CachingOptions
                            .builder()
                            .policy(CachingOptions.Policy.UPDATE)
                            .build()
                    )
                    .async {
                        setUpdatedChallenges(this, it)
                    }
            }

            // The parameter named challenges shadows the view model field, so this assigns the
            // list to the live data passed in and never to the field. A null result sets the value
            // to null.
            private fun setCachedChallenges(challengesLiveData: BroadcastLiveData<List<OoiDetailed>>, challenges: List<OoiDetailed>?) {
                challengesLiveData.value = challenges
            }

            private fun setUpdatedChallenges(challengesLiveData: BroadcastLiveData<List<OoiDetailed>>, challenges: List<OoiDetailed>?) {
                challengesLiveData.value = challenges
            }
        }.also {
            challenges = it
            it.register()
        }
        return result
    }

    fun loadProjectPage(): LiveData<ProjectPage> {
        projectPage?.let { return it }
        val result = ChallengesPageLiveData(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            )
        ).also {
            projectPage = it
            it.register()
        }
        return result
    }

    /**
     * Sources that were never requested stay null and are skipped, so calling this before
     * loadChallenges or loadProjectPage does nothing for them.
     */
    fun refresh() {
        challenges?.refresh()
        projectPage?.refresh()
    }

    /**
     * Calls onUpdate directly, which reloads with default caching options instead of the UPDATE
     * policy used by refresh.
     */
    fun reload() {
        challenges?.onUpdate()
        projectPage?.onUpdate()
    }
}

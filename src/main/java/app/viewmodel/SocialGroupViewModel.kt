/*
 * Lazily builds four live data sources for social groups: the full groups from the repository,
 * their snippets, recommended groups and one group's participants. Each source is made on first
 * access, registered once, stored in a field and returned on later calls. All four get the same
 * intent filters: two sync manager reset actions plus create, update and delete filters for
 * SOCIAL_GROUPS with id "*". refresh forwards to every source that exists, and onCleared
 * unregisters them.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

class SocialGroupViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until socialGroupSnippets is first read. After that it stays registered until
     * onCleared.
     */
    private var socialGroupSnippetsData: BroadcastLiveData<List<OoiSnippet?>?>? = null

    private var socialGroupsData: BroadcastLiveData<List<SocialGroup?>?>? = null

    /**
     * Built once, for the first non-null group id passed to getParticipants, and kept for all
     * later calls.
     */
    private var participantsData: BroadcastLiveData<List<SocialGroupParticipant>?>? = null

    /**
     * LiveData for social groups
     */
    fun getSocialGroups(): LiveData<List<SocialGroup?>?> {
        // Built and registered only on the first call. register runs once, right after
        // construction.
        if (socialGroupsData == null) {
            val intentFilters = arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            )
            socialGroupsData = object : BroadcastLiveData<List<SocialGroup?>?>(
                getApplication(), intentFilters
            ) {
                // Loads all groups through the repository with an empty query and no caching
                // options. The list, or null, becomes the value.
                override fun onUpdate() {
                    RepositoryManager.instance(getApplication()).socialGroups
                        .loadSocialGroups(
                            SocialGroupsRepositoryQuery.builder().build()
                        ).async(
                            ResultListener { value ->
                                setValue(
                                    value
                                )
                            })
                }

                override fun refresh() {
                    // Same empty query as onUpdate, with the UPDATE caching policy added.
                    RepositoryManager.instance(getApplication()).socialGroups
                        .loadSocialGroups(SocialGroupsRepositoryQuery.builder().build(),
                            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                        ).async(
                            ResultListener { value ->
                                setValue(
                                    value
                                )
                            })
                }
            }

            socialGroupsData!!.register()
        }

        return socialGroupsData!!
    }

    /**
     * LiveData for social group snippets
     */
    val socialGroupSnippets: LiveData<List<OoiSnippet?>?>
        get() {
            // The getter builds SocialGroupSnippetsLiveData once. Each later read returns that
            // same object, so the filters below are used only on the first read.
            if (socialGroupSnippetsData == null) {
                val intentFilters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
                )
                socialGroupSnippetsData = SocialGroupSnippetsLiveData(getApplication(), intentFilters)

                socialGroupSnippetsData!!.register()
            }

            return socialGroupSnippetsData!!
        }

    private var recommendedGroupsData: BroadcastLiveData<List<OoiSnippet?>?>? = null

    /**
     * LiveData for recommended groups
     */
    val recommendedGroups: LiveData<List<OoiSnippet?>?>
        get() {
            // Same lazy pattern as socialGroupSnippets, with RecommendedGroupsLiveData as the
            // source.
            if (recommendedGroupsData == null) {
                val intentFilters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
                )
                recommendedGroupsData = RecommendedGroupsLiveData(getApplication(), intentFilters)

                recommendedGroupsData!!.register()
            }

            return recommendedGroupsData!!
        }

    /**
     * LiveData for the participants of a social group loaded by id.
     *
     * @param socialGroupId the social group id or null
     *
     * @return the live data of social group participants, null if none was created yet and no social group id is set
     */
    fun getParticipants(socialGroupId: String?): BroadcastLiveData<List<SocialGroupParticipant>?>? {
        // A null id creates nothing, so the result stays null until a call supplies an id. The
        // first id is captured by the object below. For example, getParticipants("a") followed by
        // getParticipants("b") returns the same source both times, still for group "a".
        if (participantsData == null && socialGroupId != null) {
            val intentFilters = arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            )
            participantsData = object : BroadcastLiveData<List<SocialGroupParticipant>?>(
                getApplication(), intentFilters
            ) {
                override fun onUpdate() {
                    // If load returns null, the safe call skips the request and the value is left
                    // as it was. A null group posts null.
                    RepositoryManager.instance(getApplication()).socialGroups
                        .load(socialGroupId)?.async(
                            ResultListener { value: SocialGroup? ->
                                setValue(
                                    value?.participants
                                )
                            })
                }

                override fun refresh() {
                    // Fetches the group through the contents API instead of the repository, with
                    // the UPDATE policy and maxStale(-1). A result that is not a SocialGroup posts
                    // null.
                    oax.contents().loadOoi(
                        socialGroupId, OoiType.SOCIAL_GROUP,
                        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
                    ).async(ResultListener { ooiDetailed: OoiDetailed? ->
                        setValue(
                            (ooiDetailed as? SocialGroup)?.participants
                        )
                    })
                }
            }
            participantsData!!.register()
        }
        return participantsData
    }

    fun refresh() {
        // The safe calls skip any source not yet created, so refresh never creates one.
        socialGroupsData?.refresh()
        socialGroupSnippetsData?.refresh()
        recommendedGroupsData?.refresh()
        participantsData?.refresh()
    }

    override fun onCleared() {
        super.onCleared()
        // Unregisters each source that was created. The fields keep their objects and are not
        // reset to null.
        socialGroupsData?.unregister()
        socialGroupSnippetsData?.unregister()
        recommendedGroupsData?.unregister()
        participantsData?.unregister()
    }
}

/*
 * Live data of recommendation snippets of the SOCIAL_GROUPS type, loaded through the
 * recommendations query. Intent filters come from the caller.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class RecommendedGroupsLiveData(application: Application, intentFilters: Array<IntentFilter>?) :
    BroadcastLiveData<List<OoiSnippet?>?>(application, intentFilters) {
    override fun onUpdate() {
        // Runs the query with no caching options given, and the received list, or null, becomes
        // the value.
        oax.communityX().recommendations().findOoiSnippets(
            UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build()
        ).async(ResultListener { value: List<OoiSnippet?>? ->
            setValue(
                value
            )
        })
    }

    override fun refresh() {
        // Same query as onUpdate but with the UPDATE caching policy added.
        // SocialGroupViewModel.refresh reaches this method.
        oax.communityX().recommendations().findOoiSnippets(
            UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS)
                .build(),
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        ).async(
            ResultListener { snippets: List<OoiSnippet?>? ->
                setValue(
                    snippets
                )
            }
        )
    }
}

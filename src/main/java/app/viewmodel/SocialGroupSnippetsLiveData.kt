/*
 * Live data of social group snippets from an empty filter query, so no criteria narrow the result.
 * Intent filters come from the caller.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class SocialGroupSnippetsLiveData(application: Application, intentFilters: Array<IntentFilter>?) :
    BroadcastLiveData<List<OoiSnippet?>?>(application, intentFilters) {
    override fun onUpdate() {
        // Passes null caching options, unlike refresh, which asks for the UPDATE policy. Both post
        // the received list, or null, directly as the value.
        oax.filterX()
            .findSocialGroupSnippets(
                SocialGroupFilterQuery.builder().build(),
                null
            )
            .async(ResultListener { value: List<OoiSnippet?>? -> setValue(value) })
    }

    override fun refresh() {
        oax.filterX()
            .findSocialGroupSnippets(
                SocialGroupFilterQuery.builder().build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            )
            .async(ResultListener { value: List<OoiSnippet?>? -> setValue(value) })
    }
}

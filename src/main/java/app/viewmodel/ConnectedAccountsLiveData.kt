/*
 * Live data of the user's connected accounts, created with no intent filters. Both update and
 * refresh run the same load with the UPDATE caching policy and post the result, which may be null,
 * as the value.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ConnectedAccount

class ConnectedAccountsLiveData(application: Application) : BroadcastLiveData<List<ConnectedAccount?>?>(
    application, null
) {
    fun loadAccounts() {
        oax.communityX()
            .synchronization()
            .loadConnectedAccounts(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
            .async(ResultListener { value: List<ConnectedAccount?>? -> setValue(value) })
    }

    override fun onUpdate() {
        loadAccounts()
    }

    override fun refresh() {
        loadAccounts()
    }
}

/*
 * Adapts an OoiDataSource to the paging live data base class, so pages of detailed OOIs come from
 * whichever source is plugged in. The source supplies the pinned flag and the broadcast filters at
 * construction. For each page request, fetchPager turns the force flag into caching options and
 * hands the work back to the source.
 */
package app.livedata

import android.app.Application
import app.ooi.source.OoiDataSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

class PagerOoiLiveData(
    application: Application,
    pageSize: Int,
    val dataSource: OoiDataSource,
    loadWhenEmpty: Boolean = false
) : PagerLiveData<OoiDetailed>(
    application,
    pageSize,
    dataSource.isPinned(),
    loadWhenEmpty = loadWhenEmpty,
    broadcastFilters = dataSource.getIntentFilters()
) {

    /**
     * Whether the data source can be switched to another one.
     */
    open val isSourceSwitchable: Boolean
        get() = false

    override fun performAction(action: PagerLiveData.PagerAction) {
        if (isSourceSwitchable) {
            // no source type handles an action here
            dataSource.type?.ordinal
        }
    }

    override fun fetchPager(oa: OAX, page: Int, forceUpdate: Boolean, listener: (Pager<OoiDetailed>?) -> Unit) {
        // A forced fetch uses the update policy. Otherwise null keeps the SDK's default caching.
        val options: CachingOptions? = if (forceUpdate) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null
        // The Kotlin callback is wrapped in a ResultListener, so the source reports the pager, or
        // null, straight to the base class's listener.
        dataSource.loadDetailedPager(oa, page, options, ResultListener(listener))
    }
}

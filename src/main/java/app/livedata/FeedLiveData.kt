/*
 * Pages feed items from a FeedSource through PagerLiveData, using the source's own intent filters
 * as the broadcasts that trigger reloads.
 */
package app.livedata

import android.app.Application
import android.content.Intent
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager
import feed.FeedSource

class FeedLiveData(
    application: Application,
    pageSize: Int,
    private val feedDataSource: FeedSource
) : PagerLiveData<FeedItem>(
    application, pageSize, false, false, feedDataSource.intentFilters()
) {

    override fun fetchPager(
        oa: OAX,
        pageSize: Int,
        forceRefresh: Boolean,
        listener: (Pager<FeedItem>?) -> Unit
    ) {
        // A forced refresh asks loadPage for the UPDATE caching policy; otherwise options stay
        // null.
        val options = if (forceRefresh) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }
        feedDataSource.loadPage(oa, pageSize, options, ResultListener(listener))
    }

    /**
     * No pager actions are handled, so deleteSelected has no effect here.
     */
    override fun performAction(action: PagerAction) {
    }

    override fun onReceive(intent: Intent) {
        // Unlike the base class, a matching broadcast forces a refresh while still keeping the
        // previous element count.
        initPager(true, true)
    }
}

package app.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.feed.FeedItem
import app.livedata.FeedLiveData
import app.livedata.PagerLiveData
import feed.FeedSource

/**
 * A detail view model for a [FeedItem]. The [FeedSource] to load from is read from the
 * arguments.
 */
class FeedItemViewModel(application: Application) : BaseDetailViewModel<FeedItem>(application) {

    /**
     * Without a FeedSource under "feed_item_data_source" no data source is created, and shouldLoad
     * returns false.
     */
    override fun createDataSource(args: Bundle?): PagerLiveData<FeedItem>? {
        val source = args?.getParcelable<FeedSource>("feed_item_data_source")

        return if (source == null) {
            null
        } else {
            FeedLiveData(getApplication(), 10, source)
        }
    }

    /**
     * Uses the same key as createDataSource, so loading happens only when a data source can exist.
     */
    override fun shouldLoad(args: Bundle?): Boolean {
        val source = args?.getParcelable<FeedSource>("feed_item_data_source")
        return source != null
    }

}

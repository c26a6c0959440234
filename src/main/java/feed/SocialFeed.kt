/*
 * Feed source for the social feed. It carries no parameters beyond the shared paging values and
 * loads pages with an empty social feed query.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager

internal class SocialFeed : FeedSource {

    constructor() : super()

    internal constructor(inParcel: Parcel) : super(inParcel) {
        // No own params to parcel
    }

    override fun loadFeed(oa: OAX, page: Int, perPage: Int, options: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        // The query is built with no settings, so every instance requests the same feed and only
        // the page differs.
        listener.onResult(oa.community().social().loadSocialFeed(SocialFeedQuery.builder().build(), options).pager(page))
    }

    override val kind: FeedKind
        get() = FeedKind.SOCIAL_FEED

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
    }

    /**
     * Listens to the same repository broadcasts as OoiFeed.
     */
    override fun intentFilters(): Array<IntentFilter>? {
        return FeedSource.buildIntentFilters()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SocialFeed> = object : Parcelable.Creator<SocialFeed> {
            override fun createFromParcel(inParcel: Parcel): SocialFeed? {
                // Skips the kind ordinal written by the base class, so the base constructor starts
                // reading at perPage.
                inParcel.readInt() // Read this to get rid of the first value
                return SocialFeed(inParcel)
            }

            override fun newArray(size: Int): Array<SocialFeed?> {
                return arrayOfNulls(size)
            }
        }
    }

}

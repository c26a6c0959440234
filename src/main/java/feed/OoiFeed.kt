/*
 * Feed source tied to one owner, a user or an organization, given by id and type; it builds the
 * matching community feed query and passes back the requested page. The owner id and the raw type
 * string follow the base fields in the Parcel.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.Pager

internal class OoiFeed : FeedSource {

    /**
     * Nullable because the Parcel constructor stores whatever readString returns.
     */
    private val ownerId: String?
    private val ownerType: OoiType

    constructor(ownerId: String, ownerType: OoiType) : super() {
        this.ownerId = ownerId
        this.ownerType = ownerType
    }

    internal constructor(inParcel: Parcel) : super(inParcel) {
        ownerId = inParcel.readString()
        // The type travels as its raw string value and is mapped back through OoiType.from.
        ownerType = OoiType.from(inParcel.readString())
    }

    override fun loadFeed(oa: OAX, page: Int, perPage: Int, options: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        // Only USER and ORGANIZATION map to a query. Any other type is accepted by the constructor
        // but throws IllegalArgumentException here on the first load.
        val query: FeedQuery = when (ownerType) {
            OoiType.USER -> FeedQuery.builder()
                    .userId(ownerId)
                    .build()
            OoiType.ORGANIZATION -> FeedQuery.builder()
                    .organizationId(ownerId)
                    .build()
            else -> throw IllegalArgumentException("OoiType ${ownerType.mRawValue} in feed not allowed")
        }
        // onResult is called with the pager for the requested page before this method returns.
        listener.onResult(oa.community().loadFeed(query, options).pager(page))
    }

    override val kind: FeedKind
        get() = FeedKind.FEED

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(ownerId)
        parcel.writeString(ownerType.mRawValue)
    }

    override fun intentFilters(): Array<IntentFilter>? {
        return FeedSource.buildIntentFilters()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OoiFeed> = object : Parcelable.Creator<OoiFeed> {
            override fun createFromParcel(inParcel: Parcel): OoiFeed? {
                // The base writeToParcel wrote the kind ordinal first, and this creator does not
                // go through FeedSource.fromParcel, so it must skip that value itself.
                inParcel.readInt() // Read this to get rid of the first value
                return OoiFeed(inParcel)
            }

            override fun newArray(size: Int): Array<OoiFeed?> {
                return arrayOfNulls(size)
            }
        }
    }
}

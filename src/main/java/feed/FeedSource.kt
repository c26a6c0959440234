/*
 * Describes a source of feed items that can travel in a Parcel and later load one page through the
 * SDK. Concrete sources supply the kind tag and the actual loadFeed call. Callers go through
 * loadPage, which applies the optional fixed page before delegating. A Parcel holds the kind
 * ordinal first, then perPage and fixedPage, then any subclass fields, and reading must consume
 * them in that same order. A shared builder produces the broadcast filters that subclasses return
 * so their owners can react when repository data changes.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager

/**
 * The no-argument constructor leaves both paging values at -1; since they are public vars, they
 * can be set after construction.
 */
abstract class FeedSource() : Parcelable {

    /**
     * -1 marks a value as unset. perPage is handed to loadFeed unchanged.
     */
    var perPage = -1
    /**
     * When not -1, loadPage requests this page in place of the one it is given.
     */
    var fixedPage = -1

    /**
     * Reads only the two base fields, so the kind ordinal must already have been consumed, as
     * fromParcel and the subclass creators do. This must run before a subclass reads its own
     * fields.
     */
    constructor(inParcel: Parcel) : this() {
        perPage = inParcel.readInt()
        fixedPage = inParcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The kind goes first so fromParcel can pick the subclass before any other value is read;
        // subclasses append their own fields after calling this.
        parcel.writeInt(kind.ordinal)
        parcel.writeInt(perPage)
        parcel.writeInt(fixedPage)
    }

    override fun describeContents() = 0

    internal abstract fun loadFeed(oa: OAX, page: Int, perPage: Int, options: CachingOptions?, listener: ResultListener<Pager<FeedItem>>)
    internal abstract val kind: FeedKind
    /**
     * Null here means no filters; both subclasses override it to return the shared set from
     * buildIntentFilters.
     */
    internal open fun intentFilters(): Array<IntentFilter>? {
        return null
    }

    internal fun hasFixedPage(): Boolean {
        return fixedPage != -1
    }

    internal fun loadPage(oa: OAX, page: Int, options: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        // Example: with fixedPage 3, a request for page 7 loads page 3; with fixedPage -1, it
        // loads page 7.
        loadFeed(oa, if (hasFixedPage()) fixedPage else page, perPage, options, listener)
    }

    /**
     * The ordinal is what gets written to the Parcel, so reordering these entries changes how
     * already written parcels are read back.
     */
    enum class FeedKind {
        FEED,
        SOCIAL_FEED
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FeedSource> = object : Parcelable.Creator<FeedSource> {
            override fun createFromParcel(inParcel: Parcel): FeedSource {
                return fromParcel(inParcel)
            }

            override fun newArray(size: Int): Array<FeedSource?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Indexes the enum by the stored ordinal, so an ordinal outside the enum throws
         * ArrayIndexOutOfBoundsException; the chosen subclass constructor then reads everything
         * after it.
         */
        fun fromParcel(inParcel: Parcel): FeedSource {
            val kind = FeedKind.values()[inParcel.readInt()]
            return when (kind) {
                FeedKind.FEED -> OoiFeed(inParcel)
                FeedKind.SOCIAL_FEED -> SocialFeed(inParcel)
            }
        }

        @JvmStatic
        internal fun buildIntentFilters(): Array<IntentFilter> {
            // Builds two filters, update then delete, for each of 22 repository types, all with
            // the "*" argument. Every index from 0 to 43 is filled, so this size must change
            // whenever the list does.
            val filters = arrayOfNulls<IntentFilter>(44)
            filters[0] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*")
            filters[1] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*")
            filters[2] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*")
            filters[3] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*")
            filters[4] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*")
            filters[5] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
            filters[6] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*")
            filters[7] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*")
            filters[8] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*")
            filters[9] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
            filters[10] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*")
            filters[11] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*")
            filters[12] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*")
            filters[13] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*")
            filters[14] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*")
            filters[15] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*")
            filters[16] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*")
            filters[17] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*")
            filters[18] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*")
            filters[19] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*")
            filters[20] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*")
            filters[21] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*")
            filters[22] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*")
            filters[23] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*")
            filters[24] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*")
            filters[25] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
            filters[26] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*")
            filters[27] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*")
            filters[28] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*")
            filters[29] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*")
            filters[30] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
            filters[31] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
            filters[32] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*")
            filters[33] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
            filters[34] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*")
            filters[35] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            filters[36] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            filters[37] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
            filters[38] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            filters[39] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            filters[40] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*")
            filters[41] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*")
            filters[42] = Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*")
            filters[43] = Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*")

            // The cast relies on every slot having been assigned above; a slot left unset would
            // stay null inside an array typed as non-null.
            return filters as Array<IntentFilter>
        }
    }
}

/*
 * Binds each FeedItem to a FeedItemView row and turns taps into calls on a single
 * FeedItemClickListener: a tap on the header becomes an organization or author event, and a tap
 * elsewhere on the row becomes an item event. bindItem creates the click handlers around the item
 * being bound, and the holder passes them, along with the shared image loader and formatter, on to
 * the view. The nested FeedItemDiffCallback tells the base list adapter when an item has changed,
 * by comparing the header action time and the content's last-modified time.
 */
package app.feed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.extensions.contentOf
import app.feed.view.FeedItemView
import app.format2.FormatterFactory
import app.pages.BaseListAdapter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.showcase.framework.BaseFragment
import app.util.StringUtils2
import ui.header.PagingRecyclerViewAdapter

/**
 * Adapter for [FeedItem]s.
 *
 */
class FeedItemAdapter(fragment: BaseFragment) : BaseListAdapter<FeedItem>(fragment, null) {

    /**
     * Created once from the fragment and passed to every row on each bind, so all rows share one
     * image request manager.
     */
    private val glideRequests = OAGlide.with(fragment)

    /**
     * Stays null until setItemClickListener is called; every dispatch uses a safe call, so taps
     * that happen before then are ignored.
     */
    private var clickListener: FeedItemClickListener? = null

    init {
        // The base adapter uses this comparator to decide whether an item's contents changed and
        // its row must be bound again.
        comparator = FeedItemDiffCallback()
    }

    override fun getViewType(item: FeedItem): Int {
        // Each enum constant gets its own view type number, but createItemViewHolder ignores
        // viewType and builds the same FeedItemView for all of them.
        return item.type.ordinal
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val feedItemView = FeedItemView(parent.context)
        return FeedItemViewHolder(feedItemView)
    }

    /**
     * Holders are reused, so both listeners are set again on every bind; each lambda captures the
     * item being bound now, and a reused row therefore reports its new item rather than an old
     * one.
     */
    override fun bindItem(item: FeedItem, holder: RecyclerView.ViewHolder?) {
        if (holder is FeedItemViewHolder) {
            holder.setDebugShowIds(isDebugShowIds)
            holder.setAuthorClickListener(View.OnClickListener { view -> this.onHeaderClick(view, item) })
            holder.setFeedItemClickListener(View.OnClickListener { view -> this.dispatchFeedItemClick(view, item) })
            holder.bind(oax, glideRequests, formatterFactory, item)
        }
    }

    fun setItemClickListener(itemClickListener: FeedItemClickListener) {
        this.clickListener = itemClickListener
    }

    /**
     * The organization takes priority over the actor; if the header or both fields are null, the
     * tap does nothing.
     */
    private fun onHeaderClick(view: View, item: FeedItem) {
        val organization = item.header?.chronicleOrganization
        val actor = item.header?.chronicleActor

        if (organization != null) {
            clickListener?.onOrganizationClick(organization)
        } else if (actor != null) {
            clickListener?.onAuthorClick(actor)
        }
    }

    private fun dispatchFeedItemClick(view: View, item: FeedItem) {
        clickListener?.onFeedItemClick(item)
    }

    class FeedItemDiffCallback<T : FeedItem> : PagingRecyclerViewAdapter.ItemComparator<T> {

        /**
         * Two items count as unchanged only if both the header actionTime values and the content
         * lastModifiedAt values match, for example after a refresh that returns the same post
         * unedited.
         */
        override fun areContentsTheSame(item1: T?, item2: T?): Boolean {
            val a1 = item1?.header?.actionTime
            val a2 = item2?.header?.actionTime

            val p1 = item1?.contentOf()?.meta?.timestamp?.lastModifiedAt
            val p2 = item2?.contentOf()?.meta?.timestamp?.lastModifiedAt

            return StringUtils2.isEqual(a1, a2) && StringUtils2.isEqual(p1, p2)
        }
    }

    /**
     * A thin wrapper that forwards every call to the FeedItemView it holds.
     */
    class FeedItemViewHolder(private val view: FeedItemView) : RecyclerView.ViewHolder(view) {

        fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, feedItem: FeedItem) {
            view.bind(oa, glideRequests, formatter, feedItem)
        }

        fun setDebugShowIds(show: Boolean) {
            view.setDebugShowIds(show)
        }

        fun setAuthorClickListener(listener: View.OnClickListener?) {
            view.setOnAuthorClickListener(listener)
        }

        fun setFeedItemClickListener(onFeedItemClickListener: View.OnClickListener) {
            view.setOnFeedItemClickListener(onFeedItemClickListener)
        }
    }

    interface FeedItemClickListener {
        fun onOrganizationClick(feedItem: OrganizationSnippet)
        fun onFeedItemClick(feedItem: FeedItem)
        fun onAuthorClick(actor: ChronicleActor)
    }
}

/*
 * Shows a paged list of comment-like contents, one row per item, built on the list machinery of
 * BaseOoiListFragment. The Builder writes the data source and the display switches into the
 * arguments bundle; createAdapter, isLoadMoreEnabled, useDefaultDivider, onCreateView and the
 * adapter's bindItem read them back, and each boolean switch defaults to on when unset. Each
 * loaded page arrives in onDataLoaded, which updates the optional count header and forwards the
 * data to the Callbacks. Row taps are routed to the Listener, and getSharedElements finds a row's
 * images by the transition names that bindItem gave them.
 */
package app.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.format.FormattedText
import app.image.ImageRequests
import app.ui.IconImageProvider
import app.map.features.PagerData
import app.ooi.source.IdDataSource
import app.ooi.source.OoiDataSource
import app.ooi.source.RelatedOoiDataSource
import app.pages.BaseListAdapter
import app.pages.BaseOoiListFragment
import app.pages.EmptyStateBuilder
import app.util.DimensionUtils
import app.viewmodel.BaseDetailViewModel
import app.viewmodel.OoiRelatedViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.RatingView
import de.geomobile.tourinfo.R

/**
 * The comments (or reviews, questions, conditions and tasks) related to a content, or given by id,
 * one row each: author, date, rating, text, images and the number of answers. Taps go to the
 * [Listener]; each loaded state goes to the [Callbacks].
 */
class CommentsFragment : BaseOoiListFragment<OoiDetailed, CommentsFragment.CommentsAdapter>(), IconImageProvider.ImageUrlListener {

    /** What the user does with a row. */
    interface Listener {
        /**
         * Called only when the item has an author; a tap on an empty author field does nothing.
         */
        fun onAuthorClicked(fragment: CommentsFragment, item: OoiDetailed, author: Author) {}

        /** The answer button, or the row of another's item: write an answer to the item. */
        fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed) {}

        /** The answer count: show the answers. */
        fun onItemEdit(fragment: CommentsFragment, item: OoiDetailed) {}

        /** The row of the user's own item: open it in its editor. */
        fun onItemShare(fragment: CommentsFragment, item: OoiDetailed) {}

        /** One of the item's images, by its position. */
        fun onItemAction(fragment: CommentsFragment, item: OoiDetailed, position: Int) {}

        /**
         * Reachable only for items with a point, because the map button is hidden otherwise.
         */
        fun onItemMapClick(fragment: CommentsFragment, item: OoiDetailed) {}
    }

    /**
     * Receives every page that onDataLoaded gets, after the header text has been updated.
     */
    interface Callbacks {
        fun onCommentsLoaded(fragment: CommentsFragment, data: PagerData<OoiDetailed>?)
    }

    /**
     * Null unless set; every use goes through a null-safe call, so taps are dropped while no
     * listener is present.
     */
    @BaseFragment.Delegate
    private var listener: Listener? = null

    @BaseFragment.Delegate
    private var callbacks: Callbacks? = null

    /**
     * Stays null when the header is switched off; onDataLoaded then skips the header text.
     */
    private var header: TextView? = null

    override fun createViewModel(): BaseDetailViewModel<OoiDetailed> =
        ViewModelProvider(this).get(OoiRelatedViewModel::class.java)

    /**
     * The default of -1 means no limit; any value of 0 or more caps the adapter, so 0 shows no
     * items.
     */
    override fun createAdapter(): CommentsAdapter = CommentsAdapter(this).apply {
        val pageSize = requireArguments().getInt(ARG_PAGE_SIZE, -1)
        if (pageSize >= 0) setItemLimit(pageSize)
    }

    override fun isLoadMoreEnabled(): Boolean = requireArguments().getBoolean(ARG_SHOW_LOAD_MORE, true)

    override fun useDefaultDivider(): Boolean = requireArguments().getBoolean(ARG_SHOW_DIVIDER, true)

    /**
     * Disabling nested scrolling lets the list move with an enclosing scroll container instead of
     * scrolling on its own. When the header is on, it is placed above the list in a vertical
     * layout with 16dp padding on every side except the bottom.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView.isNestedScrollingEnabled = false
        val args = requireArguments()
        if (!args.getBoolean(ARG_SHOW_FOOTER, true)) {
            // A null footer message removes the footer text.
            adapter.setFooterMessage(null)
        }
        if (!args.getBoolean(ARG_SHOW_HEADER, true)) {
            return list
        }
        header = TextView(requireContext()).apply {
            val padding = DimensionUtils.dpToPx(context, 16f)
            setPadding(padding, padding, padding, 0)
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(list)
        }
    }

    override fun onDataLoaded(data: PagerData<OoiDetailed>) {
        // Counts the pager's total, not just the rows loaded so far; with a total of 42, the
        // header shows the "42 entries" plural even while 10 rows are loaded.
        header?.text = FormattedText.createFromQuantity(requireContext(), R.plurals.entry_quantity, data.pager.getTotalCount()).build()
        callbacks?.onCommentsLoaded(this, data)
    }

    /**
     * Expects the item as the first extra. It returns an empty list when the row is not laid out,
     * for example when it is scrolled off screen or not loaded. Only image views carrying a
     * transition name (their image id) become shared elements.
     */
    override fun getSharedElements(vararg extras: Any?): List<androidx.core.util.Pair<View, String>> {
        val item = extras.firstOrNull() as? OoiDetailed ?: return emptyList()
        val row = recyclerView.layoutManager?.findViewByPosition(adapter.indexOfId(item.id)) ?: return emptyList()
        val images = row.findViewById<ViewGroup>(R.id.layout_images) ?: return emptyList()
        return (0 until images.childCount).map { images.getChildAt(it) }
            .filter { it.transitionName != null }
            .map { androidx.core.util.Pair(it, it.transitionName) }
    }

    /**
     * Every row uses the same comment layout; the fragment's arguments and listener are read again
     * at each bind, so they are never stale.
     */
    class CommentsAdapter(private val fragment: CommentsFragment) : BaseListAdapter<OoiDetailed>(fragment, null) {

        private val glide = OAGlide.with(fragment)

        override fun getViewType(item: OoiDetailed): Int = 0

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_comment, parent, false)) {}

        override fun bindItem(item: OoiDetailed, holder: RecyclerView.ViewHolder) {
            val view = holder.itemView
            val listener = fragment.listener
            val author = item.meta?.author
            view.findViewById<TextView>(R.id.text_author).apply {
                text = author?.name
                setOnClickListener { if (author != null) listener?.onAuthorClicked(fragment, item, author) }
            }
            // Keeps the first ten characters, which is the yyyy-MM-dd part of an ISO 8601
            // timestamp; a missing timestamp leaves the date field empty.
            view.findViewById<TextView>(R.id.text_date).text = item.meta?.timestamp?.createdAt?.take(10)
            view.findViewById<TextView>(R.id.text_title).text = item.title
            val texts = item.texts
            // Falls back to the short text when the long text is null.
            view.findViewById<TextView>(R.id.text_long).text = texts?.long ?: texts?.short
            // Only a Comment carries a rating and answers; any other item type counts as rating 0
            // and 0 answers, so both views are hidden.
            val comment = item as? Comment
            view.findViewById<RatingView>(R.id.rating_view).apply {
                val assessment = comment?.assessment ?: 0.0
                visibility = if (assessment > 0.0) View.VISIBLE else View.GONE
                setRating(assessment)
            }
            view.findViewById<TextView>(R.id.text_answers).apply {
                val count = comment?.answers?.size ?: 0
                visibility = if (count > 0) View.VISIBLE else View.GONE
                text = FormattedText.createFromQuantity(context, R.plurals.answer_quantity, count).build()
                setOnClickListener { listener?.onItemEdit(fragment, item) }
            }
            view.findViewById<View>(R.id.button_answer).apply {
                // Read from the fragment's arguments on each bind; defaults to visible.
                visibility = if (fragment.requireArguments().getBoolean(ARG_SHOW_ADD_BUTTON, true)) View.VISIBLE else View.GONE
                setOnClickListener { listener?.onItemClicked(fragment, item) }
            }
            view.findViewById<View>(R.id.button_map).apply {
                visibility = if (item.point != null) View.VISIBLE else View.GONE
                setOnClickListener { listener?.onItemMapClick(fragment, item) }
            }
            val images = view.findViewById<LinearLayout>(R.id.layout_images)
            // Recycled rows still hold the previous item's thumbnails, so they are cleared before
            // the new ones are added.
            images.removeAllViews()
            // Thumbnails are 72dp squares spaced by an eighth of that, which is 9dp.
            val size = DimensionUtils.dpToPx(view.context, 72f)
            item.images.orEmpty().forEachIndexed { position, image ->
                val imageView = ImageView(view.context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // The image id as transition name is what getSharedElements matches.
                    transitionName = image.id
                    setOnClickListener { listener?.onItemAction(fragment, item, position) }
                }
                images.addView(imageView, LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 8 })
                ImageRequests.loadImageForId(view.context, glide, item.id, null, image.id).into(imageView)
            }
            // The editor loads only the user's own content: a touch on another's row answers it.
            view.setOnClickListener {
                if (RepositoryManager.instance(view.context).utils().isOwnedContent(item)) listener?.onItemShare(fragment, item) else listener?.onItemClicked(fragment, item)
            }
        }
    }

    /**
     * Collects the arguments for a new CommentsFragment; the last data source set wins.
     */
    class Builder {
        private var dataSource: OoiDataSource? = null
        private val args = Bundle()

        fun setQuery(query: RelatedQuery) = apply { dataSource = RelatedOoiDataSource(query) }

        /** The comments related to one content (the answers to a comment), at most [pageSize]. */
        fun setRelated(ooiId: String, pageSize: Int) = apply {
            // Asks for the COMMENTS related to the given id, requesting pageSize per query.
            dataSource = RelatedOoiDataSource(RelatedQuery.builder().id(ooiId).type(RelatedQuery.Type.COMMENTS).count(pageSize).build())
        }

        fun setOoiIds(ids: List<String>) = apply { dataSource = IdDataSource(ids) }

        /**
         * These keys are read by the base list fragment, not by this class.
         */
        fun setEmptyState(emptyState: EmptyStateBuilder) = apply { args.putParcelable("empty_view_configuration", emptyState) }

        fun setShowHeader(show: Boolean) = apply { args.putBoolean(ARG_SHOW_HEADER, show) }

        fun setShowFooter(show: Boolean) = apply { args.putBoolean(ARG_SHOW_FOOTER, show) }

        fun setShowAddButton(show: Boolean) = apply { args.putBoolean(ARG_SHOW_ADD_BUTTON, show) }

        fun setShowLoadMore(show: Boolean) = apply { args.putBoolean(ARG_SHOW_LOAD_MORE, show) }

        fun setShowDivider(show: Boolean) = apply { args.putBoolean(ARG_SHOW_DIVIDER, show) }

        /** Shows at most this many items. */
        fun setPageSize(pageSize: Int) = apply { args.putInt(ARG_PAGE_SIZE, pageSize) }

        fun setForceRefreshOnInitialLoad(force: Boolean) = apply { args.putBoolean("force_refresh_on_initial_load", force) }

        /**
         * Copies the collected arguments, so later builder calls do not change a fragment already
         * built; the data source is null when none was set.
         */
        fun build() = CommentsFragment().apply {
            arguments = Bundle(this@Builder.args).apply { putParcelable("ooi_data_source", dataSource) }
        }
    }

    /**
     * Argument keys shared by the Builder, which writes them, and the fragment, which reads them.
     */
    companion object {
        private const val ARG_SHOW_HEADER = "show_header"
        private const val ARG_SHOW_FOOTER = "show_footer"
        private const val ARG_SHOW_ADD_BUTTON = "show_add_button"
        private const val ARG_SHOW_LOAD_MORE = "show_load_more"
        private const val ARG_SHOW_DIVIDER = "show_divider"
        private const val ARG_PAGE_SIZE = "page_size"

        @JvmStatic
        fun builder() = Builder()
    }
}

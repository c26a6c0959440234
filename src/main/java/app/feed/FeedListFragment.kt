/*
 * Shows a list of feed items, configured through an argument bundle that the companion Builder
 * creates. createAdapter reads the item limit from the bundle and sends row taps to snippet,
 * user-profile or organization screens. onCreateView reads the rest of the bundle: nested
 * scrolling, background colour and optional swipe-to-refresh (which wraps the RecyclerView in a
 * SwipeRefreshLayout), then adds decorations and padding. A refresh, started by a swipe or by
 * refreshFeed, goes through the view model; onDataLoaded then stops the refresh spinner and passes
 * the result to the optional delegate listener.
 */
package app.feed

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.contentOf
import app.feed.view.FeedItemView
import app.map.features.PagerData
import app.menu.OoiNavigation
import app.pages.BaseOoiListFragment
import app.pages.EmptyStateBuilder
import app.ui.decoration.SnippetDecoration
import app.viewmodel.BaseDetailViewModel
import app.viewmodel.FeedItemViewModel
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerStyle
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.UserProfileFragment
import de.geomobile.tourinfo.R
import feed.FeedSource
import app.util.DimensionUtils
import app.compat.ContextColors
import ui.header.HeaderDecoration
import app.ui.IconImageProvider

/**
 * List of [FeedItem]s.
 *
 */
class FeedListFragment : BaseOoiListFragment<FeedItem, FeedItemAdapter>(), IconImageProvider.ImageUrlListener {

    /**
     * Told about each finished load in onDataLoaded; while it is null, loads are not reported.
     */
    @BaseFragment.Delegate
    private var listener: FeedLoadListener? = null

    override fun onDataLoaded(pagerData: PagerData<FeedItem>) {
        // The parent is a SwipeRefreshLayout only when onCreateView wrapped the list in one, so
        // this clears the spinner after a swipe-triggered reload finishes.
        if (recyclerView?.parent is SwipeRefreshLayout) {
            (recyclerView?.parent as SwipeRefreshLayout).isRefreshing = false
        }
        listener?.onFeedItemsLoaded(this, pagerData)
    }

    override fun createAdapter(): FeedItemAdapter {
        val adapter = FeedItemAdapter(this)
        adapter.setItemClickListener(object : FeedItemAdapter.FeedItemClickListener {
            override fun onFeedItemClick(item: FeedItem) {
                // Items whose content is null cannot be opened, so tapping them does nothing.
                item.contentOf()?.let {
                    OoiNavigation.openSnippet(this@FeedListFragment, it, null)
                }
            }

            override fun onAuthorClick(author: ChronicleActor) {
                // An author without an id cannot open a profile, so the tap is ignored.
                val id = author.id ?: return
                host.startWithTransitions(UserProfileFragment.createForUserId(requireContext(), id), null)
            }

            override fun onOrganizationClick(organization: OrganizationSnippet) {
                host.startWithTransitions(OoiDetailsFragment.newInstanceForSnippetDefault(organization), null)
            }
        })

        // The Builder writes -1 by default; only a value of 0 or more calls setItemLimit, so
        // missing arguments or negative values leave the adapter's limit unchanged.
        var maxItems = -1
        if (arguments != null) {
            maxItems = arguments!!.getInt(ARG_MAX_VISIBLE_ITEMS, -1)
        }

        if (maxItems >= 0) {
            adapter.setItemLimit(maxItems)
        }

        return adapter
    }

    override fun isLoadMoreEnabled(): Boolean = false

    public override fun createViewModel(): BaseDetailViewModel<FeedItem> =
            ViewModelProvider(this).get(FeedItemViewModel::class.java)

    /**
     * Skipped while the fragment is detached or its state has been saved, so no refresh starts
     * after the fragment has left the screen or saved its state.
     */
    fun refreshFeed() {
        if (!isDetached && !isStateSaved) {
            viewModel?.refresh()
        }
    }

    /**
     * Returns the views to animate for one FeedItem; the list stays empty unless exactly one
     * FeedItem is passed, the adapter contains its id, and the row for it is currently laid out.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()
        if (recyclerView != null && extras.size == 1 && extras[0] is FeedItem) {

            val feedItem = extras[0] as FeedItem
            val position = adapter.indexOfId(feedItem.id)
            if (position != -1) {
                // findViewByPosition returns null for rows that are not laid out, so an item
                // scrolled off screen gives no shared elements.
                val vh = recyclerView.layoutManager?.findViewByPosition(position)
                if (vh is FeedItemView) {
                    sharedElements.addAll(vh.getTransitionPairs(feedItem))
                }
            }
        }

        return sharedElements
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = super.onCreateView(inflater, container, savedInstanceState)

        val recyclerView = this.recyclerView

        // Defaults to true when there are no arguments or the key is missing.
        recyclerView.isNestedScrollingEnabled = arguments?.getBoolean(ARG_NESTED_SCROLLING_ENABLED, true) ?: true

        // Looks up the theme's colorBackground so that its resource id can be used when white is
        // turned off.
        val a = TypedValue()
        requireContext().theme.resolveAttribute(android.R.attr.colorBackground, a, true)

        // The theme colour is used only when arguments exist and ARG_WHITE_BACKGROUND is
        // explicitly false; in every other case the background is white.
        val backgroundColorRes: Int = if (arguments != null && !arguments!!.getBoolean(ARG_WHITE_BACKGROUND, true)) {
            a.resourceId
        } else {
            R.color.oa_white
        }
        val backgroundColor = ContextColors.getColor(requireContext(), backgroundColorRes)
        recyclerView.background = ColorDrawable(backgroundColor)

        // Swipe-to-refresh is on when there are no arguments or the flag is true.
        if (arguments == null || arguments!!.getBoolean(ARG_SWIPE_TO_REFRESH, true)) {

            // The list's layout params are reused for both the list and the refresher, so the
            // wrapper takes the list's place in the same layout.
            val lp = recyclerView.layoutParams
            val refresher = SwipeRefreshLayout(requireContext())

            // The pull distance is in pixels, so the required gesture is larger on low-density
            // screens than on high-density ones.
            refresher.setDistanceToTriggerSync(600)// Load data when user swiped to top.
            refresher.setOnRefreshListener { onSwipeRefresh() }

            // A view can have only one parent, so the list must be removed before it is added to
            // the refresher; index 0 puts the refresher first in the container.
            contentContainer.removeView(recyclerView)
            refresher.addView(recyclerView, lp)
            contentContainer.addView(refresher, 0, lp)
        }

        // Decorations are added after any wrapping; they belong to the RecyclerView itself, so
        // they work whether or not it sits inside the refresher.
        recyclerView.addItemDecoration(SnippetDecoration(requireContext(), R.color.oa_gray_4b))

        recyclerView.addItemDecoration(
                HeaderDecoration(requireContext(), DividerStyle.builder().startInset(32).endInset(16).drawLastDivider(true).build())
        )

        // 16dp is converted to pixels and applied above and below the list; there is no horizontal
        // padding.
        val padding = DimensionUtils.dpToPx(requireContext(), 16f)
        recyclerView.setPadding(0, padding, 0, padding)

        return contentView
    }

    /**
     * Unlike refreshFeed, this has no detached or saved-state check; the spinner started by the
     * swipe is stopped later in onDataLoaded.
     */
    private fun onSwipeRefresh() {
        viewModel.refresh()
    }

    interface FeedLoadListener {
        fun onFeedItemsLoaded(fragment: FeedListFragment, pagerData: PagerData<FeedItem>)
    }

    /**
     * The argument keys are shared by the Builder, which writes them, and the fragment, which
     * reads them in createAdapter and onCreateView.
     */
    companion object {

        /**
         * Limit the number of visible items in the list.
         */
        private const val ARG_MAX_VISIBLE_ITEMS = "max_visible_items"

        /**
         * Enable/disable nested scrolling. See [androidx.recyclerview.widget.RecyclerView]
         */
        private const val ARG_NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled"

        /**
         * Enable/disable swipe to refresh.
         */
        private const val ARG_SWIPE_TO_REFRESH = "swipe_to_refresh"

        /**
         * Both parcelable keys are written by createArguments; the empty-state configuration is
         * stored only when one has been set.
         */
        private const val ARG_EMPTY_VIEW_CONFIGURATION = "empty_view_configuration"
        private const val ARG_FEED_ITEM_DATA_SOURCE = "feed_item_data_source"

        private const val ARG_WHITE_BACKGROUND = "white_background"

        fun newBuilder(): Builder = Builder()

        /**
         * The defaults match the fallbacks the fragment uses when a key is missing: no item limit,
         * nested scrolling on, swipe-to-refresh on and a white background.
         */
        class Builder {

            private var maxVisibleItems = -1

            private var nestedScrollingEnabled = true

            private var swipeToRefresh = true

            private var emptyViewConfiguration: EmptyStateBuilder? = null

            private var dataSource: FeedSource? = null

            private var whiteBackground: Boolean = true

            fun setEmptyViewConfiguration(emptyViewConfiguration: EmptyStateBuilder): Builder {
                this.emptyViewConfiguration = emptyViewConfiguration
                return this
            }

            fun setWhiteBackground(whiteBackground: Boolean): Builder {
                this.whiteBackground = whiteBackground
                return this
            }

            fun setDataSource(dataSource: FeedSource): Builder {
                this.dataSource = dataSource
                return this
            }

            fun setMaxVisibleItems(maxVisibleItems: Int): Builder {
                this.maxVisibleItems = maxVisibleItems
                return this
            }

            fun setNestedScrollingEnabled(nestedScrollingEnabled: Boolean): Builder {
                this.nestedScrollingEnabled = nestedScrollingEnabled
                return this
            }

            fun setSwipeToRefresh(swipeToRefresh: Boolean): Builder {
                this.swipeToRefresh = swipeToRefresh
                return this
            }

            // The fragment is created with no arguments, so it gets its configuration only from
            // the bundle built here.
            fun build(): FeedListFragment {

                val fragment = FeedListFragment()
                fragment.arguments = createArguments()

                return fragment
            }

            // Every flag and the limit are always written, so the fragment sees the Builder's
            // defaults rather than its own fallbacks; the data source is written even when it was
            // never set.
            fun createArguments(): Bundle {
                val arguments = Bundle()
                arguments.putBoolean(ARG_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled)
                arguments.putBoolean(ARG_SWIPE_TO_REFRESH, swipeToRefresh)
                arguments.putInt(ARG_MAX_VISIBLE_ITEMS, maxVisibleItems)
                emptyViewConfiguration?.let {
                    arguments.putParcelable(ARG_EMPTY_VIEW_CONFIGURATION, it)
                }
                arguments.putParcelable(ARG_FEED_ITEM_DATA_SOURCE, dataSource)
                arguments.putBoolean(ARG_WHITE_BACKGROUND, whiteBackground)

                return arguments
            }
        }
    }
}

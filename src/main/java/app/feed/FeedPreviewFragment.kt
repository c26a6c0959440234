/*
 * Shows a short feed preview with a headline and an optional "see all" button, which opens
 * FeedContainerFragment with the same source and title. create writes all settings into arguments,
 * and newInstance forwards to it with the remaining defaults. onCreate copies the arguments into
 * fields, and onCreateView embeds a FeedListFragment capped at maxVisibleItems, with
 * swipe-to-refresh and nested scrolling off. When hideIfEmpty is set, onFeedItemsLoaded hides the
 * whole view for an empty result. refreshFeed passes a refresh on to the embedded list only while
 * the fragment is usable.
 */
package app.feed

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.extensions.ViewUtils
import app.extensions.isFragmentUsable
import app.map.features.PagerData
import app.pages.EmptyStateBuilder
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import feed.FeedSource

class FeedPreviewFragment : BaseFragment(), FeedListFragment.FeedLoadListener {

    /**
     * Missing from arguments that exist, this becomes false, because getBoolean without a default
     * yields false; it stays true only when arguments are null.
     */
    private var showSeeAllButton: Boolean = true
    /**
     * Row cap passed to the embedded list; falls back to 3 when absent.
     */
    private var maxVisibleItems: Int = DEFAULT_VISIBLE_ITEM_COUNT
    private lateinit var dataSource: FeedSource
    private var whiteBackground: Boolean = true

    private var hideIfEmpty: Boolean = false
    /**
     * -1 means no title override, so the layout's headline text is kept.
     */
    private var titleResId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showSeeAllButton = arguments?.getBoolean("show_see_all_button") ?: true
        maxVisibleItems = arguments?.getInt("max_visible_item_count", DEFAULT_VISIBLE_ITEM_COUNT)
            ?: DEFAULT_VISIBLE_ITEM_COUNT

        dataSource = arguments?.getParcelable<FeedSource>("feed_item_data_source")
            ?: throw java.lang.IllegalArgumentException("Must not be started without dataSource argument")

        whiteBackground = arguments?.getBoolean("white_background", whiteBackground) ?: whiteBackground
        hideIfEmpty = arguments?.getBoolean("hide_if_empty", false) ?: false
        // create always writes this key, defaulting to R.string.profile_feed_title, so -1 only
        // appears for arguments built some other way.
        titleResId = arguments?.getInt("module_title_id", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_feed_preview, inflater, container)
        val fragmentUsable = isFragmentUsable(this)

        // The tag check stops a restored child list from being added a second time when the view
        // is recreated.
        if (fragmentUsable && childFragmentManager.findFragmentByTag("feed_fragment") == null) {
            // Empty state for the embedded list: a title only, with no action button.
            val emptyConfig = EmptyStateBuilder.builder()
                .title(getString(R.string.list_empty_title))
                .showButton(false)
                .build()

            val fragment = FeedListFragment.newBuilder()
                .setDataSource(dataSource)
                .setEmptyViewConfiguration(emptyConfig)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(maxVisibleItems)
                .setWhiteBackground(whiteBackground)
                .build()

            childFragmentManager.beginTransaction()
                .add(R.id.feed_fragment_container, fragment, "feed_fragment")
                .commitNowAllowingStateLoss()
        }

        val title = holder.findView<TextView>(R.id.news_headline)
        if (title != null) {
            ViewUtils.styleHeadline(title)
            // Only positive ids are applied, so the -1 default never reaches getString.
            if (titleResId > 0) {
                title.text = getString(titleResId)
            }
        }

        val seeAll = holder.findView<Button>(R.id.button_see_all_events)
        if (seeAll != null) {
            seeAll.visibility = if (showSeeAllButton) View.VISIBLE else View.GONE
            // The listener is attached even while the button is GONE; it simply cannot be tapped
            // then.
            seeAll.setOnClickListener { onSeeAllClicked(it) }
        }

        // Resolves the theme's colorBackground, whose resource id is used when whiteBackground is
        // false; otherwise the fixed white color wins.
        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
        holder.root.setBackgroundResource(
            if (whiteBackground) R.color.oa_white else typedValue.resourceId
        )

        return holder.root
    }

    private fun onSeeAllClicked(view: View?) {
        // Passes titleResId on unchanged, so an unset -1 reaches the container as well.
        host.startWithTransitions(
            FeedContainerFragment.newInstance(dataSource, titleResId),
            null
        )
    }

    override fun onFeedItemsLoaded(fragment: FeedListFragment, items: PagerData<FeedItem>) {
        // Without hideIfEmpty, visibility is never touched. With it, an empty allElements list
        // sets the root to GONE, and a later non-empty load sets it back to VISIBLE.
        if (hideIfEmpty) {
            getView()?.let { v ->
                // Hidden only when a loaded result is known to be empty.
                v.visibility = if (items.allElements.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    fun refreshFeed() {
        // Returns quietly when the fragment is not usable; the safe cast also makes this a no-op
        // when no list child exists yet.
        if (!isFragmentUsable(this)) return

        (childFragmentManager.findFragmentByTag("feed_fragment") as? FeedListFragment)
            ?.refreshFeed()
    }

    companion object {

        private val DEFAULT_VISIBLE_ITEM_COUNT: Int = 3

        /**
         * Exposes the private default of 3, so callers can pass it explicitly to newInstance.
         */
        @JvmStatic
        fun getDefaultVisibleCount(): Int {
            return DEFAULT_VISIBLE_ITEM_COUNT
        }

        @JvmStatic
        fun newInstance(
            dataSource: FeedSource,
            showSeeAll: Boolean,
            maxVisibleItemCount: Int,
            whiteBackground: Boolean
        ): FeedPreviewFragment = create(
            dataSource,
            showSeeAll,
            maxVisibleItemCount,
            whiteBackground
        )

        /**
         * Kotlin callers can omit any argument except dataSource; the defaults match what onCreate
         * falls back to for the see-all flag, the row cap, the background and hideIfEmpty.
         */
        @JvmStatic
        fun create(
            dataSource: FeedSource,
            showSeeAll: Boolean = true,
            maxVisibleItemCount: Int = getDefaultVisibleCount(),
            whiteBackground: Boolean = true,
            hideIfEmpty: Boolean = false,
            titleResId: Int = R.string.profile_feed_title
        ): FeedPreviewFragment {
            val args = Bundle()
            args.putParcelable("feed_item_data_source", dataSource)
            args.putBoolean("show_see_all_button", showSeeAll)
            args.putInt("max_visible_item_count", maxVisibleItemCount)
            args.putBoolean("white_background", whiteBackground)
            args.putBoolean("hide_if_empty", hideIfEmpty)
            args.putInt("module_title_id", titleResId)

            return FeedPreviewFragment().apply { arguments = args }
        }
    }

}

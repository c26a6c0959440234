/*
 * Shows a user's followers and followees as two child gallery fragments in one container, switched
 * by tabs, with a user-recommendations gallery below them. onCreateView adds each child only when
 * the child fragment manager has none under its tag. For the local user the lists read synced
 * social repositories, and for anyone else they use a related query by id. Pull-to-refresh
 * requests a sync of both social repositories, and the spinner follows COMMUNITY sync status only
 * between onResume and onPause. The selected tab index is tracked in memory, saved to state, and
 * restored ahead of the starting-tab argument.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.SocialFollowersRepositoryQuery
import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.ooi.source.UserRecommendationsLoader
import app.ooi.source.OoiDataSource
import app.pages.EmptyStateBuilder
import app.extensions.isFragmentUsable
import app.menu.OoiNavigation

/**
 * Shows lists of followers and followees.
 */
class SocialFollowingFragment : MapModuleFragment(), RepositoryManager.SyncStatusListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener, SnippetListFragment.SnippetClickListener {

    /**
     * Both galleries share fragment_container; showFragmentForTag does nothing until both fields
     * are non-null.
     */
    private var followersFragment: BaseFragment? = null
    private var followingFragment: BaseFragment? = null

    private var tabLayout: TabLayout? = null
    /**
     * Null until the listener sees a selection, so a view recreated on the same instance keeps its
     * tab and this value outranks saved state and arguments.
     */
    private var selectedTabIndex: Int? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Rejects a missing or blank id before any view is built, so onCreateView can rely on it.
        val userId = arguments?.getString("ooi_id", null)

        if (userId.isNullOrBlank()) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val views = LayoutHolder.inflate(R.layout.fragment_social_following_module, inflater, parent)

        setupToolbarWithDefaults(views.findView<Toolbar>(R.id.toolbar))

        // The elvis throw only narrows the type; onCreate has already rejected a null or blank id.
        val userId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without id argument")

        // If the OoiSnippetsGalleryFragment already exists don't recreate it
        followersFragment = childFragmentManager.findFragmentByTag(TAG_FOLLOWERS) as? OoiSnippetsGalleryFragment

        // Don't (re)initialize the list if it's already being shown
        if (followersFragment == null && isFragmentUsable()) {
            // The following list below uses the same configuration; only the empty-state title and
            // the data source differ.
            val followersListFragmentBuilder = SnippetListFragment.newBuilder()
                .setMode(1)
                .setNestedScrollingEnabled(false)
                .setOrientation(1)
                .setItemsClickable(true, false)
                .setItemSnappingEnabled(false)
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setTitle(getString(R.string.followers_none))
                        .setIconResId(R.drawable.default_empty)
                        .build()
                )
                .setEnableAds(false)

            val builder = RepositoryManager.instance(requireContext())
            // The local user gets the followers repository, which pull-to-refresh syncs; other
            // users get a RelatedQuery built from their id.
            val isMe = builder.userProfile.isLocalUser(userId)
            if (isMe) {
                followersListFragmentBuilder.setRepositoryQuery(SocialFollowersRepositoryQuery.builder().build())
            } else {
                val query = RelatedQuery.builder()
                    .id(userId)
                    .type(RelatedQuery.Type.FOLLOWERS)
                    .build()

                followersListFragmentBuilder.setRelatedSource(query)
            }

            val galleryFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
                .setMaxVisibleCount(DEFAULT_MAX_VISIBLE_LIMIT)

            val arguments = arguments
            // Falls back to 0 when the argument is absent, which hides the button; with the limit
            // of 50, a count of 51 shows it and 50 does not.
            val followersCount = arguments?.getInt("followers_count", 0) ?: 0

            galleryFragmentBuilder
                .setHeaderShowButton(followersCount > DEFAULT_MAX_VISIBLE_LIMIT)
                .setListBuilder(followersListFragmentBuilder)

            // The tag lets a later onCreateView find this child through findFragmentByTag instead
            // of adding a second copy; the tab selection at the end of onCreateView hides one of
            // the two galleries.
            val fragment = galleryFragmentBuilder.build().also {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, it, TAG_FOLLOWERS)
                    .commit()
            }

            followersFragment = fragment
        }

        // If the OoiSnippetsGalleryFragment already exists don't recreate it
        followingFragment = childFragmentManager.findFragmentByTag(TAG_FOLLOWING) as? OoiSnippetsGalleryFragment

        // Don't (re)initialize the list if it's already being shown
        if (followingFragment == null && isFragmentUsable()) {
            val followingListFragmentBuilder = SnippetListFragment.newBuilder()
                .setMode(1)
                .setNestedScrollingEnabled(false)
                .setOrientation(1)
                .setItemsClickable(true, false)
                .setItemSnappingEnabled(false)
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setTitle(getString(R.string.following_none))
                        .setIconResId(R.drawable.default_empty)
                        .build()
                )
                .setEnableAds(false)

            val builder = RepositoryManager.instance(requireContext())
            val isMe = builder.userProfile.isLocalUser(userId)
            if (isMe) {
                followingListFragmentBuilder.setRepositoryQuery(SocialFollowingRepositoryQuery.builder().build())
            } else {
                val query = RelatedQuery.builder()
                    .id(userId)
                    .type(RelatedQuery.Type.FOLLOWING)
                    .build()

                followingListFragmentBuilder.setRelatedSource(query)
            }

            val galleryFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
                .setMaxVisibleCount(DEFAULT_MAX_VISIBLE_LIMIT)

            val arguments = arguments
            val followingCount = arguments?.getInt("following_count", 0) ?: 0

            galleryFragmentBuilder
                .setHeaderShowButton(followingCount > DEFAULT_MAX_VISIBLE_LIMIT)
                .setListBuilder(followingListFragmentBuilder)

            val fragment = galleryFragmentBuilder.build().also {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, it, TAG_FOLLOWING)
                    .commit()
            }

            followingFragment = fragment
        }

        // Held only in a local, not a field, because tab switching never shows or hides it.
        val recommendationsFragment = childFragmentManager.findFragmentByTag(TAG_RECOMMENDATIONS) as? OoiSnippetsGalleryFragment
        if (recommendationsFragment == null && isFragmentUsable()) {
            // The header shows the count as a subtitle, and the list below stops at 10 visible
            // items.
            val recommendationsFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderShowButton(false)
                .setShowCountAsSubtitle(true)
                .setHeaderTitle(getString(R.string.userRecommendations))
                .setHeaderShowButton(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(1)
                        .setMaxVisibleItems(10)
                        .setNestedScrollingEnabled(false)
                        .setOrientation(1)
                        .setItemsClickable(true, false)
                        .setItemSnappingEnabled(false)
                        .setEnableAds(false)
                        .setDataSource(
                            run {
                                val dataSource: OoiDataSource = UserRecommendationsLoader(
                                    UserRecommendationsQuery.builder()
                                        .type(UserRecommendationsQuery.Type.SOCIAL)
                                        .build()
                                )
                                dataSource.isPinned = true
                                dataSource
                            }
                        )
                )

            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container_recommendations, recommendationsFragmentBuilder.build(), TAG_RECOMMENDATIONS)
                .commit()
        }

        // When the layout has no such view the field stays null, and refresh and status updates
        // are then skipped through safe calls.
        swipeRefreshLayout = views.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            setDistanceToTriggerSync(
                DEFAULT_DISTANCE_TO_TRIGGER_SYNC
            )
            isEnabled = true
        }
        // The spinner is never cleared here; onStatusChanged turns it off once the running sync no
        // longer covers both repositories.
        swipeRefreshLayout?.setOnRefreshListener {
            RepositoryManager.instance(requireContext())
                .requestSync(Repository.Type.SOCIAL_FOLLOWING, Repository.Type.SOCIAL_FOLLOWERS)
        }

        tabLayout = views.findView<TabLayout>(R.id.tab_layout)

        tabLayout?.apply {
            // Adding the first tab to an empty TabLayout selects it, which happens before the
            // listener below is attached.
            newTab()
                .setText(R.string.followers)
                .setTag(TAG_FOLLOWERS)
                .also { addTab(it) }

            // The order matters: indexForTag maps the followers tag to 0 and the following tag to
            // 1.
            newTab()
                .setText(R.string.following)
                .setTag(TAG_FOLLOWING)
                .also { addTab(it) }

            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The tab tag is one of the child fragment tags, so it picks the gallery to
                    // show.
                    showFragmentForTag(tab.tag)

                    // Keep track of changes
                    selectedTabIndex = tabLayout?.selectedTabPosition ?: selectedTabIndex
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // no-op
                }

                // Selecting index 0 at the end of onCreateView lands on the already-selected first
                // tab and arrives here, so this call is what hides the following gallery in that
                // case.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    showFragmentForTag(tab.tag)
                }
            })
        }

        // Precedence: the in-memory index, then a non-negative saved index, then the argument,
        // then 0. On first creation with a current_tab_index argument of 1, the first two are null
        // and -1, so the following tab is selected.
        tabLayout?.getTabAt(selectedTabIndex ?: savedInstanceState?.getInt(STATE_CURRENT_TAB_INDEX, -1)?.takeIf { it >= 0 } ?: arguments?.getInt("current_tab_index", 0) ?: 0)?.select()

        markInitialized(views.findView<View>(R.id.fragment_container))

        return views.root
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume, so status callbacks only arrive while the
        // fragment is resumed.
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onResume() {
        super.onResume()

        RepositoryManager.instance(context).registerSyncStatusListener(this)

        // Applies the current status at once, so a sync that started while paused shows the
        // spinner without waiting for the next change.
        RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY).also {
            onStatusChanged(SyncAuthority.COMMUNITY, it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keep the selected tab
        outState.putInt(STATE_CURRENT_TAB_INDEX, selectedTabIndex ?: 0)

        super.onSaveInstanceState(outState)
    }

    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        // Other authorities' syncs leave the spinner untouched.
        if (authority !== SyncAuthority.COMMUNITY) {
            return
        }

        // Only show refreshing while both social repositories are queried by the running sync
        swipeRefreshLayout?.isRefreshing =
            syncStatus.isRunning &&
            syncStatus.getQueriedRepositories().containsAll(listOf(Repository.Type.SOCIAL_FOLLOWERS, Repository.Type.SOCIAL_FOLLOWING))
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        // The selected tab's text becomes the title of the opened list, with tab 0 used when no
        // position is available.
        OoiNavigation.showRepositoryList(this, fragment, arrayOf(MapListModuleFragment.NavigationItem.LIST), 1, tabLayout?.getTabAt(tabLayout?.selectedTabPosition ?: 0)?.text?.toString())
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    /**
     * Runs only when the fragment is usable and both galleries exist. Any tag other than the
     * followers tag, including null, shows the following gallery.
     */
    private fun showFragmentForTag(tag: Any?) {
        if (!isFragmentUsable()) {
            return
        }

        val followersFragment = this.followersFragment ?: return
        val followingFragment = this.followingFragment ?: return

        if (tag == TAG_FOLLOWERS) {
            childFragmentManager
                .beginTransaction()
                .show(followersFragment)
                .hide(followingFragment)
                .commit()
        } else {
            childFragmentManager
                .beginTransaction()
                .show(followingFragment)
                .hide(followersFragment)
                .commit()
        }
    }

    companion object {

        /**
         * Passed to setDistanceToTriggerSync, which reads it as pixels.
         */
        private const val DEFAULT_DISTANCE_TO_TRIGGER_SYNC = 600

        /**
         * The key matches the starting-tab argument key, but it is written to the saved-state
         * bundle, not to arguments.
         */
        private const val STATE_CURRENT_TAB_INDEX = "current_tab_index"

        private const val TAG_FOLLOWERS = "followers_fragment"
        private const val TAG_FOLLOWING = "following_fragment"
        private const val TAG_RECOMMENDATIONS = "recommendations_fragment"

        /**
         * Both the galleries' visible count and the threshold above which the see-all button
         * appears.
         */
        private const val DEFAULT_MAX_VISIBLE_LIMIT = 50

        @JvmStatic
        fun newInstance(userSnippet: UserSnippet, preselectedTabTag: String): SocialFollowingFragment {
            val bundle = Bundle().apply {
                // onCreate and onCreateView read this key and throw when it is missing.
                putString("ooi_id", userSnippet.id)
                putString("module_title", userSnippet.title)
                // Missing stats yield 0 for both counts, which hides both see-all buttons.
                putInt("followers_count", userSnippet.stats?.followersCount ?: 0)
                putInt("following_count", userSnippet.stats?.followingCount ?: 0)
                putInt("current_tab_index", indexForTag(preselectedTabTag))
            }
            return SocialFollowingFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Any tag other than the following tag, including the recommendations tag, maps to the
         * followers tab at index 0.
         */
        fun indexForTag(tag: String): Int {
            return if (TAG_FOLLOWING == tag) 1 else 0
        }
    }
}

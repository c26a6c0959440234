package com.zendelix.showcase.modules

import app.membership.MembershipGuards
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import app.extensions.isAdmin
import app.view.inflate.LayoutHolder
import app.menu.OoiNavigation.openSnippetWithTracking
import app.menu.OoiNavigation.showRepositoryList
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.util.dpToPx
import app.viewmodel.SocialGroupViewModel

/**
 * Implements both gallery callback interfaces, so this fragment supplies the click and see-all
 * handling for the child galleries it creates.
 */
public final class SocialGroupsFragment : MapModuleFragment(), SnippetListFragment.SnippetClickListener,
    OoiSnippetsGalleryFragment.OnSeeAllClickListener {

    /**
     * Assigned in onCreate. The refresh listener set in onCreateView reads it, which works because
     * onCreate runs before onCreateView.
     */
    lateinit var viewModel: SocialGroupViewModel
    /**
     * Stays null until onCreateView runs. Every handler therefore uses a safe call, so a stream
     * that emits before the view exists skips the spinner update.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this fragment as the owner scopes the view model to it, so it and its streams
        // survive configuration changes.
        viewModel = ViewModelProvider(this)[SocialGroupViewModel::class.java]

        // Layout:
        // - Group I manage
        // - Groups I joined
        // - Recommended Groups
        // - All groups
        viewModel.getSocialGroups().observe(lifecycleOwner) { showManagedAndJoinedGroups(it?.filterNotNull()) }
        // filterNotNull drops null entries inside a list. A null list itself is passed on, and
        // each handler ignores it with an early return.
        viewModel.recommendedGroups.observe(lifecycleOwner) { showRecommendedGroups(it?.filterNotNull()) }

        viewModel.socialGroupSnippets.observe(lifecycleOwner) { showAllGroups(it?.filterNotNull()) }

        // Skipping the impression on a configuration-change recreation means a rotation is not
        // counted as a second view of the feature.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.GROUPS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_social_groups, inflater, container)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        // The create-group menu is added only when the observed presence value is true. A false
        // value leaves the toolbar without it.
        MembershipGuards.observeUserPresent(this) {
            if (it) {
                toolbar.inflateMenu(R.menu.create_social_group_menu)
            }
        }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // The 180 dp pull distance is converted to pixels for the screen density. On a 2x density
        // screen, the user must drag 360 px to trigger a refresh.
        swipeRefreshLayout?.setDistanceToTriggerSync(requireContext().dpToPx(180f))
        swipeRefreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            viewModel.refresh()
        })

        markInitialized(layoutHolder.root)

        return layoutHolder.root
    }

    /**
     * A null list returns early and leaves the spinner untouched. The header button appears only
     * above 25 snippets: with 30, the button shows and at most 25 are visible. Only the snippet
     * ids reach the list builder.
     */
    fun showAllGroups(snippetsList: List<OoiSnippet>?) {
        if (snippetsList == null) return
        val allGroupsList = OoiSnippetsGalleryFragment.newBuilder()
            .setHeaderTitle(getString(R.string.groups_allgroups_title))
            .setAutoHideIfEmpty(true)
            .setHeaderShowButton(snippetsList.size > MAX_GALLERY_ITEMS)
            .setMaxVisibleCount(MAX_GALLERY_ITEMS)
            .setListBuilder(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(MAX_LIST_ITEMS)
                    .setIdListSource(snippetsList.map { it.id })
            )
            .build()

        // Uses replace with no tag check. Replace on an empty container behaves like add, so the
        // first and later emissions both leave one gallery here.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.all_groups_list_container, allGroupsList, "all_groups_fragment")
            .commit()

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Puts each group into exactly one list, managed if isAdmin is true for the current context
     * and joined otherwise. For example, 5 managed groups show 3 rows plus the header button,
     * while 2 joined groups show both rows and no button.
     */
    fun showManagedAndJoinedGroups(socialGroupsList: List<SocialGroup>?) {
        if (socialGroupsList == null) return

        val groupsIamManage: MutableList<SocialGroup> = mutableListOf()
        val groupsIjoined: MutableList<SocialGroup> = mutableListOf()

        socialGroupsList.forEach { snippet ->
            if (snippet.isAdmin(context)) {
                groupsIamManage.add(snippet)
            } else {
                groupsIjoined.add(snippet)
            }
        }

        // Managed groups
        val managedGroups = OoiSnippetsGalleryFragment.newBuilder()
            .setHeaderTitle(getString(R.string.groups_groupsImanage_title))
            .setAutoHideIfEmpty(true)
            .setHeaderShowButton(groupsIamManage.size > 3)
            .setMaxVisibleCount(3)
            .setListBuilder(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIdListSource(groupsIamManage.map { it.id })
            ).build()

        // TODO: Is this the right way? To check if groups fragment was already there?
        if (childFragmentManager.findFragmentByTag("managed_fragment") == null) {
            // The first emission adds the gallery under its tag. Later emissions find the tag and
            // replace that gallery, so the container never holds two.
            childFragmentManager
                .beginTransaction()
                .add(R.id.managed_groups_list_container, managedGroups, "managed_fragment")
                .commit()
        } else {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.managed_groups_list_container, managedGroups, "managed_fragment")
                .commit()
        }

        // Joined groups
        val groups = OoiSnippetsGalleryFragment.newBuilder()
            .setHeaderTitle(getString(R.string.groups_groupsIjoined_title))
            .setAutoHideIfEmpty(true)
            .setHeaderShowButton(groupsIjoined.size > 3)
            .setMaxVisibleCount(3)
            .setListBuilder(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIdListSource(groupsIjoined.map { it.id })
            ).build()

        // Follows the same add-or-replace rule for the joined-groups container, keyed by its own
        // tag.
        if (childFragmentManager.findFragmentByTag("my_groups_fragment") == null) {
            childFragmentManager
                .beginTransaction()
                .add(R.id.my_groups_list_container, groups, "my_groups_fragment")
                .commit()
        } else {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.my_groups_list_container, groups, "my_groups_fragment")
                .commit()
        }

        // Only the managed-and-joined stream has arrived when this runs. The spinner stops even if
        // the other sections have not reloaded yet.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Unlike the other sections, auto-hide is off here, so the recommended header stays visible
     * even for an empty list.
     */
    fun showRecommendedGroups(recommendedGroupsList: List<OoiSnippet>?) {
        if (recommendedGroupsList == null) return
        val recommendedGroups = OoiSnippetsGalleryFragment.newBuilder()
            .setHeaderTitle(getString(R.string.groups_recommended_title))
            .setAutoHideIfEmpty(false)
            .setHeaderShowButton(recommendedGroupsList.size > 3)
            .setMaxVisibleCount(3)
            .setListBuilder(
                SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickable(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIdListSource(recommendedGroupsList.map { it.id })
            ).build()

        if (childFragmentManager.findFragmentByTag("recommended_groups_fragment") == null) {
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.recommended_groups_list_container,
                    recommendedGroups,
                    "recommended_groups_fragment"
                )
                .commit()
        } else {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.recommended_groups_list_container,
                    recommendedGroups,
                    "recommended_groups_fragment"
                )
                .commit()
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * The sending list fragment is passed along with the snippet, so the navigation helper has
     * both the item and the list that produced it.
     */
    override fun onSnippetClicked(sender: SnippetListFragment, snippet: OoiSnippet) {
        openSnippetWithTracking(sender, snippet)
    }

    /**
     * Opens the full list for the tapped gallery, and offers only the LIST navigation item.
     */
    override fun onSeeAllClick(host: OoiSnippetsGalleryFragment) {
        showRepositoryList(this, host, arrayOf(MapListModuleFragment.NavigationItem.LIST))
    }

    companion object {
        /**
         * One value serves as the visible gallery count and as the "see all" threshold for the
         * all-groups section. The other three sections hard-code 3 instead.
         */
        private const val MAX_GALLERY_ITEMS = 25
        private const val MAX_LIST_ITEMS = 25

        @JvmStatic
        fun newInstance(): SocialGroupsFragment {
            val bundle = Bundle()
            // Stores the screen title as a string resource id under the "module_title_id" argument
            // key, not as resolved text.
            bundle.putInt("module_title_id", R.string.socialgroups)
            return SocialGroupsFragment().apply {
                arguments = bundle
            }
        }
    }

}

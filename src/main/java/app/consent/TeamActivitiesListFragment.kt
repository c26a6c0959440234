/*
 * Shows a team-activity screen made of four gallery sections: created, joined, invited and
 * recommended. The view model is obtained in onCreate, views are wired in onCreateView, and the
 * two LiveData observers are registered in onActivityCreated, so the views exist before the first
 * emission. Each emission rebuilds the affected galleries from scratch. Each gallery is added the
 * first time and replaced by tag after that. Both swipe-refresh and the reload button go back to
 * the view model, and a new emission then clears the busy state.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.isAccepted
import app.extensions.isAuthor
import app.extensions.isInvited
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.util.dpToPx
import app.view.inflate.LayoutHolder
import app.viewmodel.TeamActivityViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

class TeamActivitiesListFragment : MapModuleFragment(), SnippetListFragment.SnippetClickListener {
    private lateinit var viewModel: TeamActivityViewModel

    private var loadingStateView: LoadingStateView? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var toolbar: Toolbar? = null

    /**
     * A null emission changes nothing, so the loading view keeps its current state.
     */
    fun showTeamActivities(list: List<TeamActivity>?) {
        if (list == null) {
            return
        }

        val teamActivitiesCreated = mutableListOf<TeamActivity>()
        val teamActivitiesJoined = mutableListOf<TeamActivity>()
        val teamActivitiesInvited = mutableListOf<TeamActivity>()

        list.forEach {
            // Only the first matching branch applies, so an activity the user authored goes to
            // created even if it is also invited or accepted. Invited but not accepted goes to
            // invited, accepted goes to joined, and any other activity is left out.
            when {
                it.asSnippet().isAuthor(requireContext()) -> teamActivitiesCreated += it


                it.asSnippet().isInvited(requireContext()) && !it.asSnippet()
                    .isAccepted(requireContext()) -> teamActivitiesInvited += it


                it.asSnippet().isAccepted(requireContext()) -> teamActivitiesJoined += it
            }
        }

        // Auto-hide makes a section with an empty id list disappear instead of showing an empty
        // header.
        var galleryBuilder = OoiSnippetsGalleryFragment.newBuilder().setHeaderTitle(
            getString(R.string.teamActivityCreatedSection)
        ).setAutoHideIfEmpty(true)

        var listBuilder = SnippetListFragment.newBuilder()
            .setMode(2)
            .setBackgroundColor(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .clearActionMenus()
            .setItemsClickable(true, false)
            .setSwipeToRefresh(false)
            .setEnableAds(false)

        // Only the activity ids are passed on, and the gallery loads the snippets itself from this
        // id list.
        val createdTeamsFragment = galleryBuilder.setListBuilder(listBuilder.setIdListSource(teamActivitiesCreated.map {
            it.id
        })).build()

        // One transaction collects all three sections, so they change together.
        val ft = childFragmentManager.beginTransaction()
        // The first emission adds the fragment, and later emissions replace it under the same tag
        // so no duplicate fragment builds up.
        if (childFragmentManager.findFragmentByTag("created_fragment") == null) {
            ft.add(R.id.created_list_container, createdTeamsFragment, "created_fragment")
        } else {
            ft.replace(R.id.created_list_container, createdTeamsFragment, "created_fragment")
        }

        galleryBuilder = OoiSnippetsGalleryFragment.newBuilder().setHeaderTitle(
            getString(R.string.teamActivityJoined)
        ).setAutoHideIfEmpty(true)

        listBuilder = SnippetListFragment.newBuilder()
            .setMode(2)
            .setBackgroundColor(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .clearActionMenus()
            .setItemsClickable(true, false)
            .setSwipeToRefresh(false)
            .setEnableAds(false)

        val joinedTeamsFragment = galleryBuilder.setListBuilder(listBuilder.setIdListSource(teamActivitiesJoined.map {
            it.id
        })).build()

        if (childFragmentManager.findFragmentByTag("joined_fragment") == null) {
            ft.add(R.id.joined_list_container, joinedTeamsFragment, "joined_fragment")
        } else {
            ft.replace(R.id.joined_list_container, joinedTeamsFragment, "joined_fragment")
        }

        galleryBuilder = OoiSnippetsGalleryFragment.newBuilder().setHeaderTitle(
            getString(R.string.teamActivityInvited)
        ).setAutoHideIfEmpty(true)

        listBuilder = SnippetListFragment.newBuilder()
            .setMode(2)
            .setBackgroundColor(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .clearActionMenus()
            .setItemsClickable(true, false)
            .setSwipeToRefresh(false)
            .setEnableAds(false)

        val invitedTeamsFragment = galleryBuilder.setListBuilder(listBuilder.setIdListSource(teamActivitiesInvited.map {
            it.id
        })).build()

        if (childFragmentManager.findFragmentByTag("invited_fragment") == null) {
            ft.add(R.id.invited_list_container, invitedTeamsFragment, "invited_fragment")
        } else {
            ft.replace(R.id.invited_list_container, invitedTeamsFragment, "invited_fragment")
        }
        // commitNow applies the sections synchronously, before the refresh spinner stops and the
        // loading view is hidden.
        ft.commitNow()

        swipeRefreshLayout?.isRefreshing = false
        loadingStateView?.visibility = View.GONE
    }

    /**
     * Rebuilds the recommended section from the snippet ids, and a null list is ignored.
     */
    fun showRecommended(list: List<OoiSnippet>?) {
        if (list == null) {
            return
        }


        val galleryBuilder = OoiSnippetsGalleryFragment.newBuilder().setHeaderTitle(
            getString(R.string.teamActivity_recommended_title)
        ).setAutoHideIfEmpty(false)

        val listBuilder = SnippetListFragment.newBuilder()
            .setMode(2)
            .setBackgroundColor(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .clearActionMenus()
            .setItemsClickable(true, false)
            .setSwipeToRefresh(false)
            .setEnableAds(false)

        val recommendedTeamsFragment = galleryBuilder.setListBuilder(listBuilder.setIdListSource(list.map {
            it.id
        })).build()

        // Uses the same add-or-replace-by-tag rule as the team sections, but in its own immediate
        // transaction.
        if (childFragmentManager.findFragmentByTag("recommended_fragment") == null) {
            childFragmentManager.beginTransaction().add(
                R.id.recommended_list_container, recommendedTeamsFragment, "recommended_fragment"
            ).commitNow()
        } else {
            childFragmentManager.beginTransaction().replace(
                R.id.recommended_list_container, recommendedTeamsFragment, "recommended_fragment"
            ).commitNow()
        }
        // Whichever LiveData emits first ends the busy state for the whole screen.
        swipeRefreshLayout?.isRefreshing = false
        loadingStateView?.visibility = View.GONE
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Relies on viewModel, which onCreate already set, and on the views from onCreateView,
        // since this runs after both.
        this.viewModel.getSnippets().observe(lifecycleOwner) { list -> showRecommended(list) }

        this.viewModel.getTeamActivities().observe(lifecycleOwner) { list -> showTeamActivities(list) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model survives view recreation and keeps its cached
        // lists.
        this.viewModel = ViewModelProvider(this).get(TeamActivityViewModel::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_team_activities_list_module, inflater, container)
        this.toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar) as Toolbar?
        setupToolbarWithDefaults(this.toolbar)

        this.toolbar?.title = getString(R.string.teamactivity)

        this.swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout) as SwipeRefreshLayout?
        swipeRefreshLayout?.setDistanceToTriggerSync(requireContext().dpToPx(180.0f))

        this.swipeRefreshLayout?.setOnRefreshListener {
            // The spinner stays on until showTeamActivities or showRecommended resets it.
            viewModel.refresh()
        }

        this.loadingStateView = layoutHolder.findView(R.id.loading_state) as LoadingStateView?
        this.loadingStateView?.setOnReloadClickListener {
            this.viewModel.reload()
            this.loadingStateView?.setState(LoadingStateView.State.BUSY)
        }
        // Starts busy, because no data has arrived yet when the view is first created.
        this.loadingStateView?.setState(LoadingStateView.State.BUSY)

        markInitialized(layoutHolder.root)

        return layoutHolder.root
    }

    /**
     * Opens any snippet tapped in a child list through the shared navigation helper.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle, since the screen needs no
         * parameters.
         */
        fun newInstance() = TeamActivitiesListFragment().apply {
            arguments = Bundle()
        }
    }
}

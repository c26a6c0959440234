/*
 * Shows a project page of challenges as two child lists: a horizontal gallery of featured
 * challenges and a vertical, filterable list of all challenges. The view model's page stream
 * drives renderChallengePage, which rebuilds the child fragments only when the page's hashCode
 * differs from the last one rendered; that hash survives saved state. Filter changes from the
 * inline panel or the full filter module rewrite the all-challenges list's argument bundle and
 * reload it. The inline panel is created lazily after the list first reports data. A terms dialog
 * raised by the signup view model reports its answer back through onButtonClick.
 */
package com.zendelix.showcase.modules

import app.project.action.ProjectPageAction
import app.project.action.ProjectPageActionListener
import android.content.DialogInterface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.extensions.isFragmentUsable
import filterpanel.FilterItem
import filterpanel.FilterPanelFragment
import filterpanel.FilterSuggestionItem
import app.format2.FormatterFactory
import app.image.ImageGalleryFragment
import app.view.inflate.LayoutHolder
import app.livedata.UserProfileLoader
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.map.features.PagerData
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import app.util.DimensionUtils
import app.viewmodel.ChallengeSignupViewModel
import app.viewmodel.ChallengesViewModel

class ChallengesRecommendedModuleFragment
    : MapModuleFragment(),
        SnippetListFragment.SnippetsLoadedListener,
        SnippetListFragment.SnippetClickListener,
        AlertDialogFragment.ButtonClickListener,
        ImageGalleryFragment.OnImageClickListener,
        FilterPanelFragment.Listener,
        ProjectPageActionListener,
        FilterModuleFragment.Listener {

    private var toolbar: Toolbar? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var loadingStateView: LoadingStateView? = null

    private var filterPanelContainer: View? = null

    private lateinit var viewModel: ChallengesViewModel
    private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel

    private lateinit var imageLoader: FormatterFactory

    private var challengePage: ProjectPage? = null
    private var lastLoadedChallengePageHashCode = 0

    // region Interface: SnippetListFragment.SnippetsLoadedListener

    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
        // Shadows the tag-based property with a local, so a panel created below is the one that
        // receives the data.
        var filterPanelFragment: FilterPanelFragment? = filterPanelFragment

        if (filterPanelFragment == null) {
            // Created only when no panel is registered under the tag, so later loads reuse the
            // existing panel.
            filterPanelFragment = FilterPanelFragment.newInstance(false, "", true)
            // If the fragment is no longer usable, the new panel is never added but still receives
            // the data below.
            if (filterPanelFragment != null && isFragmentUsable) {
                filterPanelFragment.enterTransition = Fade()

                // commit() is asynchronous, so the panel gets its filter data before it is
                // attached.
                childFragmentManager.beginTransaction()
                        .add(R.id.filter_panel_container, filterPanelFragment,
                            "filter_panel_fragment")
                        .commit()
            }
        }

        // The data source is read back from the loading list's own arguments, so the panel mirrors
        // whatever filter that list was built with.
        filterPanelFragment?.setFilterData(
            SnippetListFragment.builderFrom(fragment.requireArguments()).getDataSource(), pagerData)
        insetsProvider?.update()

        releaseMap()
    }

    // endregion

    // region Interface: SnippetListFragment.SnippetClickListener

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // True only when the clicked snippet's id is among the ids of the page's featured items;
        // with no page or no featured list it is false.
        val isFullyLoaded = challengePage?.featured?.let { list ->
            list.mapNotNull { it.id }.contains(snippet.id)
        } ?: false

        if (isFullyLoaded) {
            // Tracking is limited to those snippets, but navigation below happens for every click.
            AnalyticsFacade.trackSearch()
        }

        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    // endregion

    // region Interface: AlertDialogFragment.ButtonClickListener

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Dispatches on the dialog tag and handles only the terms dialog; the positive button
        // accepts, and any other button counts as declining.
        when (fragment.tag) {
            TERMS_CONDITIONS_DIALOG_TAG -> sharedChallengeSignUpViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    // endregion

    // region Interface: FilterPanelFragment + FilterModuleFragment Listener

    override fun onFilterChanged(fragment: FilterModuleFragment, dataSource: OoiDataSource) {
        // The filter module is hidden first, even when the list below is missing and the method
        // returns early.
        hideFragment(fragment, FILTER_MODULE_FRAGMENT_TAG)

        val challengeFragment = allChallengesFragment ?: return
        val builder: SnippetListFragment.SnippetListBuilder? = challengeFragment.arguments?.let {
            SnippetListFragment.builderFrom(it)
        }

        if (builder == null) {
            return
        }

        // The inline panel's selection is cleared because the full module has just replaced the
        // filter.
        filterPanelFragment?.filterView?.reset()

        // putAll merges the builder's keys into the existing bundle, so keys the builder does not
        // write are kept; reload() reads the updated arguments.
        challengeFragment.arguments?.putAll(
            builder.setDataSource(dataSource)
                .createArguments()
        )
        challengeFragment.reload()

        insetsProvider?.update()
    }

    override fun onFilterSuggestionSelected(item: FilterItem) {
        val contentFragment: SnippetListFragment = allChallengesFragment ?: return

        val builder: SnippetListFragment.SnippetListBuilder? = contentFragment.arguments?.let {
            SnippetListFragment.builderFrom(it)
        }

        if (builder == null) {
            return
        }

        // The suggestion is applied to the list's current source, giving the source that would be
        // used without the region handling.
        val dataSource: OoiDataSource = item.applyTo(builder.getDataSource())

        var bbs_hack_applied = false
        // The region path runs only for an unselected suggestion on a FILTER source, meaning a
        // region suggestion is being switched on.
        if (dataSource.type === OoiDataSource.OoiDataSourceType.FILTER && dataSource is FilterSearchQuery && !item.isSelected() && item is FilterSuggestionItem) {
            val filterQueryX = dataSource.getFilterQuery()
            val suggestion = item.getFilterSuggestion()

            // Regionen Filter-Hack: Bounding Box abrufen und zum Filter hinzufügen!
            if (suggestion != null && filterQueryX != null && suggestion.isActive && suggestion.parameters.size == 1 &&
                    FilterQuery.ParameterName.REGIONS.mRawValue == suggestion.parameters.first().name) {

                // Set before the asynchronous map callback so the plain reload below is skipped;
                // the reload then happens inside the callback instead.
                bbs_hack_applied = true
                // The query from the applied source gets the currently visible bounding box; with
                // no map interaction, the box passed is null.
                withMapInteraction { mapInteraction ->
                    val boundingBox = mapInteraction?.visibleBoundingBox

                    contentFragment.arguments?.putAll(
                            builder.setFilterSource(
                                    filterQueryX.newBuilder()
                                            .boundingBox(boundingBox)
                                            .build()
                            ).createArguments()
                    )
                    contentFragment.reload()

                    insetsProvider?.update()
                }
            }
        }

        // Handles every case the region path did not take, including suggestions being switched
        // off.
        if (!bbs_hack_applied) {
            contentFragment.arguments?.putAll(
                builder.setDataSource(dataSource).createArguments()
            )

            contentFragment.reload()

            insetsProvider?.update()
        }
    }

    override fun showFilterModule() {
        if (!isFragmentUsable) {
            return
        }

        val dataSource: OoiDataSource? = allChallengesFragment?.let {
            SnippetListFragment.builderFrom(it.requireArguments())
        }?.getDataSource()

        if (dataSource == null) {
            return
        }

        // Only FILTER and REPOSITORY_QUERY sources can be edited in the module; any other type
        // does nothing.
        if (dataSource.type === OoiDataSource.OoiDataSourceType.FILTER || dataSource.type === OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY) {
            val filterModuleFragment = FilterModuleFragment.newInstance(dataSource, false)
            // Added to the back stack under its tag, so a back press closes it; onFilterChanged
            // closes it too.
            childFragmentManager.beginTransaction()
                    .add(R.id.filter_module_container, filterModuleFragment, FILTER_MODULE_FRAGMENT_TAG)
                    .addToBackStack(FILTER_MODULE_FRAGMENT_TAG)
                    .commit()
        }
    }

    // endregion

    // region Interface: ImageGalleryFragment.ImageListener

    override fun onImageClicked(fragment: ImageGalleryFragment, images: List<Image>, image: Image) {
        ImageGalleryFragment.handleImageClick(this, fragment, images, image)
    }

    // endregion

    // region Interface: ProjectPageActionListener

    override fun onActionSelected(action: ProjectPageAction) {
        // Actions are ignored until a page has been rendered into challengePage.
        challengePage?.let { page ->
            action.perform(this, page)
        }
    }

    // endregion

    // region inflate

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val h = LayoutHolder.inflate(R.layout.fragment_challenges_recommended_module, inflater, container)

        toolbar = h.findView(R.id.toolbar)
        // The toolbar field is nullable, so the receiver is used with safe calls throughout.
        with(toolbar) {
            setupToolbarWithDefaults(toolbar)
            this?.inflateMenu(R.menu.challenges_menu)
            // The all-challenges entry is hidden here, and only my_challenge_menu is handled.
            this?.menu?.findItem(R.id.all_challenge_menu)?.isVisible = false
            this?.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.my_challenge_menu -> {
                        // ChallengeSignInCallback opens MyChallengesFragment for a present user
                        // and the login screen otherwise.
                        MembershipGuards.observeUserPresent(this@ChallengesRecommendedModuleFragment, ChallengeSignInCallback(this@ChallengesRecommendedModuleFragment))
                        true
                    }
                    else -> false
                }
            }
        }

        val refreshLayout: SwipeRefreshLayout? = h.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout = refreshLayout
        swipeRefreshLayout?.let {
            // 180 dp are converted to pixels for the pull distance needed to trigger a refresh.
            val distance = DimensionUtils.dpToPx(requireContext(), 180.0f)
            it.setDistanceToTriggerSync(distance)
        }
        refreshLayout?.setOnRefreshListener {
            // The spinner stops in resetLoadingState once a refreshed page has been committed.
            viewModel.refresh()
        }

        loadingStateView = h.findView(R.id.loading_state)
        with(loadingStateView) {
            // Switches to BUSY at once; the next rendered page moves the view to IDLE or to the
            // error icon.
            this?.setOnReloadClickListener {
                viewModel.reload()
                loadingStateView?.state = LoadingStateView.State.BUSY
            }

            // Stays BUSY until the first page render commits.
            this?.state = LoadingStateView.State.BUSY
        }

        filterPanelContainer = h.findView(R.id.filter_panel_container)

        markInitialized(h.root)
        return h.root
    }

    // endregion

    // region lifecycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission, including null, goes through renderChallengePage, which shows the error
        // state for null.
        viewModel.loadProjectPage().observe(lifecycleOwner) { page ->
            renderChallengePage(page)
        }

        // Null states and states that need no terms are ignored; if buildTermsDialog returns null,
        // no dialog is shown.
        sharedChallengeSignUpViewModel.signupState.observe(lifecycleOwner) {
            // show dialog
            it ?: return@observe
            if (!it.needsTermsAcceptance()) return@observe
            it.buildTermsDialog(requireContext())?.let { dialog ->
                showDialog(dialog, TERMS_CONDITIONS_DIALOG_TAG)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both view models are scoped to this fragment, so they live as long as this fragment
        // does, across configuration changes.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
        imageLoader = FormatterFactory.create(requireContext())

        // Guarantees a non-null bundle for code that writes into the arguments.
        if (arguments == null) {
            arguments = Bundle()
        }

        // Starts at 0 on a fresh creation; after recreation, an identical page hash prevents
        // restored children from being rebuilt.
        lastLoadedChallengePageHashCode = savedInstanceState?.getInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, 0) ?: 0

        // The impression is counted once, not again when the fragment is recreated after a
        // configuration change.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.ALL_CHALLENGES)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedChallengePageHashCode)

        super.onSaveInstanceState(outState)
    }

    // endregion

    // region Helpers

    val allChallengesFragment: SnippetListFragment?
        get() = if (isFragmentUsable) {
            // Null when the fragment is not usable or no list is registered under the tag.
            childFragmentManager.findFragmentByTag(ALL_CHALLENGES_FRAGMENT_TAG) as SnippetListFragment?
        } else null

    private val filterPanelFragment: FilterPanelFragment?
        get() = if (!isFragmentUsable) {
            null
        } else {
            childFragmentManager.findFragmentByTag(FILTER_PANEL_FRAGMENT_TAG) as FilterPanelFragment?
        }

    // Builds a single transaction that swaps the child lists only for a new page, and uses commit
    // callbacks to update the loading view.
    private fun renderChallengePage(projectPage: ProjectPage?) {
        if (!isFragmentUsable) {
            return
        }

        val fm = childFragmentManager

        val ft: FragmentTransaction = fm.beginTransaction()

        // A null page always counts as different. Example: stored hash 12345 and a page hashing to
        // 12345 keeps the children; a page hashing to 678 rebuilds them.
        val isDifferent = projectPage == null || projectPage.hashCode() != lastLoadedChallengePageHashCode
        // A null page stores 0.
        lastLoadedChallengePageHashCode = projectPage?.hashCode() ?: 0
        challengePage = projectPage

        if (isDifferent) {
            // Removes every child fragment, including the filter panel and any open filter module,
            // so the next onDataLoaded creates a fresh panel.
            val current = fm.fragments.filterNotNull()
            for (fragment in current) {
                ft.remove(fragment)
            }
        }

        if (projectPage != null) {
            with(projectPage) {
                // With no featured items, the header container stays empty after the removal
                // above.
                if (featured.isNotEmpty()) {

                    val builder: SnippetListFragment.SnippetListBuilder = SnippetListFragment.newBuilder()
                            .setMode(12)
                            .setIds(CollectionUtils.asIdList(featured))
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    val sl = OoiSnippetsGalleryFragment.newBuilder()
                            .setListBuilder(builder)
                            .build()

                    if (isDifferent) {
                        ft.replace(R.id.featured_content_header_container, sl, FEATURED_CHALLENGES_FRAGMENT_TAG)
                    }
                }
            }
            // runOnCommit callbacks fire only after the transaction commits, so the loading view
            // changes once the children are in place.
            ft.runOnCommit {
                resetLoadingState()
            }
        } else {
            ft.runOnCommit {
                showErroneousState()
            }
        }

        if (isDifferent) {
            // The transaction is not yet committed, so this lookup still finds the previous list,
            // and its filter query is carried into the new one.
            val allChallengesFragment: SnippetListFragment? = childFragmentManager.findFragmentById(R.id.all_challenges_content_container) as? SnippetListFragment

            val initiallyAppliedFilter = allChallengesFragment?.arguments?.let {
                SnippetListFragment.builderFrom(it)
            }?.getDataSource()?.let {
                // Only FilterSearchQuery sources are reused; otherwise the base is a plain query
                // for the CHALLENGE search type.
                if (it is FilterSearchQuery) it else null
            }
            val baseQuery: FilterQueryX = initiallyAppliedFilter?.getFilterQuery()
                ?: FilterQueryX.builder()
                    .type(SearchType.CHALLENGE)
                    .build()

            val application = this.requireActivity().application
            val user: User? = UserProfileLoader.get(application).value
            val translationPreference = user?.accountSettings?.translationPreference

            // HIDE_UNTRANSLATED restricts results to the app's system language code; any other
            // preference, or no loaded user, passes an empty string.
            val enhancedQuery: FilterQueryX =
                when (translationPreference) {
                    TranslationPreference.HIDE_UNTRANSLATED -> {
                        val systemLanguageCode = requireContext().resources.getString(R.string.app__system_language_code)
                        baseQuery.newBuilder()
                            .fullyTranslatedLanguage(systemLanguageCode)
                            .build()
                    }
                    else -> {
                        baseQuery.newBuilder()
                            .fullyTranslatedLanguage("")
                            .build()
                    }
                }

            // The list has swipe-to-refresh turned off, and the outer SwipeRefreshLayout handles
            // refresh for the screen.
            ft.replace(R.id.all_challenges_content_container,
                    SnippetListFragment.newBuilder()
                            .setFilterSource(enhancedQuery)
                            .setMode(1)
                            .setSwipeToRefresh(false)
                            .setItemsLongClickable(false)
                            .setEnableAds(false)
                            .setOrientation(RecyclerView.VERTICAL)
                            .build(),
                    ALL_CHALLENGES_FRAGMENT_TAG)
        }

        // Usability is checked again before committing; if it fails, the transaction is dropped
        // and its runOnCommit callbacks never run.
        if (isFragmentUsable) {
            ft.commitNow()
        }
    }

    // endregion

    override val isTopLevel: Boolean
        get() = false

    // region UI control

    private fun resetLoadingState() {
        // Also stops the pull-to-refresh spinner started by a swipe.
        loadingStateView?.state = LoadingStateView.State.IDLE
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showErroneousState() {
        loadingStateView?.state = LoadingStateView.State.ERRONEOUS_ICON
    }

    // endregion

    companion object {

        private const val FILTER_MODULE_FRAGMENT_TAG = "filter_module_fragment"

        /**
         * Key for the last rendered page hash, written in onSaveInstanceState and read in
         * onCreate.
         */
        private const val STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"

        private const val ALL_CHALLENGES_FRAGMENT_TAG = "all_challenges_fragment"
        private const val FEATURED_CHALLENGES_FRAGMENT_TAG = "featured_challenges_fragment"
        private const val TERMS_CONDITIONS_DIALOG_TAG = "terms_conditions_dialog"

        /**
         * Must match the literal tag used when onDataLoaded adds the panel, or the lookup never
         * finds it.
         */
        private const val FILTER_PANEL_FRAGMENT_TAG = "filter_panel_fragment"

        @JvmStatic
        fun newInstance(): ChallengesRecommendedModuleFragment {
            val args = Bundle()
            // The title resource id is stored under "module_title_id" for code that reads the
            // arguments.
            args.putInt("module_title_id", R.string.challenges_allChallenges)

            val fragment = ChallengesRecommendedModuleFragment()
            fragment.arguments = args

            return fragment
        }
    }
}

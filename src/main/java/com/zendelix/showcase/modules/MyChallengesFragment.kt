/*
 * Shows challenges as one vertical snippet list grouped into in-progress, joinable and finished,
 * with toolbar navigation, pull-to-refresh and a terms-acceptance dialog. onCreate obtains both
 * fragment-scoped view models and the formatter, onCreateView wires the views and puts the loading
 * view in BUSY, and onActivityCreated starts observing. Each emitted challenge list goes through
 * showChallenges, which orders the ids and swaps in a fresh gallery child fragment. The commit
 * callback of that swap then clears both loading indicators. Sign-up state changes may open a
 * tagged terms dialog, and its button answer returns to the sign-up view model through
 * onButtonClick.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.challenges.ChallengeFormatter
import app.dialog2.AlertDialogFragment
import app.util.dpToPx
import app.pages.EmptyStateBuilder
import app.extensions.FragmentUtils
import app.format2.FormatterFactory
import app.view.inflate.LayoutHolder
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.viewmodel.ChallengeSignupViewModel
import app.viewmodel.ChallengesViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

class MyChallengesFragment : MapModuleFragment(), SnippetListFragment.SnippetClickListener, AlertDialogFragment.ButtonClickListener {

    companion object {

        /**
         * Returns typed fragment
         */
        @JvmStatic
        fun newInstance() = MyChallengesFragment().apply {
            // The title is passed as a string resource id in the arguments under the key
            // module_title_id.
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.challenges_title_mychallenges)
            }
        }

    }

    /**
     * These lateinit fields are assigned in onCreate, so any use before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ChallengesViewModel
    /**
     * This view model is obtained from this fragment's own ViewModelProvider, so its scope is this
     * fragment and not the activity.
     */
    private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel
    private lateinit var formatterFactory: FormatterFactory
    /**
     * Provides the percentage and isJoinable checks that decide which group each challenge falls
     * into.
     */
    private lateinit var challengesUtils: ChallengeFormatter

    /**
     * The pull-to-refresh spinner keeps spinning until finishLoading runs after the next committed
     * list transaction.
     */
    private fun onRefresh() {
        viewModel.refresh()
    }

    override fun onSnippetClicked(snippetListFragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(snippetListFragment, ooiSnippet)
    }

    // region Views

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var loadingStateView: LoadingStateView? = null

    /**
     * Runs only as the commit callback of showChallenges, and both calls tolerate views that were
     * never set.
     */
    private fun finishLoading() {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.let { it.isRefreshing = false }
    }

    // endregion

    // region Menu

    override fun onMenuItemSelected(item: MenuItem) = when (item.itemId) {
        // Returning true consumes the click. Every other item id returns false and is left
        // unhandled.
        R.id.all_challenge_menu -> {
            AnalyticsFacade.trackOfflineEnd()
            moduleHost().showFragment(ChallengesRecommendedModuleFragment.newInstance(), null)
            true
        }
        else -> false
    }

    // endregion

    // region SignUp

    private fun onReloadClick(view: View) {
        // The view is set back to BUSY here and only returns to IDLE when a later showChallenges
        // transaction commits.
        viewModel.reload()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The tag must match the one passed to showDialog in onActivityCreated. The positive
        // button accepts the terms, any other button declines them, and dialogs with other tags
        // are ignored.
        when (fragment.tag) {
            "terms_conditions_dialog" -> sharedChallengeSignUpViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    // endregion

    // region Challenges

    private fun showChallenges(challenges: List<OoiDetailed>?) {
        // This stops work when the fragment is not usable, for example when observers fire while
        // the fragment is being torn down.
        if (!FragmentUtils.isFragmentUsable(this)) {
            return
        }
        val ft = childFragmentManager.beginTransaction()

        // Running challenges below 100 % first (highest progress first), then joinable ones, then finished ones
        val inProgress =
            challenges?.filter { ooi -> (ooi as Challenge).let { it.isRunning && challengesUtils.percentage(it.challengeParticipant).let { percent -> percent != null && percent < 100 } } }
                ?.sortedWith(Comparator { o1, o2 -> compareValues(challengesUtils.percentage((o2 as Challenge).challengeParticipant), challengesUtils.percentage((o1 as Challenge).challengeParticipant)) })
                ?.mapNotNull { it.id }
        // The groups are not made disjoint, so a challenge that passes more than one filter
        // appears once for each group it matches.
        val joinable = challenges?.filter { challengesUtils.isJoinable(it as Challenge) }?.sortedWith(CompletedDateComparator())
            ?.mapNotNull { it.id }
        val finished = challenges?.filter { (it as Challenge).isFinished }?.sortedWith(EndDateComparator())
            ?.mapNotNull { it.id }

        // For example, progress values 90 and 40, one joinable challenge c and one finished
        // challenge d give [90%, 40%, c, d]. A null list makes all three groups null, merged ends
        // up empty, and the list shows its empty state.
        val merged = ((inProgress ?: emptyList<String>()) + (joinable ?: emptyList())) +
            (finished ?: emptyList<String>())

        // Every emission replaces the previous gallery under the same tag instead of updating it.
        ft.replace(
            R.id.my_challenges_container,
            OoiSnippetsGalleryFragment.newBuilder()
                .setShowCountAsSubtitle(true)
                .setListBuilder(createChallengesFragment(merged))
                .build(),
            "my_challenges_fragment"
        )

        // The callback is registered before the commit. If the commit below is skipped, it never
        // runs and the loading state stays as it is.
        ft.runOnCommit { finishLoading() }
        // Usability is checked again right before the commit.
        if (FragmentUtils.isFragmentUsable(this)) {
            ft.commit()
        }
    }

    /**
     * The list has swipe-to-refresh and nested scrolling turned off because the outer
     * SwipeRefreshLayout handles pulling. Its empty state offers no reload button.
     */
    private fun createChallengesFragment(ids: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment
            .newBuilder()
            .setIdListSource(ids)
            .setMode(1)
            .setSwipeToRefresh(false)
            .setNestedScrollingEnabled(false)
            .setItemsClickable(true, false)
            .setEnableAds(false)
            .setOrientation(RecyclerView.VERTICAL)
            .setEmptyViewConfiguration(
                EmptyStateBuilder
                    .create()
                    .setImageResource(R.drawable.ic_challenges_empty)
                    .setShowReloadButton(false)
                    .setMessage(requireContext().getString(R.string.challenges_empty_title))
                    .build()
            )
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because the owner is this fragment, both view models outlive configuration changes of
        // this fragment.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
        formatterFactory = FormatterFactory.create(requireContext())
        challengesUtils = ChallengeFormatter(requireContext())

        // The impression is tracked only on a fresh creation, not when the fragment is rebuilt
        // after a configuration change.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.MY_CHALLENGES)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_my_challenges_module, inflater, container).let { holder ->
            // Setup toolbar
            val toolbar = holder.findView<Toolbar>(R.id.toolbar)
            setupToolbarWithDefaults(toolbar)
            toolbar?.inflateMenu(R.menu.challenges_menu)
            // The shared challenges menu is inflated with the my-challenge item hidden; only
            // all_challenge_menu is handled by onMenuItemSelected.
            toolbar?.menu?.findItem(R.id.my_challenge_menu)?.isVisible = false
            toolbar?.setOnMenuItemClickListener { onMenuItemSelected(it) }

            // Configure SwipeRefresh
            swipeRefreshLayout = holder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            // A pull of 180 dp, converted to pixels, is required before a refresh triggers.
            swipeRefreshLayout?.setDistanceToTriggerSync(requireContext().dpToPx(180f))
            swipeRefreshLayout?.setOnRefreshListener { onRefresh() }

            loadingStateView = holder.findView(R.id.loading_state)
            loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
            // The view starts as BUSY and stays so until the first list transaction commits.
            loadingStateView?.setState(LoadingStateView.State.BUSY)

            holder.root.also { markInitialized(it) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing through viewLifecycleOwner removes the observers when the view is destroyed,
        // and each emission rebuilds the whole list.
        viewModel.loadChallenges().observe(viewLifecycleOwner) { challenges -> showChallenges(challenges) }
        sharedChallengeSignUpViewModel.signupState.observe(viewLifecycleOwner) { state ->
            if (state?.needsTermsAcceptance() == true) {
                val dialog = state.buildTermsDialog(requireContext())
                // When no dialog can be built, nothing is shown and the terms are neither accepted
                // nor declined.
                if (dialog != null) {
                    showDialog(dialog, "terms_conditions_dialog")
                }
            }
        }
    }

    // endregion
}

/*
 * Shows the participants of a team activity in four child gallery sections (organizer, accepted,
 * pending requests, invited) and lets an organizer invite more users through a user picker.
 * onCreate reads the required "ooi_id" and the optional "user_id" arguments and creates a
 * fragment-scoped TeamActivityViewModel. onCreateView sets up the toolbar, the search button and
 * swipe-to-refresh. onActivityCreated registers the picker result listener and observes the
 * participant list; each emission rebuilds the sections in one child fragment transaction.
 * Inviting goes through RepositoryManager and is followed by a view model refresh, which
 * swipe-to-refresh also triggers.
 */
package app.teamactivity.participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.buddy.UserPickerFragment
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.TeamActivityViewModel
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

class TeamActivityParticipantsFragment : MapModuleFragment() {

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var viewModel: TeamActivityViewModel
    /**
     * Set in onCreate, which throws if the argument is missing, so later methods can use it
     * without checks.
     */
    private lateinit var teamActivityId: String
    /**
     * Used as the only id in the organizer section's list; it may be null.
     */
    private var userId: String? = null

    /**
     * These hold the most recently built sections and are overwritten each time a section is
     * rebuilt.
     */
    private var organizerFragment: OoiSnippetsGalleryFragment? = null
    private var acceptedFragment: OoiSnippetsGalleryFragment? = null
    private var pendingFragment: OoiSnippetsGalleryFragment? = null
    private var invitedFragment: OoiSnippetsGalleryFragment? = null
    /**
     * Shown only when the "current_user_is_organizer" argument is true.
     */
    private var searchButton: StandardButton? = null

    /**
     * A missing or empty id array returns before any call. The invite call is started with
     * async(null) and not waited for; refresh is requested right after it.
     */
    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        val ids = result.getStringArray("selected_user_ids") ?: emptyArray()
        if (ids.isEmpty()) return
        val instance = RepositoryManager.instance(requireContext())
        val teamActivities = instance.teamActivities
        val callable = teamActivities.invite(teamActivityId, ids.toList())
        callable.async(null)
        viewModel.refresh()
    }

    /**
     * The ids of current participants go to the picker along with a label string for users already
     * invited. Only the LiveData's current value is read, so if it has none yet the picker gets an
     * empty list.
     */
    private fun onSearchClicked(view: View) {
        // open the user picker
        val participants = viewModel.loadParticipants(teamActivityId)
        val value = participants?.value
        val list = value?.map { it.id } ?: emptyList()
        val userPickerFragment = UserPickerFragment.newInstance(list, R.string.teamActivity_inviteParticipants_alreadyInvited)
        // The picker's selection comes back through the fragment result listener registered in
        // onActivityCreated.
        navigationHost.openFragment(userPickerFragment, null)
    }

    private fun updateParticipants(participants: List<TeamActivityParticipant>?) {
        // The refresh spinner stops on any emission, including null.
        swipeRefreshLayout?.isRefreshing = false

        // All section replacements are batched into this one transaction, which is committed at
        // the end even when nothing was replaced.
        val transaction = childFragmentManager.beginTransaction()

        // The organizer section is built only when its container is empty, for example not after
        // recreation, so a restored fragment is kept rather than replaced. The participant
        // sections are rebuilt whenever a participant list arrives.
        val existingFragment1 = childFragmentManager.findFragmentById(R.id.organizer_fragment_container)
        if (existingFragment1 == null) {
            organizerFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.teamActivity_organiser))
                .setAutoHideIfEmpty(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(RecyclerView.VERTICAL)
                        .clearActionMenus()
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setIdListSource(listOf(userId))
                )
                .build()
            organizerFragment?.also {
                transaction.replace(R.id.organizer_fragment_container, it)
            }
        }

        val existingFragment2 = childFragmentManager.findFragmentById(R.id.invitation_accepted_fragment_container)
        // With a null list a section is built only if its container is empty, using a null id
        // source; with any list it is always rebuilt with the filtered ids.
        if (existingFragment2 == null || participants != null) {
            acceptedFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.teamActivity_participationState_accepted_short))
                .setAutoHideIfEmpty(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(RecyclerView.VERTICAL)
                        .clearActionMenus()
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setIdListSource(participants?.filter { it.isAccepted }?.map { it.id })
                )
                .build()
            acceptedFragment?.also {
                transaction.replace(R.id.invitation_accepted_fragment_container, it)
            }
        }

        val existingFragment3 = childFragmentManager.findFragmentById(R.id.request_pending_fragment_container)
        // Pending requests are picked by isRequestor alone, so the filters are not exclusive: a
        // participant with isRequestor and isAccepted both true shows up in both sections.
        if (existingFragment3 == null || participants != null) {
            pendingFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.teamActivity_participationState_pendingRequest_short))
                .setAutoHideIfEmpty(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(RecyclerView.VERTICAL)
                        .clearActionMenus()
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setIdListSource(participants?.filter { it.isRequestor }?.map { it.id })
                )
                .build()
            pendingFragment?.also {
                transaction.replace(R.id.request_pending_fragment_container, it)
            }
        }

        val existingFragment4 = childFragmentManager.findFragmentById(R.id.invited_fragment_container)
        // Invited excludes accepted participants, so someone with isInvited and isAccepted both
        // true appears only under accepted.
        if (existingFragment4 == null || participants != null) {
            invitedFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.teamActivityInvited))
                .setAutoHideIfEmpty(true)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(RecyclerView.VERTICAL)
                        .clearActionMenus()
                        .setItemsClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setIdListSource(participants?.filter { it.isInvited && !it.isAccepted }?.map { it.id })
                )
                .build()
            invitedFragment?.also {
                transaction.replace(R.id.invited_fragment_container, it)
            }
        }

        // commit schedules the transaction rather than running it at once.
        transaction.commit()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered on the parent fragment manager under this request key, which matches the key
        // the result is delivered under; the listener is tied to lifecycleOwner.
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            lifecycleOwner,
            this::onUserPickerResult
        )

        // When loadParticipants returns null nothing is observed, and updateParticipants is never
        // called.
        viewModel.loadParticipants(teamActivityId)?.observe(lifecycleOwner) {
            updateParticipants(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // id is mandatory
        val arguments = arguments
        userId = arguments?.getString("user_id")
        // The team activity id is required; without it the fragment cannot load participants, so
        // creation fails with IllegalArgumentException.
        teamActivityId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without id argument")
        // Scoped to this fragment, unlike the activity-scoped view model used for durations.
        viewModel = ViewModelProvider(this)[TeamActivityViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Tracking runs each time the view is created, not once per fragment.
        AnalyticsFacade.trackFragment(null, this)

        val holder = LayoutHolder.inflate(R.layout.fragment_teamactivity_participants_list, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)
        toolbar.title = getString(R.string.teamActivity_participants)

        searchButton = holder.findView(R.id.search_for_people)
        searchButton?.setOnClickListener(this::onSearchClicked)
        // A missing flag reads as false, so the button is hidden by default.
        val currentUserIsOrganizer = arguments?.getBoolean("current_user_is_organizer") == true
        searchButton?.visibility = if (currentUserIsOrganizer) View.VISIBLE else View.GONE

        swipeRefreshLayout = holder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.apply {
            // The pull distance is 180dp, converted to pixels for the current screen density.
            setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180.0f))
            setOnRefreshListener { this@TeamActivityParticipantsFragment.onRefresh() }
        }

        markInitialized(holder.root)

        return holder.root
    }

    private fun onRefresh() {
        viewModel.refresh()
    }

    companion object {


        @JvmStatic
        fun newInstance(teamActivityId: String, userId: String?, isOrganizer: Boolean): TeamActivityParticipantsFragment {
            return TeamActivityParticipantsFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", teamActivityId)
                    putString("user_id", userId)
                    putBoolean("current_user_is_organizer", isOrganizer)
                }
            }
        }
    }
}

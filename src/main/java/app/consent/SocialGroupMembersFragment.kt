/*
 * Shows a social group's participants in three child galleries: joined, invited and, when enabled,
 * pending requests. newInstance stores the group id and the requestor flag in the arguments, and
 * onCreate reads them back and creates the view model. onCreateView wires up the invite button and
 * pull-to-refresh, and onActivityCreated registers the picker result listener and starts observing
 * participants. Each participant list the view model emits rebuilds all three galleries. Users
 * chosen in the picker come back as a fragment result, are invited through the repository and are
 * followed by a view model refresh.
 */
package app.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.buddy.UserPickerFragment
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.SocialGroupViewModel
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

class SocialGroupMembersFragment : MapModuleFragment(), OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    SnippetListFragment.SnippetClickListener {

    private lateinit var viewModel: SocialGroupViewModel
    private var groupId: String? = null
    /**
     * When false, the requestor list stays empty, so the auto-hiding requests gallery shows
     * nothing.
     */
    private var showRequestors = false

    private var inviteButton: StandardButton? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    companion object {
        @JvmStatic
        fun newInstance(groupId: String, showRequestors: Boolean): SocialGroupMembersFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.members)
            bundle.putString("ooi_id", groupId)
            bundle.putBoolean("show_requestors", showRequestors)
            val fragment = SocialGroupMembersFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing flag counts as false.
        this.showRequestors = this.arguments?.getBoolean("show_requestors") ?: false
        // Without a group id this throws, so the lateinit viewModel is set whenever the fragment
        // gets past onCreate, and later code relies on that.
        this.arguments?.getString("ooi_id")?.let {
            groupId = it
            viewModel = ViewModelProvider(this).get(SocialGroupViewModel::class.java)
        } ?: throw IllegalArgumentException("Fragment must not be started without arguments")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val layoutHolder = LayoutHolder.inflate(R.layout.layout_social_group_members, inflater, container)

        setupToolbarWithDefaults(layoutHolder.findView(R.id.toolbar))

        inviteButton = layoutHolder.findView(R.id.invite_participant_button)
        inviteButton?.setOnClickListener {
            // Passes the ids of the participants already loaded, with a message resource, to the
            // picker; before any value has loaded the list is empty.
            val selectUserFragment = UserPickerFragment.newInstance(
                viewModel.getParticipants(null)
                    ?.value
                    ?.map { it.id } ?: emptyList(),
                R.string.socialgroups_already_invited_user
            )
            moduleHost().openFragment(selectUserFragment, null)
        }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // The pull distance is given as 180 dp and converted to pixels for the screen density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener {
            // The spinner started here is stopped in showParticipants when the next list arrives.
            viewModel.refresh()
        }

        markInitialized(layoutHolder.root)

        return layoutHolder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Expects a string array under "selected_user_ids"; a missing or empty selection does
        // nothing.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", observerLifecycleOwner()) {
            _, result ->
            val inviteUserIds = result.getStringArray("selected_user_ids")?.toList() ?: emptyList()
            if (inviteUserIds.isNotEmpty()) {
                arguments?.getString("ooi_id")?.let {
                    // The invite is queued asynchronously with no callback, and the refresh is
                    // requested right after without waiting for the invite to finish.
                    RepositoryManager.instance(context).socialGroups
                        .invite(it, inviteUserIds)
                        .async(null)
                    viewModel.refresh()
                }
            }
        }

        // Each emission goes through showParticipants, which rebuilds every gallery.
        viewModel.getParticipants(groupId)?.observe(observerLifecycleOwner(), Observer { participants ->
            showParticipants(participants)
        })
    }

    private fun showParticipants(participants: List<SocialGroupParticipant>?) {

        // A null list returns early and leaves a running refresh spinner untouched.
        participants ?: return

        swipeRefreshLayout?.isRefreshing = false

        // An accepted participant is joined even if it is also a requestor. One that is neither
        // accepted, invited nor a requestor also counts as joined. One that is invited and a
        // requestor but not accepted lands in both the invited and the requesting lists.
        val joinedSnippetIds = participants.filter { it.isAccepted || (!it.isInvited && !it.isRequestor) }.map { it.id }
        val invitedSnipptIds = participants.filter { !it.isAccepted && it.isInvited }.map { it.id }
        val requestorSnippetIds = if (showRequestors) {
            participants.filter { it.isRequestor && !it.isAccepted }.map { it.id }
        } else {
            emptyList()
        }

        // The header "see all" button appears only when there are more than the three visible
        // items, for example four invited users.
        val invitedParticipantsFragment = OoiSnippetsGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setHeaderShowButton(invitedSnipptIds.size > 3)
            .setMaxVisibleCount(3)
            .setHeaderTitle(getString(R.string.socialGroup_invitedParticipants))
            .setListBuilder(
                SnippetListFragment.newBuilder().setMode(16).setItemsClickable(
                    true, false
                ).setSwipeToRefresh(false).setMaxVisibleItems(3).setIds(invitedSnipptIds)
            ).build()

        val requestingParticipantsFragment = OoiSnippetsGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setHeaderShowButton(requestorSnippetIds.size > 3)
            .setMaxVisibleCount(3)
            .setHeaderTitle(getString(R.string.socialGroup_participationState_pendingRequest_short))
            .setListBuilder(
                SnippetListFragment.newBuilder().setMode(16).setItemsClickable(
                    true, false
                ).setSwipeToRefresh(false).setMaxVisibleItems(3).setIds(requestorSnippetIds)
            ).build()

        // The joined gallery stays visible when empty and has no visible-item cap, unlike the
        // other two.
        val joinedParticipantGallery = OoiSnippetsGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(false)
            .setHeaderShowButton(false)
            .setHeaderTitle(getString(R.string.socialGroup_joined))
            .setListBuilder(
                SnippetListFragment.newBuilder().setMode(16).setItemsClickable(
                    true, false
                ).setSwipeToRefresh(false).setIds(joinedSnippetIds)
            ).build()

        // Replacing by container each time swaps out the galleries from the previous emission
        // instead of stacking new ones.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.invited_members_list_container, invitedParticipantsFragment, "invited_members_fragment")
            replace(R.id.joined_members_list_container, joinedParticipantGallery, "joined_members_fragment")
            replace(R.id.requesting_members_list_container, requestingParticipantsFragment, "requesting_members_fragment")
            if (!isEmpty) commit()
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Forwards the gallery whose header button was tapped to the full repository list.
     */
    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        OoiNavigation.showRepositoryList(this, fragment)
    }

    /**
     * Opens the tapped snippet through the owning list fragment.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }
}

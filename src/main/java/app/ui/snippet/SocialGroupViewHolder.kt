/*
 * Binds a social group row with its title, its count of accepted members, and a join button. The
 * button's label and click action depend on the current user's relation to the group and on the
 * group's visibility state. handle delegates to bindSnippet without calling the base class
 * binding. bindExtra stores an action listener, and a button click passes the snippet and the
 * chosen action to it; nothing happens if no listener was stored.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.isAccepted
import app.extensions.isAdmin
import app.extensions.isInvited
import app.extensions.isParticipantVisible
import app.extensions.isRequestor
import app.format.FormattedText
import app.ui.decoration.SnippetActionListener
import app.ui.decoration.SnippetListFragment
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.framework.views.StandardButton

/**
 * View holder for social group snippets with a join / accept / leave button.
 */
class SocialGroupViewHolder(contentView: ConstraintLayout) :
    SnippetViewHolder(contentView) {
    private var titleView: TextView = contentView.findViewById(R.id.snippet_title)
    private var joinButton: StandardButton = contentView.findViewById(R.id.join_button)
    private var membersView: TextView = contentView.findViewById(R.id.text_members)
    private var listener: SnippetActionListener? = null

    fun bindSnippet(snippet: SocialGroupSnippet) {
        titleView.text = snippet.title

        // Participants for whom isAccepted does not hold are left out of the count.
        val members = snippet.participants.filter { it.isAccepted }.size
        membersView.text = FormattedText.createFromQuantity(
            context, R.plurals.member_quantity, members
        ).build()

        // When this boolean resource is false, the button stays hidden whatever the user's state.
        val showJoinButton: Boolean = context.resources.getBoolean(R.bool.social_groups__enabled)
        var joinButtonTitle: String? = null
        var socialAction: SnippetListFragment.SocialAction? = null
        // Re-enabled on every bind because the pending-request branch disables it and the same
        // holder can be bound again.
        joinButton.isEnabled = true
        // The branches are checked in order and the first match wins. For example, an invited but
        // not yet accepted user sees Accept even if also an admin, while an admin matching no
        // earlier branch sees no button.
        if (!showJoinButton) {
            joinButton.visibility = View.GONE
        } else if (snippet.isInvited(context) && !snippet.isAccepted(context)) {
            joinButton.visibility = View.VISIBLE
            joinButtonTitle = context.getString(R.string.socialGroup_accept)
            socialAction = SnippetListFragment.SocialAction.SOCIAL_GROUP_ACCEPT
        } else if (snippet.isRequestor(context) && !snippet.isAccepted(context)) {
            joinButton.visibility = View.VISIBLE
            joinButtonTitle =
                context.getString(R.string.socialGroup_participationState_pendingRequest_short)
            joinButton.isEnabled = false
        } else if (snippet.isParticipantVisible(context) && !snippet.isAdmin(context)) {
            joinButton.visibility = View.VISIBLE
            joinButtonTitle = context.getString(R.string.socialGroup_quit)
            socialAction = SnippetListFragment.SocialAction.SOCIAL_GROUP_LEAVE
        } else if (snippet.isAdmin(context)) {
            joinButton.visibility = View.GONE
        } else if (snippet.groupState == GroupState.PUBLIC) {
            joinButton.visibility = View.VISIBLE
            joinButtonTitle = context.getString(R.string.socialGroup_join)
            socialAction = SnippetListFragment.SocialAction.SOCIAL_GROUP_JOIN
        } else if (snippet.groupState == GroupState.PRIVATE) {
            joinButton.visibility = View.VISIBLE
            joinButtonTitle = context.getString(R.string.request)
            socialAction = SnippetListFragment.SocialAction.SOCIAL_GROUP_REQUEST
        } else if (snippet.groupState == GroupState.HIDDEN) {
            joinButton.visibility = View.GONE
        } else {
            joinButton.visibility = View.GONE
        }

        if (joinButtonTitle != null) {
            joinButton.text = joinButtonTitle
        }
        if (socialAction != null) {
            // Copied into a val so the lambda captures a non-null action; the captured var could
            // not be smart-cast inside the closure.
            val action = socialAction
            joinButton.setOnClickListener { onJoinClicked(this, snippet, action, it) }
        }
    }

    override fun handle(snippet: SocialGroupSnippet) {
        bindSnippet(snippet)
    }

    /**
     * Stores the listener used by later button clicks; passing null makes clicks do nothing.
     */
    override fun bindExtra(listener: SnippetActionListener?) {
        this.listener = listener
    }

    /**
     * Reads the listener from the holder at click time, so a listener bound after bindSnippet
     * still receives the action.
     */
    private fun onJoinClicked(
        holder: SocialGroupViewHolder,
        snippet: SocialGroupSnippet,
        action: SnippetListFragment.SocialAction,
        anchorView: View
    ) {
        val actionListener = holder.listener
        if (actionListener != null) {
            actionListener.onSnippetAction(snippet, action)
        }
    }
}

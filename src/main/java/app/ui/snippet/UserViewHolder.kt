/*
 * Binds user snippets: the region title, a tour count, teaser, title and a pair of
 * follow/following buttons whose state comes from the shared RepositoryManager. bindExtra stores
 * the listener that button clicks report to. handle fills the views and then sets up the buttons
 * in one of four ways: hidden by a boolean resource, the local user's own entry, already followed,
 * or not followed. limitLines trims the teaser by one line when the region and stats lines both
 * show, based on the visibility that handle last set.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.format.FormattedText
import app.ui.decoration.SnippetActionListener
import app.ui.decoration.SnippetListFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

/**
 * ViewHolder for user snippets.
 */
internal class UserViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    /**
     * Nullable because the layout may lack any of these ids; every access is null-safe.
     */
    private val regionText: TextView?
    private val statsText: TextView?
    private val teaserText: TextView?
    private var titleText: TextView?
    private var followButton: StandardButton?
    private var followingButton: StandardButton?

    private val repositories: RepositoryManager = RepositoryManager.instance(contentView.context)

    /**
     * Stored by bindExtra. A null listener makes the follow buttons do nothing when clicked.
     */
    private var listener: SnippetActionListener? = null

    init {
        // Elements specific to user snippets.
        regionText = contentView.findViewById(R.id.text_region)
        statsText = contentView.findViewById(R.id.text_stats)
        teaserText = contentView.findViewById(R.id.text_teaser)
        titleText = contentView.findViewById(R.id.snippet_title)
        followButton = contentView.findViewById(R.id.follow_button)
        followingButton = contentView.findViewById(R.id.following_button)
    }

    override fun bindExtra(listener: SnippetActionListener?) {
        super.bindExtra(listener)

        this.listener = listener
    }

    /**
     * Community rating is reported as absent for every user snippet.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        // No rating snippet override
        return false
    }

    /**
     * Example: lines = 4 with both region and stats visible gives the teaser 3 lines. If either
     * view is hidden or missing, the teaser keeps 4.
     */
    public override fun limitLines(lines: Int) {
        var maxLines = lines

        val isRegionNameVisible = regionText?.let {
            it.isVisible
        } ?: false

        val isStatsVisible = statsText?.let {
            it.isVisible
        } ?: false

        if (isStatsVisible && isRegionNameVisible) {
            maxLines--
        }

        teaserText?.maxLines = maxLines
    }

    override fun handle(userSnippet: UserSnippet) {
        super.handle(userSnippet)

        // Shown only when a primary region with a non-null title exists. Otherwise the view is
        // hidden so an earlier bind's region does not remain.
        userSnippet.primaryRegion?.takeIf {
            it.title != null
        }?.let {
            regionText?.isVisible = true
            regionText?.text = userSnippet.primaryRegion.title
        } ?: regionText?.apply {
            isVisible = false
        }

        // A positive publishedToursCount shows the tour_quantity plural. Zero or missing stats
        // hide the line.
        userSnippet.stats?.takeIf {
            it.publishedToursCount > 0
        }?.let {
            statsText?.isVisible = true
            statsText?.text = FormattedText.Companion.createFromQuantity(
                context,
                R.plurals.tour_quantity,
                userSnippet.stats.publishedToursCount
            ).build()
        } ?: statsText?.apply {
            isVisible = false
        }

        titleText?.text = userSnippet.title
        teaserText?.let { textView: TextView ->
            bindTeaserText(textView, userSnippet.teaserText)
        }

        // @formatter:off
        if (context.resources.getBoolean(R.bool.hide_following_feature)) {
            // When the hide_following_feature resource is true, both buttons are removed from the
            // layout and handle returns before any social lookup or listener wiring.
            followButton?.apply { isVisible = false }
            followingButton?.apply { isVisible = false }
            return
        }
        // @formatter:on

        val longestLabel = listOf(
            context.getString(R.string.follow),
            context.getString(R.string.follow_back),
            context.getString(R.string.following)
        ).maxBy { it.length }

        when {
            // This branch is for the user's own entry, and no follow action is offered. Both
            // buttons are INVISIBLE and unclickable, so their layout space is kept. The following
            // button gets the longest label, while the follow button keeps whatever text it
            // already had.
            repositories.userProfile.isLocalUser(userSnippet.id) -> {
                followButton?.apply {
                    visibility = View.INVISIBLE
                    isClickable = false
                }
                followingButton?.apply {
                    visibility = View.INVISIBLE
                    text = longestLabel
                    isClickable = false
                }
            }
            // Already following: the follow button is hidden with the longest label, and the
            // following button is shown and reports an unfollow when clicked.
            repositories.socialFollowing.isFollowing(userSnippet) -> {
                followButton?.apply {
                    visibility = View.INVISIBLE
                    isClickable = false
                    text = longestLabel
                }
                followingButton?.apply {
                    isVisible = true
                    text = context.getString(R.string.following)
                    isClickable = true
                    setOnClickListener { onUnfollowClick(userSnippet, it) }
                }
            }
            else -> {
                // Not following: the follow button is shown with "follow back" if this user
                // already follows the local user, otherwise "follow". A click reports a follow.
                followButton?.apply {
                    isVisible = true
                    isClickable = true
                }
                followingButton?.apply {
                    visibility = View.INVISIBLE
                    text = longestLabel
                    isClickable = false
                }
                if (repositories.socialFollowers.isFollower(userSnippet)) {
                    followButton?.text = context.getString(R.string.follow_back)
                } else {
                    followButton?.text = context.getString(R.string.follow)
                }
                followButton?.setOnClickListener { onFollowClick(userSnippet, it) }
            }
        }
    }

    /**
     * This only reports SOCIAL_FOLLOW to the listener. The button state changes only when handle
     * runs again.
     */
    private fun onFollowClick(userSnippet: UserSnippet, view: View) {
        listener?.onSnippetAction(userSnippet, SnippetListFragment.SocialAction.SOCIAL_FOLLOW)
    }

    /**
     * This only reports SOCIAL_UNFOLLOW to the listener; nothing is changed locally.
     */
    private fun onUnfollowClick(userSnippet: UserSnippet, view: View) {
        listener?.onSnippetAction(userSnippet, SnippetListFragment.SocialAction.SOCIAL_UNFOLLOW)
    }
}

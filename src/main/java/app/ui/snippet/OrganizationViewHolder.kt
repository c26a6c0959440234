/*
 * Binds organization snippets: the region title, tour and author counts, teaser, title and a pair
 * of follow/following buttons. The button state is read from the social repositories of the shared
 * RepositoryManager each time handle runs. bindExtra stores the action listener that the button
 * clicks report to, so a click only reaches anyone after bindExtra has passed a non-null listener.
 * limitLines shortens the teaser when the region line and the tours line are both showing, and it
 * reads the visibility that handle set. Community rating is turned off for these snippets.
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
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

/**
 * ViewHolder for organization snippets.
 */
internal class OrganizationViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    /**
     * All views are nullable because a layout without the matching id leaves the field null; each
     * use is null-guarded.
     */
    private val regionText: TextView?
    private val toursStatsText: TextView?
    private val authorsStatsText: TextView?
    private val teaserText: TextView?
    private var titleText: TextView?
    private var followButton: StandardButton?
    private var followingButton: StandardButton?

    private val repositories: RepositoryManager = RepositoryManager.instance(contentView.context)

    /**
     * Set by bindExtra. While it is null, follow and unfollow clicks have no effect.
     */
    private var listener: SnippetActionListener? = null

    init {
        // Elements specific to organization snippets.
        regionText = contentView.findViewById(R.id.text_region)
        toursStatsText = contentView.findViewById(R.id.text_stats_tours)
        authorsStatsText = contentView.findViewById(R.id.text_stats_authors)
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
     * Returns false for every organization snippet, whatever data the snippet carries.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        // No rating snippet override
        return false
    }

    /**
     * The teaser gets the given line budget, minus one when the region and tours stats views are
     * both visible. For example, lines = 3 with both visible gives maxLines 2; with either view
     * hidden or missing, it stays 3. The authors stats view is not considered. Visibility is read
     * from the views, so the result reflects the last handle call.
     */
    public override fun limitLines(lines: Int) {
        var maxLines = lines

        val isRegionNameVisible = regionText?.let {
            it.isVisible
        } ?: false

        val isStatsVisible = toursStatsText?.let {
            it.isVisible
        } ?: false

        if (isStatsVisible && isRegionNameVisible) {
            maxLines--
        }

        teaserText?.maxLines = maxLines
    }

    override fun handle(organizationSnippet: OrganizationSnippet) {
        super.handle(organizationSnippet)

        // The region is shown only when primaryRegion and its title are both non-null. Otherwise
        // the view is hidden, so text from an earlier bind does not stay on screen.
        organizationSnippet.primaryRegion?.takeIf {
            it.title != null
        }?.let {
            regionText?.isVisible = true
            regionText?.text = organizationSnippet.primaryRegion.title
        } ?: regionText?.apply {
            isVisible = false
        }

        // The tours line shows only for a positive count. Missing stats or a count of 0 hide it.
        // For example, 12 tours are formatted with the tour_quantity plural for 12.
        organizationSnippet.stats?.takeIf {
            it.publishedToursCount > 0
        }?.let {
            toursStatsText?.isVisible = true
            toursStatsText?.text = FormattedText.Companion.createFromQuantity(
                context,
                R.plurals.tour_quantity,
                organizationSnippet.stats.publishedToursCount
            ).build()
        } ?: toursStatsText?.apply {
            isVisible = false
        }

        // The authors line uses the same rule with activeAuthorsCount and the author_quantity
        // plural.
        organizationSnippet.stats?.takeIf {
            it.activeAuthorsCount > 0
        }?.let {
            authorsStatsText?.isVisible = true
            authorsStatsText?.text = FormattedText.Companion.createFromQuantity(
                context,
                R.plurals.author_quantity,
                organizationSnippet.stats.activeAuthorsCount
            ).build()
        } ?: authorsStatsText?.apply {
            isVisible = false
        }

        titleText?.text = organizationSnippet.title
        teaserText?.let { textView: TextView ->
            bindTeaserText(textView, organizationSnippet.teaserText)
        }

        // The longest of the three labels by character count is given to whichever button is
        // hidden. INVISIBLE, unlike GONE, keeps a view in the layout, so that hidden button is
        // measured with the longest text in either state.
        val longestLabel = listOf(
            context.getString(R.string.follow),
            context.getString(R.string.follow_back),
            context.getString(R.string.following)
        ).maxBy { it.length }

        when {
            // Already following: the follow button is hidden and not clickable, and the following
            // button is shown and reports an unfollow when clicked.
            repositories.socialFollowing.isFollowing(organizationSnippet) -> {
                followButton?.apply {
                    visibility = View.INVISIBLE
                    isClickable = false
                    text = longestLabel
                }
                followingButton?.apply {
                    isVisible = true
                    text = context.getString(R.string.following)
                    isClickable = true
                    setOnClickListener { onUnfollowClick(organizationSnippet, it) }
                }
            }
            else -> {
                // Not following: the follow button is shown. It reads "follow back" when the
                // organization is already a follower and "follow" otherwise, and a click reports a
                // follow.
                followButton?.apply {
                    isVisible = true
                    isClickable = true
                }
                followingButton?.apply {
                    visibility = View.INVISIBLE
                    text = longestLabel
                    isClickable = false
                }
                if (repositories.socialFollowers.isFollower(organizationSnippet)) {
                    followButton?.text = context.getString(R.string.follow_back)
                } else {
                    followButton?.text = context.getString(R.string.follow)
                }
                followButton?.setOnClickListener { onFollowClick(organizationSnippet, it) }
            }
        }
    }

    /**
     * This only forwards SOCIAL_FOLLOW to the listener. Neither the repositories nor the buttons
     * are changed here.
     */
    private fun onFollowClick(organizationSnippet: OrganizationSnippet, view: View) {
        listener?.onSnippetAction(organizationSnippet, SnippetListFragment.SocialAction.SOCIAL_FOLLOW)
    }

    /**
     * This only forwards SOCIAL_UNFOLLOW to the listener; button state is updated only by a later
     * handle call.
     */
    private fun onUnfollowClick(organizationSnippet: OrganizationSnippet, view: View) {
        listener?.onSnippetAction(organizationSnippet, SnippetListFragment.SocialAction.SOCIAL_UNFOLLOW)
    }
}

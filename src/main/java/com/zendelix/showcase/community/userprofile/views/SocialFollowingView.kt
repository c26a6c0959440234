/*
 * Shows follower and following counts with a follow or unfollow button for a user profile, and
 * only a follow button for an organization. Data arrives through bind for any detailed item, or
 * through bindUser and onUserLoaded for users. Each call reads the follow, follower and blocking
 * state from RepositoryManager and rewires the buttons. User buttons report UserProfileAction
 * values to the action listener, organization buttons report OoiAction values to the verbose
 * listener, and taps on the counts go to both the navigation listener and the action listener. The
 * view starts hidden and is shown only by a bind that finds something to display.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action.OoiAction
import app.action.VerboseActionListener
import app.format.FormattedText
import app.format2.FormatterFactory
import app.navigation.NavigationAction
import app.navigation.NavigationListener
import app.navigation.ResultsCallback
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.detail.OoiDetailView
import userprofile.actions.UserProfileAction
import userprofile.actions.UserProfileActionHost
import userprofile.actions.UserProfileActionListener

class SocialFollowingView
constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), UserProfileActionHost, ResultsCallback, OoiDetailView {

    // Receives FOLLOW, UNFOLLOW and the OPEN_FOLLOWERS or OPEN_FOLLOWING actions from user
    // profiles.
    private var clickListener: UserProfileActionListener? = null

    // Set through onItemOpened, and told when the follower or following count is tapped.
    private var socialListener: NavigationListener? = null

    // Receives FOLLOW and UNFOLLOW, but only from the organization buttons set up in bind.
    private var followListener: VerboseActionListener? = null

    private lateinit var layoutFollowTexts: ViewGroup
    private lateinit var textFollowers: TextView
    private lateinit var textFollowing: TextView

    private lateinit var buttonFollow: StandardButton
    private lateinit var buttonIsFollowing: StandardButton

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.social_following_view, this)

        layoutFollowTexts = findViewById(R.id.layout_follow_texts)
        textFollowers = findViewById(R.id.text_followers)
        textFollowing = findViewById(R.id.text_following)
        buttonFollow = findViewById(R.id.button_follow)
        buttonIsFollowing = findViewById(R.id.button_following)

        // Hidden at runtime until a bind shows it, while the layout editor preview keeps it
        // visible.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setListener(listener: VerboseActionListener?) {
        followListener = listener
    }

    override fun setActionListener(listener: UserProfileActionListener?) {
        this.clickListener = listener
    }

    override fun onItemOpened(itemListener: NavigationListener?) {
        socialListener = itemListener
    }

    // A for-you answer has nothing to show in this view, so it is ignored.
    override fun onForYouLoaded(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, answer: ForYouAnswer?) {}

    override fun onUserLoaded(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus
    ) {
        bindUser(oa, glideRequests, formatter, user)
    }

    override fun bind(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed?
    ) {
        // A null item has a null type and lands in the else branch, which hides the view.
        when (detailed?.type) {
            OoiType.ORGANIZATION -> {
                // The same resource flag turns the follow feature off for organizations and for
                // users.
                if (context.resources.getBoolean(R.bool.hide_following_feature)) {
                    visibility = View.GONE
                    return
                }
                visibility = View.VISIBLE
                // Organizations get a follow button only, so the row of counts is hidden.
                layoutFollowTexts.visibility = View.GONE

                val organization = detailed as Organization
                val repositoryManager = RepositoryManager.instance(context)

                if (repositoryManager.socialFollowing.isFollowing(organization)) {
                    buttonFollow.visibility = View.GONE
                    buttonIsFollowing.visibility = View.VISIBLE
                    buttonIsFollowing.setText(R.string.following)
                    // Organization buttons report to followListener with OoiAction values, not to
                    // clickListener as the user buttons do.
                    buttonIsFollowing.setOnClickListener { onUnfollowRequested(it) }
                } else {
                    buttonFollow.visibility = View.VISIBLE
                    buttonIsFollowing.visibility = View.GONE
                    buttonFollow.setText(
                        if (repositoryManager.socialFollowers.isFollower(organization)) {
                            R.string.follow_back
                        } else {
                            R.string.follow
                        }
                    )
                    buttonFollow.setOnClickListener { onFollowRequested(it) }
                }
            }
            OoiType.USER -> {
                // An item typed USER that is not a User instance is passed as null, which hides
                // the view.
                bindUser(oa, glideRequests, formatter, detailed as? User)
            }
            else -> {
                visibility = View.GONE
            }
        }
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // Blocking in either direction hides the whole view, and this check runs before the null
        // and feature checks.
        if (isBlocking || isBlocker) {
            visibility = View.GONE
            return
        }

        if (user == null) {
            visibility = View.GONE
            return
        }

        if (context.resources.getBoolean(R.bool.hide_following_feature)) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE
        layoutFollowTexts.visibility = View.VISIBLE

        // Missing stats count as zero followers.
        val followerCount = user.stats?.followersCount ?: 0
        textFollowers.text = FormattedText.createFromQuantity(context, R.plurals.follower_quantity, followerCount).build()
        // The click listeners are set again on every bind and replace the earlier ones.
        textFollowers.setOnClickListener { openFollowers() }

        val followingCount = user.stats?.followingCount ?: 0
        textFollowing.text = FormattedText.createFromQuantity(context, R.plurals.following_quantity, followingCount).build()
        textFollowing.setOnClickListener { openFollowing() }

        val repositoryManager = RepositoryManager.instance(context)

        // On the logged-in user's own profile no follow button is shown. The counts taken from the
        // user object are replaced by the repository's counts once those arrive.
        if (repositoryManager.userProfile.isLocalUser(user.id)) {
            buttonFollow.visibility = View.GONE
            buttonIsFollowing.visibility = View.GONE

            repositoryManager.socialFollowers.countRequest.async { updateFollowersText(it) }
            repositoryManager.socialFollowing.countRequest.async { updateFollowingText(it) }
        } else if (repositoryManager.socialFollowing.isFollowing(user)) {
            buttonFollow.visibility = View.GONE
            buttonIsFollowing.visibility = View.VISIBLE
            buttonIsFollowing.setText(R.string.following)
            buttonIsFollowing.setOnClickListener { onUnfollowClicked(it) }

            // Server counts may lag behind the locally known follow state
            if (!user.followedByLoggedInUser()) {
                // Example: the server reports 10 followers that do not include us while we follow
                // locally, so 11 is shown.
                textFollowers.text = FormattedText.createFromQuantity(context, R.plurals.follower_quantity, followerCount + 1).build()
            }
        } else {
            buttonFollow.visibility = View.VISIBLE
            buttonIsFollowing.visibility = View.GONE
            buttonFollow.setText(
                if (repositoryManager.socialFollowers.isFollower(user)) {
                    R.string.follow_back
                } else {
                    R.string.follow
                }
            )
            // Starts the follow through clickListener; the organization branch uses followListener
            // instead.
            buttonFollow.setOnClickListener { onFollowClicked(it) }

            // Server counts may lag behind the locally known follow state
            if (user.followedByLoggedInUser()) {
                // Example: the server reports 10 followers including us, but locally we no longer
                // follow, so 9 is shown.
                textFollowers.text = FormattedText.createFromQuantity(context, R.plurals.follower_quantity, followerCount - 1).build()
            }

            // If the server says this user follows us but the local follower list no longer has
            // them, their following count is lowered by one, so 5 is shown as 4.
            if (user.followsLoggedInUser() && !repositoryManager.socialFollowers.isFollower(user)) {
                textFollowing.text = FormattedText.createFromQuantity(context, R.plurals.following_quantity, followingCount - 1).build()
            }
        }
    }

    private fun updateFollowersText(integer: Int?) {
        // A null count leaves in place the text that bindUser already set.
        if (integer != null) {
            textFollowers.text = FormattedText.createFromQuantity(context, R.plurals.follower_quantity, integer).build()
        }
    }

    private fun updateFollowingText(integer: Int?) {
        if (integer != null) {
            textFollowing.text = FormattedText.createFromQuantity(context, R.plurals.following_quantity, integer).build()
        }
    }

    private fun openFollowers() {
        // Both listeners are told, so whichever host is attached can open the list.
        socialListener?.onNavigate(NavigationAction.OPEN_FOLLOWERS)
        clickListener?.onAction(UserProfileAction.OPEN_FOLLOWERS)
    }

    private fun openFollowing() {
        socialListener?.onNavigate(NavigationAction.OPEN_FOLLOWING)
        clickListener?.onAction(UserProfileAction.OPEN_FOLLOWING)
    }

    private fun onUnfollowClicked(v: View) {
        clickListener?.onAction(UserProfileAction.UNFOLLOW)
    }

    private fun onFollowClicked(v: View) {
        clickListener?.onAction(UserProfileAction.FOLLOW)
    }

    // Wired only by the organization branch of bind.
    private fun onUnfollowRequested(v: View) {
        followListener?.onAction(OoiAction.UNFOLLOW)
    }

    private fun onFollowRequested(v: View) {
        followListener?.onAction(OoiAction.FOLLOW)
    }
}

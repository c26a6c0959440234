/*
 * Renders one participant row of a challenge leaderboard: rank, round profile image, author name
 * and formatted progress, with an optional "more" divider. bind clears the row, reapplies
 * everything from a ChallengeParticipant and installs click handlers. Row taps go to a settable
 * click listener, and divider taps go to a VerboseActionListener as a leaderboard-open action. The
 * setters change fields that bind or the click handlers read. setClickableLeaderboard takes effect
 * on the next bind, and the listeners are read when a click happens. getSharedElements offers the
 * profile image for a shared-element transition whenever bind gave it a transition name.
 */
package app.ui.challenges

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.util.Pair
import androidx.core.view.ViewCompat

import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

import de.geomobile.tourinfo.R

import app.format2.FormatterFactory
import app.challenges.ChallengeFormatter
import app.action.OoiAction
import app.action.VerboseActionListener

import transitions.GlideTransitions

import app.ui.IconImageProvider

/**
 * The constructor inflates the row layout into this LinearLayout and caches its child views.
 */
class ChallengeParticipantView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), IconImageProvider.ImageUrlListener {
    private val positionView: TextView
    private val profileImageView: ImageView
    private val nameView: TextView
    private val progressView: TextView
    private val dividerView: LinearLayout
    private val spacerView: Space

    /**
     * Read only inside bind, so a change shows up the next time the row is bound.
     */
    private var clickableLeaderboard = false
    private var clickListener: View.OnClickListener? = null
    private var listener: VerboseActionListener? = null

    init {
        val view =  inflate( context, R.layout.list_item_challenges_participant, this )

        positionView = view.findViewById(R.id.participant_position)
        profileImageView = view.findViewById(R.id.participant_profile_image)
        nameView = view.findViewById(R.id.participant_name)
        progressView = view.findViewById(R.id.participant_progress)
        dividerView = view.findViewById(R.id.three_dots_divider)
        spacerView = view.findViewById(R.id.spacer)

        // The row fills the parent's width and wraps its height.
        isClickable = true
        layoutParams = LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )
    }

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: ChallengeParticipant) {
        // The divider and spacer appear and take clicks only for leaderboard-style rows; otherwise
        // they are removed from the layout.
        if (clickableLeaderboard) {
            dividerView.visibility = VISIBLE
            spacerView.visibility = VISIBLE

            dividerView.setOnClickListener { onLeaderboardClicked(it) }
        } else {
            dividerView.visibility = GONE
            spacerView.visibility = GONE
        }

        // Position
        positionView.text = detailed.leaderboardPosition.toString()

        // Image
        nameView.text = ""
        // Clears any pending load, the image, the name and the transition name before the new data
        // is applied. A row bound again for a participant without author data then shows the
        // default image and no stale name.
        glideRequests.clear( profileImageView )
        profileImageView.setImageResource( R.drawable.user_profile_image_default )
        ViewCompat.setTransitionName(profileImageView, null)

        val meta = detailed.meta
        val author: Author? = meta?.author
        if (meta != null && author != null) {
            // The configured preview size becomes the width requested in the image URL, which
            // keeps the image's aspect ratio.
            val maxWidth = context.getResources().getDimensionPixelSize( R.dimen.user_image_preview_size )

            // The transition name combines the profile image id (or "user_default") with the
            // participant id, which keeps it distinct per row.
            ViewCompat.setTransitionName(profileImageView, IconImageProvider.createTransitionName(detailed.meta?.author?.profileImageId ?: "user_default", detailed.id))

            val url = OAImage.builder( author.profileImageId )
                .maintainAspectWidth( maxWidth )
                .build()

            // Loads the author image at low priority as a circle, with the default profile image
            // shown both while loading and on error.
            glideRequests
                .load( url )
                .priority( Priority.LOW )
                .override( Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL )
                .placeholder( R.drawable.user_profile_image_default )
                .error( R.drawable.user_profile_image_default )
                .transition( GlideTransitions.defaultTransition() )
                .circleCrop()
                .into( profileImageView )

            // Name
            nameView.text = author.name

        }

        // Progress
        val challengeFormatter = ChallengeFormatter(context)
        progressView.text = challengeFormatter.formatProgress(detailed.progress)

        // Delegates to dispatchClick, which reads clickListener when the tap happens, so
        // setClickListener can be called before or after bind.
        setOnClickListener { dispatchClick(it) }
    }

    /**
     * Returns the profile image only when bind gave it a transition name; rows without an author
     * return an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val sharedElements: MutableList<Pair<View, String>> = ArrayList()
        val imageTransitionName = ViewCompat.getTransitionName(profileImageView)
        if (imageTransitionName != null) {
            sharedElements.add(Pair.create<View, String>(profileImageView, imageTransitionName))
        }
        return sharedElements
    }

    private fun onLeaderboardClicked(view: View) {
        // Only the action constant is sent; the clicked view is not passed on.
        listener?.onAction(OoiAction.OPEN_CHALLENGES_LEADERBOARD)
    }

    private fun dispatchClick(view: View) {
        clickListener?.onClick(view)
    }

    fun setClickListener(value: View.OnClickListener?) {
        clickListener = value
    }

    fun setListener(value: VerboseActionListener?) {
        listener = value
    }

    fun setClickableLeaderboard(value: Boolean) {
        clickableLeaderboard = value
    }
}

/*
 * Fills one list row from a ChallengeSnippet: the title, an optional sponsored label, teaser text
 * built from the participant count and the time left, and one of three action buttons chosen from
 * the participant's progress. handle passes the snippet to bindChallenge. bindExtra stores the
 * listener that signup clicks are forwarded to. Some layouts have no second teaser view or no
 * signup button, so those views are nullable and the binding adapts to whichever views are
 * present.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.challenges.ChallengeFormatter
import app.log.LabelTextViews
import app.ui.decoration.SnippetActionListener
import app.ui.decoration.SnippetListFragment.SocialAction
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

class ChallengeSnippetHolder(contentView: ConstraintLayout) :
    SnippetViewHolder(contentView) {

    /**
     * Set by bindExtra and read only when a click happens, so it may be assigned before or after
     * binding. If it is null, signup clicks do nothing.
     */
    var listener: SnippetActionListener? = null

    private val titleText: TextView
    private val teaserText: TextView
    /**
     * Null when the layout has one teaser line. In that case participants and time left are
     * combined into teaserText.
     */
    private val secondTeaserText: TextView?
    private val progressButton: ProgressIndicatorButton
    /**
     * Null when the layout has no signup button. Safe calls then skip both the visibility changes
     * and the click wiring.
     */
    private val signupButton: StandardButton?
    private val completedButton: StandardButton


    init {
        titleText = contentView.findViewById(R.id.snippet_title)
        teaserText = contentView.findViewById(R.id.text_teaser_first)
        secondTeaserText = contentView.findViewById(R.id.text_teaser_second)
        progressButton = contentView.findViewById(R.id.progress_indicator_button)
        signupButton = contentView.findViewById(R.id.signup_button)
        completedButton = contentView.findViewById(R.id.completed_button)
    }

    private fun bindChallenge(snippet: ChallengeSnippet) {
        val challengeFormatter = ChallengeFormatter(context)

        val templateTitle = snippet.templateTitle
        // A template title is formatted with the snippet's goal. Without a template, the plain
        // title is used.
        if (templateTitle != null) {
            titleText.text = challengeFormatter.format(templateTitle, snippet.goal)
        } else {
            titleText.text = snippet.title
        }

        val sponsoredBy = snippet.sponsoredBy
        // The label is added only when sponsoredBy is non-null and non-empty. It is applied after
        // the title text has been set.
        if (sponsoredBy != null && !sponsoredBy.isEmpty()) {
            LabelTextViews.applyLabel(
                context,
                titleText,
                context.getString(R.string.sponsored),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_gray_27)
            )
        }

        var participantsText: String? = null
        // A count of zero or less leaves participantsText null, so the count is left out of the
        // teaser.
        if (snippet.participantsCount > 0) {
            participantsText = context.getString(
                R.string.challenges_participants
            ).replace("{participantsCount}", snippet.participantsCount.toString())
        }

        val durationLeft = challengeFormatter.formatDurationLeft(snippet)

        // With one teaser view, the combined resource string has its {participants} and
        // {durationLeft} placeholders replaced when both values exist. Otherwise the one value
        // that exists is shown. If neither exists, durationLeft is null and the view is cleared.
        if (secondTeaserText == null) {
            if (participantsText != null && durationLeft != null) {
                val participantsAndDurationLeftText = context.getString(
                    R.string.challenges_participantsanddurationleft
                )
                    .replace("{participants}", participantsText)
                    .replace("{durationLeft}", durationLeft)

                teaserText.text = participantsAndDurationLeftText
            } else if (participantsText != null) {
                this.teaserText.text = participantsText
            } else {
                this.teaserText.text = durationLeft
            }
        } else {
            // With two teaser views, each value goes to its own view. A null value clears that
            // view.
            this.teaserText.text = participantsText
            this.secondTeaserText.text = durationLeft
        }

        val percentage = challengeFormatter.percentage(snippet.challengeParticipant)

        if (percentage != null) {
            // Progress of 100 or more shows the completed button instead of the progress ring.
            if (percentage >= 100) {
                completedButton.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
            } else {
                progressButton.setPercentage(percentage)
                progressButton.visibility = View.VISIBLE
                // A finished challenge that was never completed keeps its ring, drawn in the
                // disabled colors.
                if (snippet.isFinished) {
                    progressButton.setColors(
                        R.color.progress_button_disabled_color_one,
                        R.color.progress_button_disabled_color_two
                    )
                } else {
                    progressButton.setColors(
                        R.color.progress_button_color_one,
                        R.color.progress_button_color_two
                    )
                }
                completedButton.visibility = View.GONE
            }
            signupButton?.visibility = View.GONE
        } else if (snippet.challengeParticipant != null || snippet.isFinished) {
            signupButton?.visibility = View.GONE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        } else {
            signupButton?.visibility = View.VISIBLE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        }

        // The click listener is replaced on every bind, so a click always reports the snippet most
        // recently bound to this holder.
        signupButton?.setOnClickListener { view: View ->
            this.onSignupClick(snippet, view)
        }
    }

    private fun onSignupClick(challengeSnippet: ChallengeSnippet, view: View) {
        // Reports the signup action for the bound snippet to the listener, if one is set.
        listener?.onSnippetAction(challengeSnippet, SocialAction.CHALLENGE_SIGNUP)
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    override fun bindExtra(snippetActionListener: SnippetActionListener?) {
        listener = snippetActionListener
    }

}

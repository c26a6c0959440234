/*
 * Shows a check-in button with a short explanation under it for a challenge that has a participant
 * and is not yet finished. bind only acts on challenge objects that pass both checks: it clears
 * earlier children and then hands off to showCheckInButton. showCheckInButton builds the button
 * and text only when the challenge goal lists collecting POIs. A tap sends
 * OoiAction.CHALLENGE_POI_CHECK_IN to whatever listener setListener stored, and only if that
 * action is available for the challenge.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action.OoiAction
import app.action.VerboseActionListener
import androidx.core.content.ContextCompat
import app.challenges.ChallengeFormatter
import app.format2.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.detail.OoiDetailView
import app.util.dpToPx

class ChallengesGoalCheckInView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailView {
    private var glideRequests: GlideRequests? = null
    private var listener: VerboseActionListener? = null

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed.type == OoiType.CHALLENGE && detailed is Challenge) {
            // If either check fails, bind returns without removing existing children or changing
            // visibility.
            if (detailed.challengeParticipant != null && !ChallengeFormatter(context).isFinished(detailed)) {
                this.glideRequests = glideRequests
                // Clearing first keeps repeated binds from stacking a second button and
                // explanation under the first.
                removeAllViews()
                showCheckInButton(detailed)
            }
        }
    }

    override fun setListener(listener: VerboseActionListener?) {
        this.listener = listener
    }

    private fun showCheckInButton(challenge: Challenge) {
        // Returns before any child is added or visibility is changed, so after removeAllViews the
        // view stays empty when the goal is null or has no collecting POIs.
        if (challenge.goal == null || challenge.goal.collectingPois.isNullOrEmpty()) return

        orientation = VERTICAL
        // Visibility is set only here, once there is content to show.
        visibility = View.VISIBLE
        gravity = Gravity.CENTER_HORIZONTAL

        // Check-in button
        val standardButton = StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton), null)
        // The button's style comes from the ContextThemeWrapper it was built with, and these lines
        // only adjust its width, alignment and text.
        standardButton.width = ViewGroup.LayoutParams.MATCH_PARENT
        standardButton.gravity = Gravity.CENTER
        standardButton.textAlignment = View.TEXT_ALIGNMENT_CENTER
        standardButton.text = standardButton.resources.getString(R.string.challenges_checkin_button_text)
        standardButton.isAllCaps = false
        standardButton.setOnClickListener {
            // The listener is read at click time, so one set after bind still gets the action;
            // with no listener set, the tap does nothing.
            val actionListener = listener ?: return@setOnClickListener
            val action = OoiAction.CHALLENGE_POI_CHECK_IN
            // Availability is checked again on every tap, using the button's themed context and
            // the challenge captured when the button was built.
            if (action.isActionAvailable(standardButton.context, challenge)) {
                actionListener.onAction(action)
            }
        }

        val standardButtonLayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(standardButton, standardButtonLayoutParams)

        // Explanation text

        val explanationTextView = TextView(context)
        explanationTextView.text = explanationTextView.resources.getString(R.string.challenges_checkin_explanation_text)
        explanationTextView.textSize = 12f
        explanationTextView.ellipsize = TextUtils.TruncateAt.END
        explanationTextView.gravity = Gravity.CENTER_HORIZONTAL
        explanationTextView.setTextColor(ContextCompat.getColor(explanationTextView.context, R.color.oa_gray_6f))

        // Gives 16dp of horizontal padding and half of that, 8dp, above and below.
        val padding = explanationTextView.context.dpToPx(16f)
        explanationTextView.setPadding(
            padding, padding / 2, padding, padding / 2,
        )

        val explanationLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(explanationTextView, explanationLayoutParams)
    }
}

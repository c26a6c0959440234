/*
 * Shows a completion box for a challenge and lets the user claim its reward. The view inflates its
 * layout and starts hidden. bind hands the view to detailed.apply so the detailed object can call
 * back one of the handle overloads. Only the Challenge overload does any work, and the other
 * overloads leave the view unchanged. That overload fills in the completion text and the claim
 * button, then makes the box visible. A tap on the button is forwarded to the listener given to
 * setListener, and only if the rewards action is available for that challenge.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.action.OoiAction
import app.action.VerboseActionListener
import app.challenges.ChallengeFormatter
import app.format2.FormatterFactory
import app.log.LabelTextViews
import de.geomobile.tourinfo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.framework.views.StandardButton
import app.detail.OoiDetailView

class OoiDetailedChallengeCompletedView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailView, OoiDetailedAction {

    private lateinit var challengeCompletedLayout: LinearLayout
    /**
     * These views are bound from the inflated layout in initViews, which init runs, so they are
     * set before any handle call can reach them.
     */
    private lateinit var completionText: TextView
    private lateinit var btnClaim: StandardButton

    /**
     * This stays null until setListener is called. The click handler reads it only when tapped, so
     * a listener set after handle still receives the action, and a tap before that does nothing.
     */
    private var listener: VerboseActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflation has to come first, because the findViewById calls below search the children it
        // attaches to this layout.
        inflate(context, R.layout.ooi_details_module_challenge_completed, this)
        challengeCompletedLayout = findViewById(R.id.challenge_completed)
        completionText = findViewById(R.id.completion_text)
        btnClaim = findViewById(R.id.claim_btn)

        // Always hide this view by default. Only show it if a completed challenge has
        // been detected.
        visibility = View.GONE
    }

    /////////////////
    // Handle ooi
    /////////////////

    override fun handle(challenge: Challenge) {
        // A formatter is built for each call, and isDisplayable decides whether the challenge may
        // be shown at all.
        val formatter = ChallengeFormatter(context)

        // Both the formatter check and the challenges__enabled resource flag must pass. If either
        // fails, nothing is changed, so the view keeps its current visibility, which is GONE after
        // construction.
        if (formatter.isDisplayable(challenge) && resources.getBoolean(R.bool.challenges__enabled)) {
            val onCompletionText = challenge.texts?.onCompletionText

            // The safe call above yields null when texts or its onCompletionText is missing, and
            // in either case only the text line is hidden while the rest of the box can still
            // show.
            if (onCompletionText != null) {
                LabelTextViews.setHtmlText(completionText, challenge.texts.onCompletionText)
            } else {
                completionText.visibility = View.GONE
            }

            val buttonText = challenge.prizeButtonText
            val buttonUrl = challenge.prizeButtonUrl

            // The button is shown only when both label and URL are present. For example, a label
            // with a null URL hides the button.
            if (buttonText != null && buttonUrl != null) {
                btnClaim.text = buttonText
                // Availability is checked at tap time rather than while binding. A tap when
                // OPEN_CHALLENGES_REWARDS is unavailable for this challenge, or when no listener
                // is set, is silently dropped.
                btnClaim.setOnClickListener {
                    val action = OoiAction.OPEN_CHALLENGES_REWARDS
                    if (action.isActionAvailable(context, challenge)) {
                        listener?.onActionSelected(action)
                    }
                }
            } else {
                btnClaim.visibility = View.GONE
            }

            // This is reached only after the displayable and enabled checks, which makes it the
            // one place where the box becomes visible.
            visibility = View.VISIBLE
        }
    }

    /////////////////
    // View and data binding
    /////////////////

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // The detailed object chooses which handle overload to call, so this view reacts only when
        // that object leads to handle(challenge).
        detailed.apply(this)
    }

    /**
     * This replaces any earlier listener. The click lambda reads the field on each tap, so the
     * newest listener is the one notified.
     */
    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    /////////////////
    // Ignore.
    /////////////////

    override fun handle(customPage: CustomPage) {}
    override fun handle(basket: Basket) {}
    override fun handle(teamActivity: TeamActivity) {}
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}
    override fun handle(document: Document) {}
    override fun handle(event: Event) {}
    override fun handle(guide: Guide) {}
    override fun handle(hut: Hut) {}
    override fun handle(mountainLift: MountainLift) {}
    override fun handle(offer: Offer) {}
    override fun handle(organization: Organization) {}
    override fun handle(poi: Poi) {}
    override fun handle(region: Region) {}
    override fun handle(image: Image) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(comment: Comment) {}
    override fun handle(condition: Condition) {}
    override fun handle(report: AvalancheReport?) {}
    override fun handle(facility: Facility) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(literature: Literature) {}
    override fun handle(lodging: Lodging) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(sledgingTrack: SledgingTrack) {}
    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}
    override fun handle(skiRun: SkiRun) {}
    override fun handle(winterHikingTrack: WinterHikingTrack) {}
    override fun handle(story: Story) {}
    override fun handle(track: Track) {}
    override fun handle(tour: Tour) {}
    override fun handle(user: User) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(task: Task) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(webcam: Webcam) {}
}

/*
 * Shows a tappable notice when a tour is closed and has reported conditions, and hides it
 * otherwise. The view inflates its layout and starts hidden. bind hands the view to detailed.apply
 * so the detailed object can call back a handle overload. Only handle(tour) acts, setting
 * visibility and the click handler together, so a hidden box never keeps a handler. A tap sends
 * OPEN_CURRENT_INFORMATION to the listener from setListener, which may be set before or after the
 * tour is handled.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.action.OoiAction
import app.action.VerboseActionListener
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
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
import app.detail.OoiDetailView

class OoiDetailedClosureView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailView, OoiDetailedAction {

    private lateinit var closureMessageLayout: LinearLayout
    /**
     * This is read when the box is tapped, not when the tour is handled, so a null listener at
     * that moment turns the tap into a no-op.
     */
    private var listener: VerboseActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflation must precede findViewById, since the closure_message view only exists once the
        // layout is attached to this view.
        inflate(context, R.layout.ooi_details_module_closure_view, this)
        closureMessageLayout = findViewById(R.id.closure_message)

        // The box starts hidden, so it stays invisible unless a tour that meets the check in
        // handle(tour) arrives.
        visibility = View.GONE
    }

    /**
     * Check if we got a [Tour] object with an open state of CLOSED and at least one
     * condition.
     * If yes, show this box; a click on it opens the current information.
     * If no, hide this box.
     *
     * @param tour The [Tour] object to check the details of.
     */
    override fun handle(tour: Tour) {
        val openState = tour.openState
        // This is null when communityInfo is missing, and the check below treats that the same as
        // zero conditions.
        val conditionCount = tour.communityInfo?.conditionCount

        // For example, CLOSED with 2 conditions shows the box. CLOSED with a null or 0 count hides
        // it, and any other open state hides it whatever the count.
        if (openState == OpenState.CLOSED && (conditionCount ?: 0) > 0) {
            visibility = View.VISIBLE
            // Setting a click listener also makes the whole layout clickable, so a tap anywhere in
            // the box triggers the action.
            setOnClickListener {
                listener?.onActionSelected(OoiAction.OPEN_CURRENT_INFORMATION)
            }
        } else {
            visibility = View.GONE
            // Clearing the handler in this branch means a view reused for an open tour cannot fire
            // the action left over from an earlier closed one.
            setOnClickListener(null)
        }
    }

    /////////////////
    // View and data binding
    /////////////////

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // The detailed object picks the overload, so for anything but a Tour this call leaves
        // visibility and the click handler as they were.
        detailed.apply(this)
    }

    /**
     * This replaces any earlier listener, and the next tap on a visible box reports to the new
     * one.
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
    /**
     * Challenges are ignored here, so this box reacts to tours only.
     */
    override fun handle(challenge: Challenge) {}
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
    override fun handle(user: User) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(task: Task) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(webcam: Webcam) {}
}

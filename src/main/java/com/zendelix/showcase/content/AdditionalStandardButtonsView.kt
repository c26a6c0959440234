/*
 * Builds a vertical, centered strip of action buttons for a detailed object, and owns its own
 * children. On each bind it removes every child, then passes itself as an OoiDetailedAction to the
 * object's apply; that is the route by which the handle overloads below are reached. Only the
 * Challenge overload adds a button; every other overload is empty. The view is then shown only if
 * a button was added. Clicks go to the listener stored by setListener, so that call must come
 * before any click for the click to have an effect.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.LinearLayoutCompat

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

import de.geomobile.tourinfo.R

import app.format2.FormatterFactory

import app.action.OoiAction
import app.action.VerboseActionListener

import app.challenges.ChallengeFormatter

import app.detail.OoiDetailView

// Use with caution! Manages the views by itself
class AdditionalStandardButtonsView constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), OoiDetailView,
    OoiDetailedAction {

    /**
     * Null until setListener is called; while null, a click on the leave button does nothing.
     */
    private var actionListener: VerboseActionListener? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Hidden at runtime so that an empty strip takes no layout space before the first bind,
        // but left visible in the layout editor for previews.
        if (!isInEditMode) visibility = View.GONE
    }

    override fun bind(
        oax: OAX?,
        glideRequests: GlideRequests?,
        formatter: FormatterFactory?,
        ooi: OoiDetailed?
    ) {
        // Clearing first means repeated binds never stack buttons left over from an earlier
        // object.
        removeAllViews()

        // With a null object nothing is added, so the check below hides the view again.
        ooi?.apply(this)

        // Shown only when a handler added a button, otherwise hidden again outside edit mode.
        if (childCount > 0) visibility = View.VISIBLE else if (!isInEditMode) visibility = View.GONE
    }

    /**
     * Creates a button, appends it to this layout and returns it, so callers only set its text and
     * click handling. A true linkLike selects both the link theme overlay and the borderless
     * style; false selects the group button theme and the colored style.
     */
    private fun createButton(linkLike: Boolean): StandardButton {
        val button = StandardButton(
            ContextThemeWrapper(
                context,
                if (linkLike) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton
            ),
            null,
            if (linkLike) androidx.appcompat.R.style.Widget_AppCompat_Button_Borderless else androidx.appcompat.R.style.Widget_AppCompat_Button_Colored
        ).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        // Inserting at index childCount appends the button, so buttons stack in the order handlers
        // create them, each full width and as tall as its content.
        addView(button, childCount, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        return button
    }

    override fun setListener(action: VerboseActionListener) {
        actionListener = action
    }

    // region == OoiDetailedAction ==
    override fun handle(basket: Basket) {}
    /**
     * Empty overloads add no button, so binding any of these types leaves the view hidden outside
     * edit mode.
     */
    override fun handle(comment: Comment) {}
    override fun handle(event: Event) {}
    override fun handle(loding: Lodging) {}
    override fun handle(offer: Offer) {}
    override fun handle(organization: Organization) {}
    override fun handle(poi: Poi) {}
    override fun handle(region: Region) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(story: Story) {}
    override fun handle(teamActivity: TeamActivity) {}
    override fun handle(tour: Tour) {}
    override fun handle(track: Track) {}
    override fun handle(user: User) {}
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(avalancheReport: AvalancheReport) {}
    override fun handle(condition: Condition) {}
    override fun handle(document: Document) {}
    override fun handle(facility: Facility) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(guide: Guide) {}
    override fun handle(hut: Hut) {}
    override fun handle(image: Image) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(literature: Literature) {}
    override fun handle(customPage: CustomPage) {}
    override fun handle(task: Task) {}
    override fun handle(webcam: Webcam) {}
    override fun handle(challenge: Challenge) {
        // The leave button is created only when all three hold: the challenge has a participant,
        // the formatter reports it as not locked, and the challenges feature flag resource is
        // true. Because of short-circuiting, the formatter and the resource are not consulted when
        // there is no participant.
        if (challenge.challengeParticipant != null && !ChallengeFormatter(context).isChallengeLocked(challenge) && resources.getBoolean(R.bool.challenges__enabled)) {
            createButton(true).apply {
                text = resources.getString(R.string.challenges_leavechallenge)
                setOnClickListener {
                    // Availability is checked again at click time, so the state at the moment of
                    // the click decides whether the leave request is sent, not the state at bind
                    // time.
                    if (actionListener != null) {
                        val action = OoiAction.REQUEST_CHALLENGE_LEAVE
                        if (action.isActionAvailable(context, challenge)) {
                            actionListener?.onActionSelected(action)
                        }
                    }
                }
            }
        }
    }
    // endregion == OoiDetailedAction ==

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}
    /**
     * These overloads add no button either, so the strip stays hidden for these types.
     */
    override fun handle(landingPage: LandingPage) {}
    override fun handle(skiRun: SkiRun) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(mountainLift: MountainLift) {}
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}
    override fun handle(winterHikingTrack: WinterHikingTrack) {}
    override fun handle(sledgingTrack: SledgingTrack) {}
}

/*
 * Fills a tag cloud with small colored chips that sum up a detailed object: open state,
 * registration labels, an active notice, difficulty and property items, and an accessibility chip
 * when the object has accessibility reports. bind passes this view to the object as an
 * OoiDetailedAction, and the handle overload for its type decides which chips to add. Every
 * handler that adds chips first clears the cloud and ends with updateVisibility, which hides the
 * view when no chip was added. Padding and a three-line limit are set once at construction.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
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
import com.zendelix.sdk.objects.ooi.verbose.WinterSportsTrackOoiDetailed
import de.geomobile.tourinfo.R
import app.format2.FormatterFactory
import app.util.dpToPx
import app.util.pxFromDp
import app.compat.ContextColors
import app.action.OoiAction
import app.action.OoiDetailedExtractors
import app.action.VerboseActionListener
import app.pages.DifficultyItem
import app.detail.OoiDetailView
import app.extensions.difficulty

/**
 * Shows basic detail values for most of the present objects.
 */
class LabelsView(
    context: Context,
    attrs: AttributeSet?
) : TagCloudView(context, attrs), OoiDetailView, OoiDetailedAction {

    /**
     * Set through setListener; only used by the accessibility label.
     */
    private var listener: VerboseActionListener? = null

    /**
     * The type handler runs first because the chip-adding handlers clear all children; adding the
     * accessibility chip afterwards keeps it from being removed, and updateVisibility then shows
     * the view even when the handler added nothing.
     */
    override fun bind(oax: OAX?, glide: GlideRequests?, format: FormatterFactory?, detailed: OoiDetailed?) {
        detailed?.apply(this)

        // Only whether the returned ids are empty matters here; the ids themselves are not kept.
        val actions = OoiDetailedExtractors.accessibilityReportIds(detailed)
        if (actions.isNotEmpty()) {
            addAccessibilityView()

            updateVisibility()
        }
    }

    override fun setListener(listener: VerboseActionListener?) {
        this.listener = listener
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // No labels
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // No labels
    }

    override fun handle(basket: Basket) {
        // No labels
    }

    override fun handle(challenge: Challenge) {
        // No labels
    }

    override fun handle(comment: Comment) {
        // No labels
    }

    /**
     * Only a condition valid today changes the view, replacing its chips with the active notice;
     * otherwise children and visibility stay as they were.
     */
    override fun handle(condition: Condition) {
        if (condition.isValidToday) {
            clearLabels()
            addActiveNoticeView()
            updateVisibility()
        }
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        showWinterTrackLabels(crossCountrySkiRun)
    }

    override fun handle(customPage: CustomPage) {
        // No labels
    }

    override fun handle(document: Document) {
        // No labels
    }

    /**
     * Events show only registration labels; with null registration info the cloud ends up empty
     * and hidden.
     */
    override fun handle(event: Event) {
        clearLabels()
        addRegistrationLabels(event.registrationInfo)
        updateVisibility()
    }

    override fun handle(facility: Facility) {
        // No labels
    }

    /**
     * Chips appear in insertion order: open state first, then one chip for each DifficultyItem
     * from the properties that yields a view.
     */
    override fun handle(gastronomy: Gastronomy) {
        clearLabels()
        addOpenStateView(gastronomy.openState)
        addLabels(DifficultyItem.FACTORY.fromTags(gastronomy.properties))
        updateVisibility()
    }

    override fun handle(guide: Guide) {
        // No labels
    }

    override fun handle(hut: Hut) {
        clearLabels()
        addOpenStateView(hut.openState)
        addLabels(DifficultyItem.FACTORY.fromTags(hut.properties))
        updateVisibility()
    }

    override fun handle(image: Image) {
        // No labels
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // No labels
    }

    override fun handle(landingPage: LandingPage) {
        // No labels
    }

    override fun handle(literature: Literature) {
        // No labels
    }

    override fun handle(lodging: Lodging) {
        clearLabels()
        addOpenStateView(lodging.openState)
        addLabels(DifficultyItem.FACTORY.fromTags(lodging.properties))
        updateVisibility()
    }

    /**
     * Lifts show only their open state, with no property chips.
     */
    override fun handle(mountainLift: MountainLift) {
        clearLabels()
        addOpenStateView(mountainLift.openState)
        updateVisibility()
    }

    override fun handle(offer: Offer) {
        // No labels
    }

    override fun handle(organization: Organization) {
        // No labels
    }

    override fun handle(poi: Poi) {
        clearLabels()
        addOpenStateView(poi.openState)
        addLabels(DifficultyItem.FACTORY.fromTags(poi.properties))
        updateVisibility()
    }

    override fun handle(region: Region) {
        // No labels
    }

    override fun handle(skiResort: SkiResort) {
        // No labels
    }

    override fun handle(skiRun: SkiRun) {
        showWinterTrackLabels(skiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        showWinterTrackLabels(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        showWinterTrackLabels(snowShoeingTrack)
    }

    override fun handle(socialGroup: SocialGroup) {
        // No labels
    }

    override fun handle(story: Story) {
        clearLabels()
        addLabels(DifficultyItem.FACTORY.fromTags(story.properties))
        updateVisibility()
    }

    override fun handle(task: Task) {
        // No labels
    }

    override fun handle(teamActivity: TeamActivity) {
        // No labels
    }

    /**
     * Items are gathered before clearing, so the final order is snippet difficulty, tour-specific
     * items, property tags, then skiing techniques, all after the open-state chip.
     */
    override fun handle(tour: Tour) {
        val items = mutableListOf<DifficultyItem>()

        items.add(DifficultyItem.FACTORY.fromSnippet(tour))

        items.addAll(DifficultyItem.FACTORY.fromTour(tour))

        // Properties
        items.addAll(DifficultyItem.FACTORY.fromTags(tour.properties))

        // Skiing techniques
        tour.winterInfo?.crossCountrySkiingTechniques?.let {
            // Reached only when both winterInfo and its technique list are non-null.
            items.addAll(DifficultyItem.FACTORY.fromSkiingTechniques(context, it))
        }

        clearLabels()
        addOpenStateView(tour.openState)
        addLabels(items)
        updateVisibility()
    }

    override fun handle(track: Track) {
        // Hides the view without removing children; a later bind of a type whose handler calls
        // updateVisibility can show it again.
        visibility = GONE
    }

    override fun handle(user: User) {
        // No labels
    }

    override fun handle(webcam: Webcam) {
        clearLabels()
        addOpenStateView(webcam.openState)
        addLabels(DifficultyItem.FACTORY.fromTags(webcam.properties))
        updateVisibility()
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        showWinterTrackLabels(winterHikingTrack)
    }

    /**
     * Sets fixed layout values: at most three lines of chips and fixed row and column spacing.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val defaultPadding = context.dpToPx(16f)

        maxLines = 3

        setRowPadding(4f)
        setColumnPadding(5f)

        // Left, top and bottom get 16 dp converted to pixels; right padding is zero.
        setPadding(defaultPadding, defaultPadding, 0, defaultPadding)
    }

    /**
     * Removes every chip, including an accessibility chip left from an earlier bind.
     */
    private fun clearLabels() {
        removeAllViews()
    }

    /**
     * Uses the localized accessibility text and two app colors; a tap reports
     * OPEN_ACCESSIBILITY_REPORT through onAccessibilityClick.
     */
    private fun addAccessibilityView() {
        val accessibilityView = PropertyView(context).apply {
            showLabel(
                context.getString(R.string.accessibility),
                ContextColors.getColor(context, R.color.oa_blue_gray),
                ContextColors.getColor(context, R.color.oa_white),
                false
            )
            setOnClickListener { onAccessibilityClick() }
        }

        addView(
            accessibilityView,
            LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
    }

    /**
     * Null info adds nothing. The two labels are checked separately, so an event can show both
     * chips, with pre-sale first.
     */
    private fun addRegistrationLabels(registrationInfo: RegistrationInfo?) {
        registrationInfo ?: return

        // PreRegistration labels
        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            val preRegistrationAvailableView = PropertyView(context).apply {
                showLabel(
                    context.getString(R.string.oaevent_preSaleAvailable),
                    ContextColors.getColor(context, R.color.oa_gray_divider),
                    ContextColors.getColor(context, R.color.oa_preregistration_required),
                    false
                )
            }

            addView(
                preRegistrationAvailableView,
                LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            )
        }

        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            val preRegistrationRequiredView = PropertyView(context).apply {
                showLabel(
                    context.getString(R.string.oaevent_registrationRequired),
                    ContextColors.getColor(context, R.color.oa_gray_divider),
                    ContextColors.getColor(context, R.color.oa_preregistration_required),
                    false
                )
            }

            addView(
                preRegistrationRequiredView,
                LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            )
        }
    }

    /**
     * labelRes only changes the text of the opened chip; every caller here uses the default. A
     * null state adds nothing.
     */
    private fun addOpenStateView(openState: OpenState?, @StringRes labelRes: Int = R.string.openedState_opened) {
        openState ?: return

        val openStateView = PropertyView(context)

        when (openState) {
            OpenState.OPENED -> openStateView.setSingleColorProperty(
                labelRes,
                ContextColors.getColor(context, R.color.oa_open_state_opened)
            )
            OpenState.PARTLY_OPENED -> openStateView.setSingleColorProperty(
                R.string.partly_open,
                ContextColors.getColor(context, R.color.oa_open_state_partly)
            )
            // Returning here skips addView, so closed and unknown states produce no chip at all.
            OpenState.CLOSED, OpenState.UNKNOWN -> {
                // No label view
                return
            }
            else -> Unit
        }

        addView(
            openStateView,
            LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
    }

    private fun addActiveNoticeView() {
        val activeNoticeView = PropertyView(context).apply {
            setSingleColorProperty(
                R.string.notice_active,
                ContextColors.getColor(context, R.color.oa_orange)
            )
        }

        addView(
            activeNoticeView,
            LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
    }

    /**
     * Items whose createView returns null are skipped; an empty list returns early and leaves
     * visibility unchanged.
     */
    private fun addLabels(difficultyItems: List<DifficultyItem>) {
        if (difficultyItems.isEmpty()) {
            return
        }

        for (label in difficultyItems) {
            label.createView(context)?.let {
                addView(
                    it,
                    LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                )
            }
        }

        updateVisibility()
    }

    /**
     * Zero children means GONE, so an empty section takes no space; any chip makes it VISIBLE.
     */
    private fun updateVisibility() {
        visibility = if (childCount == 0) {
            GONE
        } else {
            VISIBLE
        }
    }

    /**
     * Shared by all winter track types: the open state plus at most one difficulty chip.
     * listOfNotNull turns a missing difficulty into an empty list, which addLabels ignores.
     */
    private fun showWinterTrackLabels(winterSportsTrack: WinterSportsTrackOoiDetailed) {
        clearLabels()
        addOpenStateView(winterSportsTrack.openState)
        val difficultyLabel: DifficultyLabel? = winterSportsTrack.difficulty

        addLabels(listOfNotNull(difficultyLabel?.let { DifficultyItem.FACTORY.fromDifficultyLabel(it) }))
        updateVisibility()
    }

    /**
     * The listener is null until setListener is called, so taps before then send nothing.
     */
    private fun onAccessibilityClick() {
        listener?.onAction(OoiAction.OPEN_ACCESSIBILITY_REPORT)
    }

    /**
     * Applies the fixed layout settings at construction, before any bind.
     */
    init {
        readAttributes(context, attrs)
    }
}

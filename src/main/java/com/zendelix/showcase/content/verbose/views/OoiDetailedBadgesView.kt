/*
 * Builds a vertical list of rows for an OoiDetailed object: badge rows with an icon, text and an
 * optional info button, wrapping rows of remote icons, and a challenge progress block. bind
 * empties badgeContainer and passes this view to detailed.apply as its OoiDetailedAction, so rows
 * come from the handle overloads, and only the Challenge and Organization ones add anything. The
 * view is inflated GONE in init and is made VISIBLE by the methods that add rows. Each added row
 * is followed by a divider in the same container, and info buttons and the progress block report
 * taps through the listener given to setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import app.action.OoiAction
import app.action.VerboseActionListener
import app.challenges.ChallengeFormatter
import app.detail.OoiDetailView
import app.util.dpToPx
import app.format2.FormatterFactory
import app.log.isDarkMode

import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.Label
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
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView

import de.geomobile.tourinfo.R

/**
 * Shows a list of icon-labeled text items that can have an additional action
 * that's assigned to the 'i' info button.
 *
 * Each item will have a divider below it.
 */
class OoiDetailedBadgesView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    OoiDetailView, OoiDetailedAction {

    /**
     * Icon edge for badge rows, 48dp converted to pixels once at construction; addIconRow uses its
     * own 36dp size instead.
     */
    private val iconSize: Int = context.dpToPx(48f)
    /**
     * Assigned in inflateLayout during init, so it is set before any bind or handler runs; all
     * rows are added here rather than to this view directly.
     */
    private lateinit var badgeContainer: LinearLayout
    /**
     * Null until setListener is called; click handlers read it only when tapped, so a listener set
     * after bind still receives actions.
     */
    private var listener: VerboseActionListener? = null

    init {
        inflateLayout(context)
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Clears rows from a previous bind so that rebinding does not stack the old badges above
        // the new ones.
        badgeContainer.removeAllViews()
        // Dispatches into the handle overloads below with this view as the OoiDetailedAction; all
        // rows are added during this call.
        detailed.apply(this)
    }

    /**
     * Adds one badge row; with a null action the row has no info button and nothing in it reacts
     * to taps. It does not change visibility, so the caller sets VISIBLE.
     */
    private fun addBadge(text: String, @DrawableRes imageRes: Int, action: OoiAction? = null) {
        // A blank text or a zero resource id adds nothing at all, not even the divider.
        if (text.isBlank() || imageRes == 0) return

        val badgeView = LinearLayout(context)
        badgeView.orientation = LinearLayout.HORIZONTAL
        badgeView.setVerticalGravity(Gravity.CENTER_VERTICAL)

        val paddingLeftRight = context.dpToPx(16f)
        val paddingTopBottom = context.dpToPx(6f)
        badgeView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom)

        val image = ImageView(context)
        image.setImageResource(imageRes)
        // The icon is iconSize by iconSize pixels; the text follows it with 20dp of left padding.
        badgeView.addView(image, iconSize, iconSize)

        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        textView.setPadding(textView.context.dpToPx(20f), 0, 0, 0)
        badgeView.addView(textView)

        if (action != null) {
            val infoButton = ImageView(context)
            infoButton.setImageResource(R.drawable.ic_info_blue_gray_24dp)
            infoButton.setOnClickListener { listener?.onAction(action) }
            infoButton.scaleType = ImageView.ScaleType.FIT_END
            badgeView.addView(infoButton)

            // MATCH_PARENT width with weight 1 lets the info button take all the width left after
            // the icon and text; with FIT_END and END gravity this pins the info icon to the row's
            // right edge.
            val layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams.weight = 1f
            infoButton.layoutParams = layoutParams
        }

        badgeContainer.addView(
            badgeView,
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // Inflating with badgeContainer as root attaches the divider directly below this row.
        inflate(context, R.layout.view_divider_line, badgeContainer)
    }

    /**
     * Adds one wrapping row of remote icons; a null or empty list returns before any layout or
     * visibility change.
     */
    private fun addIconRow(icons: List<String>?) {
        if (icons.isNullOrEmpty()) {
            return
        }

        visibility = VISIBLE

        val flexboxLayout = FlexboxLayout(context)
        val paddingLeftRight = context.dpToPx(16f)
        val paddingTopBottom = context.dpToPx(6f)
        // This local 36dp size shadows the 48dp iconSize field for this row only.
        val iconSize = context.dpToPx(36f)

        flexboxLayout.flexWrap = FlexWrap.WRAP
        flexboxLayout.flexDirection = FlexDirection.ROW
        // Icons that do not fit on one line wrap to the next, and each line is centered.
        flexboxLayout.justifyContent = JustifyContent.CENTER
        flexboxLayout.alignItems = AlignItems.BASELINE
        flexboxLayout.setPadding(
            paddingLeftRight,
            paddingTopBottom,
            paddingLeftRight,
            paddingTopBottom
        )

        for (iconUrl in icons) {
            val image = ImageView(context)
            val layoutParams = FlexboxLayout.LayoutParams(iconSize, iconSize)
            // Right and bottom margins reuse the 6dp vertical padding value, spacing icons apart
            // horizontally and between wrapped lines.
            layoutParams.rightMargin = paddingTopBottom
            layoutParams.bottomMargin = paddingTopBottom
            image.layoutParams = layoutParams

            // MULTIPLY with white leaves the icon's colors as loaded in dark mode, while gray
            // darkens them in light mode.
            if (image.context.isDarkMode) {
                image.setColorFilter(ContextCompat.getColor(image.context, R.color.oa_white), PorterDuff.Mode.MULTIPLY)
            } else {
                image.setColorFilter(ContextCompat.getColor(image.context, R.color.oa_gray), PorterDuff.Mode.MULTIPLY)
            }

            // The ImageView is placed in the flexbox before Glide loads into it; the LOW priority
            // ranks these requests below normal ones.
            flexboxLayout.addView(image)
            OAGlide.with(context)
                .load(iconUrl)
                .priority(Priority.LOW)
                .into(image)
        }

        badgeContainer.addView(
            flexboxLayout,
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        inflate(context, R.layout.view_divider_line, badgeContainer)
    }

    /**
     * Adds a three-column achieved / remaining / progress summary to the container; it is called
     * only from addChallengeProgress.
     */
    private fun addChallengeQuickFacts(challenge: Challenge) {
        val quickFactsView = ThreeColumnQuickFactsView(context)
        // The view is added before the null checks below, so a participant without progress still
        // leaves an empty quick-facts view in the container.
        badgeContainer.addView(quickFactsView,
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // Either return leaves all columns empty; once progress is present, the achieved and
        // remaining columns are always filled.
        val participant = challenge.challengeParticipant ?: return
        val progress: ChallengeProgress = participant.progress ?: return
        val challengeFormatter = ChallengeFormatter(context)

        val achieved: String = challengeFormatter.achievedText(progress)
        // remaining and percentage are computed from the whole participant, while achieved comes
        // only from its progress.
        val remaining: String = challengeFormatter.remainingText(challenge.challengeParticipant)
        val percentage: String? = challengeFormatter.progressText(challenge.challengeParticipant)

        quickFactsView.addText(
            ThreeColumnQuickFactsView.Column.FIRST,
            achieved,
            context.getString(R.string.challenges_achieved),
            false, null
        )
        quickFactsView.addText(
            ThreeColumnQuickFactsView.Column.SECOND,
            remaining,
            context.getString(R.string.challenges_remaining),
            false, null
        )

        // The third column appears only when the formatter returns a progress text; when it is
        // null only two columns have content.
        if (percentage != null) {
            quickFactsView.addText(
                ThreeColumnQuickFactsView.Column.THIRD,
                percentage,
                context.getString(R.string.challenge_progress),
                false, null
            )
        }
    }

    /**
     * Builds the challenge block in order: quick facts, a divider, a gray box holding a progress
     * bar and an optional leaderboard message, then a divider line. It is called only when the
     * challenge has a participant.
     */
    private fun addChallengeProgress(challenge: Challenge) {
        // A participant that is not valid adds nothing and leaves visibility unchanged.
        if (!challenge.challengeParticipant.isValid) {
            return
        }

        visibility = VISIBLE

        val paddingLeftRight = context.dpToPx(16f)
        val paddingTopBottom = context.dpToPx(16f)

        addChallengeQuickFacts(challenge)

        // Separates the quick-facts columns from the gray progress box below.
        val divider = DividerView(context, false, false)
        badgeContainer.addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val progressContainer = LinearLayout(context)
        progressContainer.orientation = LinearLayout.VERTICAL
        progressContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
        progressContainer.setBackgroundColor(
            ContextCompat.getColor(
                progressContainer.context,
                R.color.oa_gray_f3
            )
        )
        progressContainer.setPadding(0, paddingTopBottom, 0, paddingTopBottom)

        val percentageView = PercentageView(context)
        val challengeFormatter = ChallengeFormatter(percentageView.context)
        val percentage: Int? = challengeFormatter.percentage(challenge.challengeParticipant)
        // A null percentage draws an empty bar at 0 instead of omitting the bar.
        percentageView.setPercentage(percentage ?: 0)

        // Finished challenges draw the bar with the disabled color pair; running ones use the
        // active pair.
        if (challenge.isFinished) {
            percentageView.setColorOne(R.color.progress_button_disabled_color_one)
            percentageView.setColorTwo(R.color.progress_button_disabled_color_two)
        } else {
            percentageView.setColorOne(R.color.progress_button_color_one)
            percentageView.setColorTwo(R.color.progress_button_color_two)
        }

        percentageView.visibility = VISIBLE
        // The bar is 5dp tall and spans the box width minus 16dp margins on each side.
        val progressHeight = percentageView.context.dpToPx(5f)
        val progressLayoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            progressHeight
        )
        // A quarter of the 16dp padding, using integer division in pixels: at 32px this gives 8px
        // of space above the bar.
        progressLayoutParams.topMargin = paddingTopBottom / 4
        progressLayoutParams.leftMargin = paddingLeftRight
        progressLayoutParams.rightMargin = paddingLeftRight
        progressContainer.addView(percentageView, progressLayoutParams)

        // The message is shown only when the participant's progress carries a leaderboard message.
        val message = challenge.challengeParticipant?.progress?.leaderboardMessage

        if (message != null) {
            val messageTextView = TextView(context)
            messageTextView.text = message
            messageTextView.textSize = 16f
            messageTextView.gravity = Gravity.CENTER_HORIZONTAL

            val textLayoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )

            textLayoutParams.topMargin = paddingTopBottom / 4
            textLayoutParams.leftMargin = paddingLeftRight
            textLayoutParams.rightMargin = paddingLeftRight

            progressContainer.addView(messageTextView, textLayoutParams)
        }

        val progressParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        badgeContainer.addView(progressContainer, progressParams)
        inflate(context, R.layout.view_divider_line, badgeContainer)
        // The tap target is the whole badgeContainer, not just the progress box; a tap opens the
        // related tracks through the listener.
        badgeContainer.setOnClickListener { listener?.onAction(OoiAction.OPEN_RELATED_TRACKS) }
    }

    /**
     * Uses one icon source: the category icons of the goal's collecting POIs when there are any,
     * otherwise activity icons when the activities list exists, and otherwise no row.
     */
    private fun addChallengeIcons(challenge: Challenge) {
        var icons: List<String>? = null

        if (!challenge.goal?.collectingPois.isNullOrEmpty()) {
            // mapNotNull drops entries without an icon URL; if no entry has one, the list is empty
            // and addIconRow adds nothing.
            icons = challenge.goal?.collectingPois?.mapNotNull { it.category?.icon?.url }?.toList()
            addIconRow(icons)
        } else if (challenge.activities != null) {
            icons = challenge.activities?.mapNotNull { it.icon?.url }
            addIconRow(icons)
        }
    }

    private fun inflateLayout(context: Context) {
        // Inflates into this view, so the layout's container becomes a child of this LinearLayout.
        inflate(context, R.layout.ooi_details_module_badges_view, this)

        badgeContainer = findViewById(R.id.badges_view_container)
        // Hidden until a handler adds a row, so an object with nothing to show leaves this module
        // out of the layout.
        visibility = GONE
    }

    // OoiDetailedAction

    override fun handle(challenge: Challenge) {
        // With a participant, progress is shown instead of icons; the two paths never both run for
        // one challenge.
        if (challenge.challengeParticipant != null) {
            addChallengeProgress(challenge)
        } else {
            addChallengeIcons(challenge)
        }
    }

    /**
     * Each label adds its own badge, so an organization with both labels gets two rows in this
     * order.
     */
    override fun handle(organization: Organization) {
        if (organization.hasLabel(Label.BADGE_EXPLORERS_CHOICE)) {
            val badgeText = resources.getString(R.string.group_bagde_explorersChoice)
            // Only this badge gets an info button, which sends the knowledge-page action when
            // tapped.
            addBadge(
                badgeText,
                R.drawable.ic_badge_explorers_choice,
                OoiAction.SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE
            )
            visibility = VISIBLE
        }

        if (organization.hasLabel(Label.BADGE_ZENDELIX_AWARD)) {
            val badgeText = resources.getString(R.string.group_bagde_zendelixAward)
            // No action is passed, so this badge has no info button.
            addBadge(badgeText, R.drawable.ic_badge_oa_award)
            visibility = VISIBLE
        }
    }

    /**
     * The remaining overloads add no rows, so these object types give this module no content.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(report: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(offer: Offer) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(teamActivity: TeamActivity) {}

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}
}

/*
 * Shows an inquire button and a booking button for a detailed object, and keeps itself hidden
 * unless one of those actions is available. bind passes this view to the object's apply, which
 * calls back into the matching handle overload. The Poi, Gastronomy, Lodging, Offer, Hut and
 * Facility overloads route to bindOoi, and every other overload does nothing, so the view stays
 * gone as initViews left it. bindOoi sets visibility from the OPEN_INQUIRE and OPEN_BOOKING checks
 * and picks the inquire label by type, while the companion's bindBookingButton labels and wires
 * the booking button. Clicks are forwarded to the listener given through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible

import app.action.OoiAction
import app.action.OoiDetailedExtractors
import app.action.VerboseActionListener
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon

import app.detail.OoiDetailView

/**
 * Only the (Context, AttributeSet) constructor exists, which the lint suppression allows, and
 * attrs is non-null, so callers must always supply an attribute set.
 */
@SuppressLint("ViewConstructor")
class OoiDetailedInquireAndBookingButtonView(
    context: Context,
    attrs: AttributeSet,
) : ConstraintLayout(context, attrs), OoiDetailView, OoiDetailedAction {

    /**
     * Lives in the companion so it can be called without an instance, and it touches no instance
     * state: the views and the click listener all arrive as parameters.
     */
    companion object BookingHelper {
        /**
         * Sets up the booking button if booking is available for the ooi and returns whether it is
         */
        fun bindBookingButton(
            context: Context,
            ooi: OoiDetailed,
            button: ButtonWithCenteredIcon?,
            subtitle: TextView?,
            listener: View.OnClickListener?,
        ): Boolean {
            // When the booking action is unavailable, nothing is changed and false is returned, so
            // the passed views keep whatever state they had before.
            if (OoiAction.OPEN_BOOKING.isActionAvailable(context, ooi)) {
                // The fallback label is used only when the extracted title is null or empty. For
                // example, an Offer with no title shows R.string.book, and any other type with no
                // title shows R.string.webpage.
                val fallbackTitleId = if (ooi.type == OoiType.OFFER) {
                    R.string.book
                } else {
                    R.string.webpage
                }
                val urlPairTitle = OoiDetailedExtractors.bookingUrlAndTitle(ooi)

                // A null button or subtitle turns these calls into no-ops, yet true is still
                // returned, so the caller still reveals its booking container.
                button?.setOnClickListener(listener)
                button?.text = if (urlPairTitle.second.isNullOrEmpty()) {
                    context.resources.getString(fallbackTitleId)
                } else {
                    urlPairTitle.second
                }
                button?.isVisible = true
                // The subtitle is hidden here, and bindOoi shows it again afterwards for official
                // huts, so the call order in bindOoi matters.
                subtitle?.isVisible = false

                return true
            }

            return false
        }
    }

    /**
     * Looked up once in initViews and kept nullable; every use goes through a safe call, so a
     * missing id simply skips that step.
     */
    private var inquireButton: ButtonWithCenteredIcon? = null
    private var divider: DividerView? = null
    private var bookingContainer: LinearLayout? = null
    private var bookingButton: ButtonWithCenteredIcon? = null
    private var bookingButtonText: TextView? = null

    /**
     * Null until setListener runs. The click lambdas read this property when clicked, not when
     * bound, so setListener may be called before or after bind.
     */
    private var listener: VerboseActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_inquire_and_booking_button, this)
        inquireButton = findViewById(R.id.ooi_detailed_inquire_btn)
        divider = findViewById(R.id.divider)
        bookingContainer = findViewById(R.id.booking_button_container)
        bookingButton = findViewById(R.id.ooi_detailed_booking_btn)
        bookingButtonText = findViewById(R.id.ooi_detailed_booking_btn_text)

        // Starts gone, and only bindOoi ever makes the view visible, so types handled by the empty
        // overloads never show it.
        isGone = true
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        detailed.apply(this)
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    override fun handle(poi: Poi) {
        return bindOoi(poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        return bindOoi(gastronomy)
    }

    override fun handle(lodging: Lodging) {
        return bindOoi(lodging)
    }

    override fun handle(offer: Offer) {
        return bindOoi(offer)
    }

    /**
     * For an official hut, bindOoi runs first and then the inquire button is hidden and the
     * booking button shown. This happens even if the booking action was unavailable, though the
     * view itself is visible only if bindOoi found an action.
     */
    override fun handle(hut: Hut) {
        bindOoi(hut)

        hut.hutInfo?.let {
            if (it.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT)) {
                inquireButton?.isVisible = false
                bookingButton?.isVisible = true
            }
        }
    }

    override fun handle(facility: Facility) {
        return bindOoi(facility)
    }

    /**
     * Steps run in a fixed order: the inquire check, then booking binding, then the per-type
     * label, then the final reveal when booking is available. The view's own visibility is only
     * ever switched on here, never off, so binding again will not hide it.
     */
    private fun bindOoi(ooi: OoiDetailed) {
        if (OoiAction.OPEN_INQUIRE.isActionAvailable(context, ooi)) {
            inquireButton?.setOnClickListener { listener?.onActionClicked(OoiAction.OPEN_INQUIRE) }
            inquireButton?.isVisible = true
            isVisible = true
            divider?.isVisible = true
        } else {
            inquireButton?.isVisible = false
        }

        val isBookingActionAvailable = bindBookingButton(
            context,
            ooi,
            bookingButton,
            bookingButtonText
        ) { listener?.onActionClicked(OoiAction.OPEN_BOOKING) }

        val titleId = when (ooi.type) {
            OoiType.POI      -> {
                R.string.message
            }

            OoiType.GASTRONOMY -> {
                R.string.reservation_request
            }

            OoiType.LODGING  -> {
                // Lodging forces the inquire button visible even when OPEN_INQUIRE was
                // unavailable. The whole view still stays gone unless one of the actions made it
                // visible.
                inquireButton?.isVisible = true
                R.string.booking_request
            }

            OoiType.HUT      -> {
                val hutInfo = (ooi as? Hut)?.hutInfo
                // Official huts show the subtitle that bindBookingButton just hid and recolor the
                // booking button. This happens whether or not booking was available.
                if (hutInfo != null && hutInfo.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT)) {
                    bookingButtonText?.isVisible = true
                    bookingButton?.setBackgroundColor(context.getColor(R.color.oa_icon_font_icon_blue))
                    R.string.classified_poi_book_place_to_sleep
                } else {
                    R.string.booking_request
                }
            }

            else             -> {
                // Other types, such as Offer and Facility, keep whatever inquire label the layout
                // provides.
                null
            }
        }

        if (titleId != null) {
            inquireButton?.text = context.resources.getString(titleId)
        }

        // Set again without any condition, so even a hidden inquire button carries a click handler
        // that forwards OPEN_INQUIRE.
        inquireButton?.setOnClickListener { listener?.onActionClicked(OoiAction.OPEN_INQUIRE) }

        // An available booking action alone reveals the view, the divider and the container, even
        // when the inquire button stayed hidden.
        if (isBookingActionAvailable) {
            divider?.isVisible = true
            isVisible = true
            bookingButton?.isVisible = true
            bookingContainer?.isVisible = true
        }
    }

    /**
     * The types from here on get no inquire or booking UI, and leaving these overloads empty keeps
     * the view gone for them.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        /* empty */
    }

    /**
     * The only overload with a nullable parameter; it ignores the value, whether null or not.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
        /* empty */
    }

    override fun handle(basket: Basket) {
        /* empty */
    }

    override fun handle(challenge: Challenge) {
        /* empty */
    }

    override fun handle(comment: Comment) {
        /* empty */
    }

    override fun handle(condition: Condition) {
        /* empty */
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        /* empty */
    }

    override fun handle(customPage: CustomPage) {
        /* empty */
    }

    override fun handle(document: Document) {
        /* empty */
    }

    override fun handle(event: Event) {
        /* empty */
    }

    override fun handle(guide: Guide) {
        /* empty */
    }

    override fun handle(image: Image) {
        /* empty */
    }

    override fun handle(knowledgePage: KnowledgePage) {
        /* empty */
    }

    override fun handle(landingPage: LandingPage) {
        /* empty */
    }

    override fun handle(literature: Literature) {
        /* empty */
    }

    override fun handle(mountainLift: MountainLift) {
        /* empty */
    }

    override fun handle(organization: Organization) {
        /* empty */
    }

    override fun handle(region: Region) {
        /* empty */
    }

    override fun handle(skiResort: SkiResort) {
        /* empty */
    }

    override fun handle(skiRun: SkiRun) {
        /* empty */
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        /* empty */
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        /* empty */
    }

    override fun handle(socialGroup: SocialGroup) {
        /* empty */
    }

    override fun handle(story: Story) {
        /* empty */
    }

    override fun handle(task: Task) {
        /* empty */
    }

    override fun handle(teamActivity: TeamActivity) {
        /* empty */
    }

    override fun handle(tour: Tour) {
        /* empty */
    }

    override fun handle(track: Track) {
        /* empty */
    }

    override fun handle(user: User) {
        /* empty */
    }

    override fun handle(webcam: Webcam) {
        /* empty */
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        /* empty */
    }
}

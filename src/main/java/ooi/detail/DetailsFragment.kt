/*
 * Fills the "details" tab of an ooi screen with metric rows, rating views, tag clouds, text
 * sections and dividers. One handle overload per ooi type reads the nullable sections of the
 * detailed object and adds views only where data is present, and it appends them to the inherited
 * container, so the order of calls is the order on screen. Shared helpers do the layout, and
 * createTagCloud attaches its cloud as soon as it is created. The hut handler asks the view model
 * for availabilities and builds rows through onSnippetsChanged and addAvailabilityRow, which needs
 * dateFormatter from onCreate. The companion builds the fragment and decides whether the tab
 * applies.
 */
package ooi.detail

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.category.Icon
import com.zendelix.sdk.objects.ooi.FamilyInfo
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.ProtectionInfo
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.views.OoiDetailedInquireAndBookingButtonView
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsView
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileWayTypeView
import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.pages.DifficultyItem
import app.extensions.ViewUtils
import app.extensions.isUnclassifiedPoi
import app.extensions.observeForeverOnce
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.action.OoiAction
import app.action.OoiDetailedExtractors.hasExtraInfo
import app.format.FormattedText
import tags.TagIconFactory
import app.log.ColorUtils
import app.log.ViewHelpers.addAdView
import app.log.ViewHelpers.addButtonRowRes
import app.log.ViewHelpers.addDivider
import app.log.addHeaderDescription
import app.log.ViewHelpers.addHeaderDescriptionOnly
import app.log.ViewHelpers.addHeaderResource as addHeaderSectionTitle
import app.log.ViewHelpers.addTextHeaderSection as addHeaderTextSection
import app.log.ViewHelpers.addHeaderDescriptionWithTitle as addTextSection
import app.log.ViewHelpers.addButtonRowRes as addValueRow
import app.log.ViewHelpers.addButtonRow as addValueRowText
import app.log.ViewHelpers.addViewWithParams
import app.log.ViewHelpers.addViewWithSize
import app.util.DimensionUtils
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import kotlin.math.roundToInt

/**
 * Fragment listing the details of an ooi, such as metrics, ratings, texts and properties.
 */
class DetailsFragment : OoiDetailFragment() {

    /**
     * Set in onCreate and read only by addAvailabilityRow; reading it before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dateFormatter: TextFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireContext is valid here because onCreate runs after the fragment is attached.
        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()
    }

    override fun handle(tour: Tour) {
        val formatter = FormatterFactory.create(oax.context)
        val lengthFormatter = formatter.createDistanceFormatter()
        val converter = formatter.createMeasurementFormatter()
        val timeFormatter = formatter.createTimeFormatter()
        // A positive client-edited value wins, and anything else falls back to the server metrics.
        // For example, a client duration of 0.0 fails takeIf and the metrics duration is used,
        // while 95.0 is used even when the metrics hold another value. The same rule applies to
        // descent, ascent and both altitudes below.
        val duration =
            tour.clientEdit?.metrics?.duration?.minimal?.takeIf { it > 0.0 } ?: tour.metrics?.duration?.minimal
        val descent =
            tour.clientEdit?.metrics?.elevation?.descent?.takeIf { it > 0.0 } ?: tour.metrics?.elevation?.descent
        val ascent =
            tour.clientEdit?.metrics?.elevation?.ascent?.takeIf { it > 0.0 } ?: tour.metrics?.elevation?.ascent
        val altMin =
            tour.clientEdit?.metrics?.elevation?.minAltitude?.takeIf { it > 0.0 } ?: tour.metrics?.elevation?.minAltitude
        val altMax =
            tour.clientEdit?.metrics?.elevation?.maxAltitude?.takeIf { it > 0.0 } ?: tour.metrics?.elevation?.maxAltitude
        // SUMMARY
        tour.metrics?.let {
            // The distance row comes only from the server metrics and has no client-edited
            // override, unlike the values above.
            addValueRow(
                requireContext(),
                container,
                R.string.tacho_total_distance,
                lengthFormatter.formatValue(it.length),
                R.drawable.ic_arrow_left_right_16dp
            )
        }
        duration?.let {
            // The duration is formatted twice so that the number and its unit reach
            // addButtonRowRes as separate arguments.
            addButtonRowRes(
                requireContext(),
                container,
                R.string.duration,
                timeFormatter.formatTertiary(it).valueText(),
                R.drawable.ic_clock_16dp,
                timeFormatter.formatTertiary(it).unitText(false)
            )
        }
        ascent?.let {
            addValueRow(
                requireContext(),
                container,
                R.string.ascent,
                converter.formatAltitude(it),
                R.drawable.ic_caret_up
            )
        }
        descent?.let {
            addValueRow(
                requireContext(),
                container,
                R.string.descent,
                converter.formatAltitude(it),
                R.drawable.ic_caret_down
            )
        }
        altMin?.let {
            addValueRow(
                requireContext(),
                container,
                R.string.tour_point_lowest,
                converter.formatAltitude(it),
                R.drawable.ic_lowest_point
            )
        }
        altMax?.let {
            addValueRow(
                requireContext(),
                container,
                R.string.tour_point_highest,
                converter.formatAltitude(it),
                R.drawable.ic_highest_point
            )
        }
        // This divider is added unconditionally, so it appears even when none of the summary rows
        // above were added.
        addDivider(requireContext(), container)

        // DIFFICULTY
        val items = DifficultyItem
        // Property chips, then seals, then the ad view, in that order directly under the summary.
        addPropertyViews(items.fromTags(tour.properties))
        addSeals(tour.seals)
        addAdView(this, container, tour)

        // The snippet-based item comes first and the tour-based items follow. addTitledRow places
        // the first view at the row's end and each later view to its left.
        val ratingCandidates: MutableList<DifficultyItem> = mutableListOf()
        ratingCandidates.add(items.fromSnippet(tour))
        ratingCandidates.addAll(items.fromTour(tour))
        // The difficulty row is added only if at least one candidate has content. Candidates whose
        // createView returns null are dropped from the row.
        if (ratingCandidates.any { it.hasContent() }) {
            val ratingViews: MutableList<View> = mutableListOf()
            ratingCandidates
                .forEach { item ->
                    item.createView(requireContext())?.let {
                        ratingViews.add(it)
                    }
                }
            addSectionTitle(R.string.difficulty, null, ratingViews)
        }
        // Technique
        tour.ratingInfo?.apply {
            // Each rating row appears only for a positive value. Only technique and risk potential
            // get a click action, which opens their description.
            if (technique > 0) {
                addClassificationRating(R.string.technique, OoiAction.OPEN_TECHNIQUE_DESCRIPTION, technique)
            }
            if (stamina > 0) {
                addClassificationRating(R.string.stamina, null, stamina)
            }
            if (experience > 0) {
                addClassificationRating(R.string.experience, null, experience)
            }
            if (landscape > 0) {
                addClassificationRating(R.string.landscape, null, landscape)
            }
            if (riskPotential > 0) {
                addClassificationRating(R.string.riskPotential, OoiAction.OPEN_RISK_DESCRIPTION, riskPotential)
            }
        }
        tour.season?.let {
            // The header gets an empty description, and the seasons view below it is shown
            // read-only.
            addHeaderTextSection(requireContext(), container, resources.getString(R.string.bestSeason), "", true)
            val seasonsView = SeasonsView(requireContext())
            seasonsView.setSeason(it)
            seasonsView.setInteractive(false)
            addViewWithSize(container, seasonsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        addDivider(requireContext(), container)
        // The dimension is truncated to whole pixels by toInt before it is handed to the profile
        // view.
        val margin = requireContext().resources.getDimension(R.dimen.activity_horizontal_margin).toInt()
        val elevationProfileView = ElevationProfileWayTypeView(requireContext(), margin, margin)
        addViewWithSize(container, elevationProfileView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Data is bound after the view is attached to the container.
        elevationProfileView.setData(tour)

        // Exposition
        tour.exposition?.let { exposition ->
            if (!exposition.isEmpty()) {
                // Shown only for a non-empty exposition, with a fixed height of 80dp converted to
                // pixels.
                addHeaderTextSection(requireContext(), container, resources.getString(R.string.exposition), "", true)
                val expositionView = ExpositionView(requireContext())
                expositionView.setExpositionsVisible(tour.exposition, true)
                addViewWithSize(
                    container,
                    expositionView, ViewGroup.LayoutParams.MATCH_PARENT,
                    DimensionUtils.dpToPx(requireContext(), 80f)
                )
            }
        }

        // INFOS
        tour.texts?.apply {
            addHeaderDescriptionOnly(requireContext(), container, R.string.safetyGuidelines, safetyGuidelines, true)
            addHeaderDescriptionOnly(requireContext(), container, R.string.equipment, equipment, true)
            addHeaderDescriptionOnly(requireContext(), container, R.string.additionalInformation, additionalInformation, true)
        }

        // A divider opens the mountaineering block whenever the info exists. Zero wall height,
        // climbing length or descent values are skipped, and climbing length and descent each
        // carry their own duration row.
        tour.mountaineeringInfo?.let {
            addDivider(requireContext(), container)
            if (it.wallHeight != 0) {
                addValueRow(requireContext(), container, R.string.wallHeight, converter.formatAltitude(it.wallHeight), 0)
            }
            if (it.climbingLengthMeter != 0) {
                addValueRow(requireContext(), container, R.string.climbingLength, converter.formatAltitude(it.climbingLengthMeter), 0)
                addButtonRowRes(
                    requireContext(),
                    container,
                    R.string.duration,
                    timeFormatter.formatTertiary(it.climbingLengthDuration).valueText(),
                    R.drawable.ic_clock_16dp,
                    timeFormatter.formatTertiary(it.climbingLengthDuration).unitText(false)
                )
            }
            if (it.descentMeter != 0) {
                addValueRow(requireContext(), container, R.string.descent, converter.formatAltitude(it.descentMeter), 0)
                addButtonRowRes(
                    requireContext(),
                    container,
                    R.string.duration,
                    timeFormatter.formatTertiary(it.descentDuration).valueText(),
                    R.drawable.ic_clock_16dp,
                    timeFormatter.formatTertiary(it.descentDuration).unitText(false)
                )
            }
            it.ropeLength?.let { length -> addValueRow(requireContext(), container, R.string.ropeLength, length, 0) }
            it.longExtender?.let { extender -> addValueRow(requireContext(), container, R.string.longExtender, extender, 0) }
            it.firstAscent?.let { first -> addValueRow(requireContext(), container, R.string.firstAscent, first, 0) }
            // The outer test checks the same four flags as the inner ones, so the header is added
            // only when at least one label was collected. The labels are joined in a fixed order;
            // for example, drilling bolt plus mobile agent gives the withBolts text, ", " and then
            // the mobileSecuringMeans text.
            if (it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING) ||
                it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_DRILLING_BOLT) ||
                it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_NORMAL_BOLT) ||
                it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT)
            ) {
                val belayStations: MutableList<String> = ArrayList()
                if (it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING)) {
                    belayStations.add(getString(R.string.belay_withTurnAroundForAbseiling))
                }
                if (it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_DRILLING_BOLT)) {
                    belayStations.add(getString(R.string.belay_withBolts))
                }
                if (it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_NORMAL_BOLT)) {
                    belayStations.add(getString(R.string.belay_pegs))
                }
                if (it.hasProtectionInfo(ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT)) {
                    belayStations.add(getString(R.string.belay_mobileSecuringMeans))
                }
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.belay_belayStations,
                    TextUtils.join(", ", belayStations),
                    false
                )
            }
            // Same pattern as the belay stations, for the four intermediate-belay flags.
            if (it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT) ||
                it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT) ||
                it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT) ||
                it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT)
            ) {
                val intermediateBelay: MutableList<String> = ArrayList()
                if (it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT)) {
                    intermediateBelay.add(getString(R.string.belay_sporadicBolts))
                }
                if (it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT)) {
                    intermediateBelay.add(getString(R.string.belay_withBolts))
                }
                if (it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT)) {
                    intermediateBelay.add(getString(R.string.belay_pegs))
                }
                if (it.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT)) {
                    intermediateBelay.add(getString(R.string.belay_mobileSecuringMeans))
                }
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.belay_intermediateBelay,
                    TextUtils.join(", ", intermediateBelay),
                    false
                )
            }
        }
        tour.winterInfo?.let {
            // The skiing-technique chips are added only for a non-null, non-empty list.
            it.crossCountrySkiingTechniques?.let { techniques ->
                if (!techniques.isEmpty()) {
                    addPropertyViews(items.fromSkiingTechniques(requireContext(), tour.winterInfo.crossCountrySkiingTechniques))
                }
            }
            // The grooming time goes through a fresh text formatter with a fixed flag value, and
            // the row has no icon (0).
            it.lastGrooming?.let { lastGrooming ->
                addValueRowText(
                    requireContext(),
                    container,
                    getString(R.string.ccsLastGrooming),
                    formatter.createTextFormatter().formatText(lastGrooming).formatWithFlags(20),
                    0
                )
            }
        }
    }

    override fun handle(skiResort: SkiResort) {
        val formatter = FormatterFactory.create(oax.context)
        val length = formatter.createDistanceFormatter()
        val unit = formatter.createMeasurementFormatter()
        // The value and the accessibility description are built from the same two numbers with
        // different templates. For example, 12 open of 20 total fills both templates with "12" and
        // "20".
        skiResort.liftsInfo?.let {
            val value = FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                .setFirst(it.open.toString())
                .setSecondValue(it.total.toString())
                .build()
            val contentDescription = FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                .setFirst(it.open.toString())
                .setSecondValue(it.total.toString())
                .build()
            addButtonRowRes(requireContext(), container, R.string.liftsOpened, value, R.drawable.ic_chairlift, contentDescription)
        }
        // Same pair of templates as the lifts row, filled with formatted open and total slope
        // lengths.
        skiResort.slopesInfo?.let {
            val value = FormattedText.createFromResource(requireContext(), R.string.rate_first_second)
                .setFirst(length.formatValue(it.lengthOpen))
                .setSecondValue(length.formatValue(it.lengthTotal))
                .build()
            val contentDescription = FormattedText.createFromResource(requireContext(), R.string.accessibility_x_outof_y)
                .setFirst(length.formatValue(it.lengthOpen))
                .setSecondValue(length.formatValue(it.lengthTotal))
                .build()
            addButtonRowRes(
                requireContext(), container, R.string.skiruns, value, R.drawable.ic_ski_freerider, contentDescription
            )
        }
        skiResort.snowInfo?.let {
            val snowValue = unit.formatSnow(it.snowfallTotalTop)
            addValueRow(requireContext(), container, R.string.snowHeight_top, snowValue, R.drawable.ic_snowflake)
        }
        // Top and base altitude rows are always added, without a presence check.
        val altitudeTop = skiResort.altitudeTop
        addValueRow(
            requireContext(), container, R.string.tour_point_highest,
            unit.formatAltitude(altitudeTop), R.drawable.ic_highest_point
        )
        val altitudeBase = skiResort.altitudeBase
        addValueRow(
            requireContext(), container, R.string.tour_point_lowest,
            unit.formatAltitude(altitudeBase), R.drawable.ic_lowest_point
        )

        // The divider and the chip cloud appear only if at least one of the six family flags is
        // set. createTagCloud attaches the cloud at once, and each matching flag then adds one
        // labelled PropertyView.
        if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN) ||
            skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)
        ) {
            addDivider(requireContext(), container)
            val cloudView = createTagCloud()
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA)) {
                val area = PropertyView(requireContext())
                area.setLabel(R.string.family_hasChildLearningArea)
                cloudView.addView(area)
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT)) {
                val lift = PropertyView(requireContext())
                lift.setLabel(R.string.family_hasChildLearningLift)
                cloudView.addView(lift)
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT)) {
                val restaurant = PropertyView(requireContext())
                restaurant.setLabel(R.string.family_hasChildRestaurant)
                cloudView.addView(restaurant)
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL)) {
                val school = PropertyView(requireContext())
                school.setLabel(R.string.family_hasChildsSkiSchool)
                cloudView.addView(school)
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN)) {
                val kindergarten = PropertyView(requireContext())
                kindergarten.setLabel(R.string.family_hasKindergarden)
                cloudView.addView(kindergarten)
            }
            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)) {
                val ski = PropertyView(requireContext())
                ski.setLabel(R.string.family_hasSkiKindergarden)
                cloudView.addView(ski)
            }
        }
        // Divider and ad view are added for every ski resort, whatever came before.
        addDivider(requireContext(), container)
        addAdView(this, container, skiResort)
        // Infogram
        skiResort.infogramInfo?.let {
            // Like the tour ratings, each infogram category is shown only when its value is
            // positive, and none is clickable.
            if (it.ski > 0) {
                addClassificationRating(R.string.infogram_ski, null, it.ski)
            }
            if (it.hiking > 0) {
                addClassificationRating(R.string.infogram_hiking, null, it.hiking)
            }
            if (it.snowPark > 0) {
                addClassificationRating(R.string.infogram_snowpark, null, it.snowPark)
            }
            if (it.family > 0) {
                addClassificationRating(R.string.infogram_family, null, it.family)
            }
            if (it.nordic > 0) {
                addClassificationRating(R.string.infogram_nordic, null, it.nordic)
            }
            if (it.apresSki > 0) {
                addClassificationRating(R.string.infogram_apresSki, null, it.apresSki)
            }
        }
        // Each ski or nordic text gets its own divider above its section.
        skiResort.texts?.skiText?.let {
            addDivider(requireContext(), container)
            addTextSection(requireContext(), container, R.string.skiSnowboard, it)
        }
        skiResort.texts?.nordicText?.let {
            addDivider(requireContext(), container)
            addTextSection(requireContext(), container, R.string.nordicWinterhiking, it)
        }
    }

    override fun handle(poi: Poi) {
        // Everything here, including the property chips, depends on texts being non-null. Chips
        // are added without a trailing divider, and the ad appears only for unclassified pois.
        poi.texts?.let {
            addPropertyViews(DifficultyItem.fromTags(poi.properties), false)
            if (isUnclassifiedPoi(poi)) {
                addAdView(this, container, poi)
            }
            it.fee?.let { fee ->
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.fee,
                    fee,
                    false
                )
            }
        }
    }

    override fun handle(gastronomy: Gastronomy) {
        // Same flow as handle(poi): properties, the ad for unclassified entries, and the fee, all
        // gated on texts.
        gastronomy.texts?.let {
            addPropertyViews(DifficultyItem.fromTags(gastronomy.properties), false)
            if (isUnclassifiedPoi(gastronomy)) {
                addAdView(this, container, gastronomy)
            }
            it.fee?.let { fee ->
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.fee,
                    fee,
                    false
                )
            }
        }
    }

    /**
     * Inflates an availability row, fills it with the data of the availability
     * specified and adds it to the layout specified.
     */
    fun addAvailabilityRow(layout: LinearLayout, availability: Availability) {
        // Inflated with a null root, so the layout params come from the addView call at the end.
        val view = layoutInflater.inflate(
            R.layout.view_hut_availability_row, null
        )
        val dateText = view.findViewById<TextView>(R.id.hut_availability_row_date)
        val availabilityText = view.findViewById<TextView>(R.id.hut_availability_row_availability)

        // dateFormatter must already be set by onCreate. The flag value passed here is fixed.
        dateText.text = dateFormatter.formatText(availability.date).formatWithFlags(163862)
        availabilityText.text = availability.textTotal
        // The row becomes clickable and opens the URL only when the URL is not null or blank.
        if (!availability.url.isNullOrBlank()) {
            view.setOnClickListener { _ ->
                openUrl(availability.url)
            }
            ViewUtils.makeClickable(view)
        }
        // The indicator depends on numTotal: 0 gives red, 1 to 10 gives orange, and more than 10
        // gives green. For example, 7 is orange and 11 is green. Any value below 0 also lands in
        // the orange branch.
        availabilityText.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when {
                availability.numTotal == 0 -> R.drawable.ic_circle_red
                availability.numTotal <= 10 -> R.drawable.ic_circle_orange
                else -> R.drawable.ic_circle_green
            }, 0, 0, 0
        )
        layout.addView(view, MATCH_PARENT, WRAP_CONTENT)
    }

    override fun handle(hut: Hut) {
        // The seasons view here stays interactive, unlike the tour's best-season view.
        hut.season?.let {
            addSectionTitle(R.string.businessHours, null, null)
            val seasonsView = SeasonsView(requireContext())
            seasonsView.setSeason(it)
            addViewWithSize(
                container,
                seasonsView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The availability container is attached before any data arrives. onSnippetsChanged later
        // hides it or fills it. None of this block runs when texts is null.
        hut.texts?.let {
            val availabilityContainer = layoutInflater.inflate(
                R.layout.detailed_details_availability_container, null
            )
            addViewWithSize(
                container,
                availabilityContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val availables = availabilityContainer.findViewById<LinearLayout>(R.id.availability_container)
            val additionalAvailables = availabilityContainer.findViewById<LinearLayout>(
                R.id.availability_additional_container
            )
            val availabilitySpinner = availabilityContainer.findViewById<StandardButton>(
                R.id.availability_show_more_button
            )
            val bookingButton = availabilityContainer.findViewById<ButtonWithCenteredIcon>(
                R.id.availability_check
            )
            // The reveal is one-way: the extra rows become visible and the button is removed from
            // the layout.
            availabilitySpinner.setOnClickListener { _ ->
                additionalAvailables.visibility = View.VISIBLE
                availabilitySpinner.visibility = View.GONE
            }
            // Availabilities are requested by hut id and the HUT type. The callback passes the
            // list, possibly null, to onSnippetsChanged with this fragment as presenter.
            viewModel.getAvailability(hut.id, OoiType.HUT).observeForeverOnce { availabilities ->
                onSnippetsChanged(availabilityContainer, availabilitySpinner, this, availables, additionalAvailables, bookingButton, availabilities)
            }

            hut.bedCountInfo?.let { bedCountInfo ->
                val bedCountInfoText = StringBuilder().apply {
                    val countBeds = bedCountInfo.communalBunks
                    val countRooms = bedCountInfo.rooms
                    val countTwinrooms = bedCountInfo.twinRooms
                    val countWinterrooms = bedCountInfo.winterRooms
                    // The four counts are summed to choose between the "none" text and the
                    // itemised list. For example, 12 bunks and 3 twin rooms give "12 <beds><br>3
                    // <twin rooms><br>", and zero-count entries are left out.
                    val sum = countBeds + countRooms + countTwinrooms + countWinterrooms
                    if (sum <= 0) {
                        append(getString(R.string.bedCount_none))
                    } else {
                        if (countBeds > 0) {
                            append(countBeds).append(" ").append(getString(R.string.beds)).append("<br>")
                        }
                        if (countRooms > 0) {
                            append(countRooms).append(" ").append(getString(R.string.hut_bedCountRooms)).append("<br>")
                        }
                        if (countTwinrooms > 0) {
                            append(countTwinrooms).append(" ").append(getString(R.string.hut_bedCountTwinrooms)).append("<br>")
                        }
                        if (countWinterrooms > 0) {
                            append(countWinterrooms).append(" ").append(getString(R.string.hut_bedCountWinterroom)).append("<br>")
                        }
                    }
                }

                if (bedCountInfoText.isNotEmpty()) {
                    addHeaderDescriptionOnly(
                        requireContext(), container, R.string.hut_sleepingBerths, bedCountInfoText.toString(), true
                    )
                }
            }
            // The label is wrapped in a two-part template whose first part is the
            // hut-classification resource text.
            hut.classificationLabel?.let {
                addHeaderDescriptionOnly(
                    requireContext(), container, R.string.common,
                    FormattedText.createFromResource(requireContext(), R.string.payment_membership_status)
                        .setFirstFromResource(R.string.hut_classification)
                        .setSecondValue(it)
                        .build(),
                    true
                )
            }
            addDivider(requireContext(), container)
        }

        // A price row appears only when priceText is set, formatted through the "from price"
        // template.
        hut.priceInfo?.let {
            if (it.priceText != null) {
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.price,
                    FormattedText.createFromResource(requireContext(), R.string.snippet_from_price)
                        .setValueAndUnit(it.priceText)
                        .build(),
                    false
                )
            }
        }
        DifficultyItem.let {
            addPropertyViews(it.fromTags(hut.properties))
        }
        // Huts pass a header string for their seals, so addSeals shows a header above them.
        addSeals(hut.seals, getString(R.string.classification_awardsAndAccessability))
        if (isUnclassifiedPoi(hut)) {
            addAdView(this, container, hut)
        }
        hut.texts?.let {
            // The start and end padding keeps the free-text descriptions below aligned with the
            // section headers.
            val bodyPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

            // The optional seminar description is shown only when the seminar flag is set, as a
            // plain TextView under the header.
            if (hut.hasHutInfo(HutInfo.IS_SEMINAR_SUITABLE)) {
                addHeaderDescriptionOnly(
                    requireContext(),
                    container,
                    R.string.seminar,
                    getString(R.string.hut_isSeminarSuitable),
                    true
                )
                it.seminarDesc?.let { seminarDesc ->
                    val seminarDescText = TextView(context)
                    seminarDescText.text = seminarDesc
                    seminarDescText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    seminarDescText.gravity = Gravity.START
                    seminarDescText.setPaddingRelative(bodyPadding, 0, bodyPadding, 0)
                    addViewWithSize(container, seminarDescText, LinearLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT)
                }
            }
            // Same structure for the winter room: a header when the flag is set, then the optional
            // description.
            if (hut.hasHutInfo(HutInfo.HAS_WINTER_ROOM)) {
                addHeaderDescriptionOnly(
                    requireContext(), container, R.string.hut_bedCountWinterroom, getString(R.string.hut_hasWinterRoom), true
                )
                it.winterRoomDesc?.let { winterRoomDesc ->
                    val winterRoomDescText = TextView(context)
                    winterRoomDescText.text = winterRoomDesc
                    winterRoomDescText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    winterRoomDescText.gravity = Gravity.START
                    winterRoomDescText.setPaddingRelative(bodyPadding, 0, bodyPadding, 0)
                    addViewWithSize(container, winterRoomDescText, LinearLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT)
                }
            }

            it.keyDesc?.let { keyDesc ->
                addHeaderDescriptionOnly(requireContext(), container, R.string.key, keyDesc, true)
            }
        }

        // Classification groups always come last for huts.
        addTagGroups(hut.classifications)
    }

    override fun handle(event: Event) {
        event.texts?.let {
            // Each flag passed to the next row is true only if the row directly before it was
            // added. For example, with a location and a pricing text but no fee, the fee row is
            // skipped and pricing receives false.
            val lastView = when {
                it.locationDescription != null -> addHeaderDescriptionOnly(
                    requireContext(), container, R.string.oaevent_nameOfLocation, it.locationDescription, false
                )
                else -> null
            }
            val feeView = when {
                it.fee != null -> addHeaderDescriptionOnly(
                    requireContext(), container, R.string.fee, it.fee, lastView != null
                )
                else -> null
            }
            val pricingView = when {
                it.pricing != null -> addHeaderDescriptionOnly(
                    requireContext(), container,
                    R.string.additional_info_pricing, it.pricing, feeView != null
                )
                else -> null
            }
            // The organizer row keys off pricingView only, as the rows above key off their direct
            // predecessor.
            event.organizer?.let { organizer ->
                addHeaderDescriptionOnly(
                    requireContext(), container, R.string.organiser, organizer.name, pricingView != null
                )
            }
        }

        addDivider(requireContext(), container)
        addAdView(this, container, event)
    }

    override fun handle(lodging: Lodging) {
        lodging.texts?.let {
            // Tracks whether fee or location produced a row, so that the divider is added only
            // below real content.
            var hasHeader = false
            it.fee?.let { fee ->
                addHeaderDescriptionOnly(
                    requireContext(), container, R.string.fee, fee, true
                )
                hasHeader = true
            }
            it.locationDescription?.let { location ->
                addHeaderDescriptionOnly(
                    requireContext(), container, R.string.poi_Location, location, true
                )
                hasHeader = true
            }
            if (hasHeader) {
                addDivider(requireContext(), container)
            }
        }

        // Properties, seals and the ad for unclassified lodgings sit between the header block and
        // the services text.
        DifficultyItem.let {
            addPropertyViews(it.fromTags(lodging.properties))
        }
        addSeals(lodging.seals)
        if (isUnclassifiedPoi(lodging)) {
            addAdView(this, container, lodging)
        }
        lodging.texts?.let {
            it.services?.let { services ->
                addHeaderDescriptionOnly(requireContext(), container, R.string.services, services, true)
            }
        }
        addTagGroups(lodging.classifications)
    }

    override fun handle(offer: Offer) {
        offer.texts?.let {
            // The services row gets true only when a terms row was shown above it.
            var hasTerms = false
            it.terms?.let { terms ->
                addHeaderDescriptionOnly(requireContext(), container, R.string.terms, terms, false)
                hasTerms = true
            }
            it.services?.let { services ->
                addHeaderDescriptionOnly(requireContext(), container, R.string.services, services, hasTerms)
            }
        }
    }

    override fun handle(challenge: Challenge) {
        // The container is emptied first, so the challenge layout replaces any views added before
        // this call.
        container?.removeAllViews()

        challenge.texts?.short?.let {
            addTextSection(requireContext(), container, R.string.description, it)
        }

        val quickFactsView = OoiQuickFactsView(requireContext())
        // The quick-facts view receives its own image loader, bound to the view, and a new
        // formatter factory.
        quickFactsView.bind(oax, OAGlide.with(quickFactsView), FormatterFactory.create(requireContext()), challenge)
        addViewWithParams(container, quickFactsView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        challenge.texts?.let {
            it.rules?.let { rules ->
                addTextSection(requireContext(), container, R.string.challenge_challengeRulesText, rules)
            }
        }

        // Awards
        challenge.texts?.prizes?.let { prizes ->
            addTextSection(requireContext(), container, R.string.prizes, prizes)
        }

        // Regions
        if (!challenge.regions.isNullOrEmpty()) {
            addHeaderSectionTitle(requireContext(), container, R.string.challenges_validRegions)
            // Each region becomes one full-width image view loaded by the region's id, without an
            // overlay.
            challenge.regions.forEach {
                val primaryImage = PrimaryImageView(requireContext())
                primaryImage.updateImageWithoutOverlay(OAGlide.with(primaryImage), null, it.id, null, null, null)
                addViewWithParams(container, primaryImage, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }

        // Activities
        if (challenge.activities.isNotEmpty()) {
            addHeaderSectionTitle(requireContext(), container, R.string.challenges_activities)
            // The cloud is attached at creation, under the activities header. Extra padding of
            // 20dp is set on the sides and top, none at the bottom, and the chips are centered.
            val cloudView = createTagCloud().apply {
                val padding = DimensionUtils.dpToPx(requireContext(), 20f)
                setPadding(padding, padding, padding, 0)
                gravity = Gravity.CENTER
            }
            challenge.activities
                .map { category ->
                    val chip = ChipView(context).apply {
                        setText(category.title)
                        setTextColorRes(R.color.oa_white)
                    }
                    val icon: Icon = category.icon
                    // An icon color, when present, is blended with the accent color; otherwise the
                    // accent color is used unchanged.
                    val accentColor = icon.color?.let { color ->
                        ColorUtils.blend(ColorUtils.toColorInt(color), ContextCompat.getColor(chip.context, R.color.colorAccent))
                    } ?: ContextCompat.getColor(chip.context, R.color.colorAccent)
                    // The icon loads asynchronously at low priority. The chip is added without it
                    // and receives a 24dp drawable once loading finishes.
                    icon.id?.let { iconId ->
                        OAGlide.with(chip)
                            .load(OAImage.builder(iconId).build())
                            .priority(Priority.LOW)
                            .into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    chip.setIconDrawable(resource, DimensionUtils.dpToPx(chip.context, 24f))
                                }
                            })
                    }
                    chip.setColor(accentColor)
                    return@map chip
                }
                .forEach { chip ->
                    cloudView.addView(chip)
                }
            // Every activity maps to a chip, so this divider appears whenever the activities list
            // is non-empty.
            if (cloudView.childCount > 0) {
                addDivider(requireContext(), container)
            }
        }

        challenge.texts?.let {
            it.terms?.let { terms ->
                addTextSection(requireContext(), container, R.string.challenge_challengeTerms, terms)
            }
        }

        addAdView(this, container, challenge)

        // Participations
        if (challenge.challengeParticipant == null && !challenge.isFinished &&
            resources.getBoolean(R.bool.challenges__enabled)
        ) {
            // The themed context and the colored-button style set the button's look, and the text
            // color is then forced to black.
            val buttonContext = ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton)
            val signUpButton = StandardButton(buttonContext, null, androidx.appcompat.R.style.Widget_AppCompat_Button_Colored)
            signUpButton.text = signUpButton.context.getString(R.string.challenge_signUp)
            signUpButton.setTextColor(ContextCompat.getColor(signUpButton.context, R.color.oa_black))
            signUpButton.setOnClickListener { _ -> signUpChallenge(challenge) }
            addViewWithParams(
                container,
                signUpButton,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                    marginStart = resources.getDimension(R.dimen.text_margin).roundToInt()
                    marginEnd = resources.getDimension(R.dimen.text_margin).roundToInt()
                }
            )
        }
    }

    /**
     * Adds all the seals information to the ui.
     *
     * @param seals       The seals to add.
     * @param sealsHeader The heading of the seals.
     */
    fun addSeals(seals: List<Tag>, sealsHeader: String? = null) {

        // An empty list adds nothing at all. Otherwise an optional non-empty header comes first,
        // then one row per seal, then a closing divider.
        if (seals.isNotEmpty()) {
            sealsHeader?.takeIf { it.isNotEmpty() }?.let {
                addHeaderDescription(requireContext(), container, it, showDivider = true)
            }

            for (seal in seals) {
                addTagRow(seal)
            }
            addDivider(requireContext(), container)
        }
    }

    /**
     * Builds one row with a vertically centered title at the start and a nested layout of extra
     * views aligned to the parent's end.
     */
    fun addTitledRow(title: String, verboseAction: OoiAction?, views: List<View>?) {
        val rootLayout = RelativeLayout(context)

        val lateralPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        val titleLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val titleTextView = TextView(context)
        titleTextView.text = title
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The horizontal padding goes on the side the text starts from, chosen by the
        // is_right_to_left resource flag.
        if (titleTextView.resources.getBoolean(R.bool.is_right_to_left)) {
            titleTextView.setPadding(0, verticalPadding, lateralPadding, verticalPadding)
        } else {
            titleTextView.setPadding(lateralPadding, verticalPadding, 0, verticalPadding)
        }
        titleTextView.id = View.generateViewId()
        titleTextView.layoutParams = titleLayoutParams
        rootLayout.addView(titleTextView)
        // With an action, the whole row is clickable, not only the title.
        if (verboseAction != null) {
            rootLayout.setOnClickListener { _ ->
                performAction(verboseAction)
            }
        }

        val extrasLayout = RelativeLayout(context)
        val extrasLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        extrasLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        extrasLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        extrasLayout.setPadding(lateralPadding, verticalPadding, lateralPadding, verticalPadding)
        extrasLayout.layoutParams = extrasLayoutParams
        if (views != null) {
            // Each view is placed left of the previous one, the first one at the end of the row
            var end = -1
            for (view in views) {
                if (view.id == -1) {
                    view.id = View.generateViewId()
                }
                val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                if (end != -1) {
                    layoutParams.addRule(RelativeLayout.LEFT_OF, end)
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                }
                view.layoutParams = layoutParams
                end = view.id
                extrasLayout.addView(view)
            }
        }
        rootLayout.addView(extrasLayout)

        // The row joins the main container through the inherited addViewToContainer.
        addViewToContainer(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Adds a full-width rating view with the given label. With a verboseAction, tapping it
     * performs that action.
     */
    fun addClassificationRating(@StringRes titleResourceId: Int, verboseAction: OoiAction?, rating: Int) {
        val lateralPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        ClassificationView(context)
            .apply {
                setClassification(rating)
                setTextLabel(this@DetailsFragment.resources.getString(titleResourceId))
                setPadding(lateralPadding, verticalPadding, lateralPadding, verticalPadding)
                addViewToContainer(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                if (verboseAction != null) {
                    setOnClickListener { _ -> this@DetailsFragment.performAction(verboseAction) }
                }
            }
    }

    fun addSectionTitle(
        @StringRes titleResourceId: Int, verboseAction: OoiAction?, views: List<View>?
    ) {
        // Resolves the title resource and delegates to addTitledRow.
        val title = getString(titleResourceId)
        addTitledRow(title, verboseAction, views)
    }

    /**
     * Each group adds a divider, a bold 16sp title and then one plain 16sp row per tag. The tag
     * rows have no vertical padding, so they stack tightly under the title.
     */
    fun addTagGroups(groups: List<TagGroup>) {
        val lateralPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        for (tagGroup in groups) {
            addDivider(requireContext(), container)
            val textView = TextView(context)
            textView.text = tagGroup.title
            textView.gravity = Gravity.START
            textView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            textView.typeface = Typeface.DEFAULT_BOLD
            textView.setPaddingRelative(lateralPadding, verticalPadding, lateralPadding, 0)
            addViewToContainer(textView, MATCH_PARENT, WRAP_CONTENT)
            for (tag in tagGroup.tags) {
                val tagTextView = TextView(context)
                tagTextView.text = tag.title
                tagTextView.gravity = Gravity.START
                tagTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                tagTextView.setPaddingRelative(lateralPadding, 0, lateralPadding, 0)
                addViewToContainer(tagTextView, MATCH_PARENT, WRAP_CONTENT)
            }
        }
    }

    fun createTagCloud(): TagCloudView {
        // The cloud is attached to the container before it is returned, so callers must create it
        // where the chips should appear and then add children to it.
        val view = TagCloudView(requireContext())
        val padding = DimensionUtils.dpToPx(requireContext(), 5f)
        // The padding is 5dp on the start, top and bottom and zero at the end. Column spacing is
        // 5dp and row spacing ends at 4dp, both converted to pixels.
        view.setPadding(padding, padding, 0, padding)
        view.setRowPadding(8f)
        view.setColumnPadding(DimensionUtils.dpToPxFloat(requireContext(), 5f))
        view.setRowPadding(DimensionUtils.dpToPxFloat(requireContext(), 4f))
        addViewWithSize(container, view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return view
    }

    fun addPropertyViews(properties: List<DifficultyItem>, spacer: Boolean = true) {
        // An empty list returns early. A non-empty list always attaches a cloud, even if every
        // createView returns null; in that case the childCount check skips the divider.
        if (properties.isEmpty()) {
            return
        }

        val cloudView = createTagCloud()
        val propertyViews = mutableListOf<View>()
        properties.forEach {
            it.createView(requireContext())?.let { view -> propertyViews.add(view) }
        }
        propertyViews.forEach {
            cloudView.addView(it)
        }
        // Passing spacer = false drops the divider even when chips were added.
        if (cloudView.childCount > 0 && spacer) {
            addDivider(requireContext(), container)
        }
    }

    /**
     * Builds a horizontal row with an optional square icon of seals_image_size and the tag title,
     * then appends it to the container.
     */
    fun addTagRow(tag: Tag) {
        val rowLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val sideMargin = rowLayout.resources.getDimensionPixelSize(
            R.dimen.activity_horizontal_margin
        )
        val margin = rowLayout.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        rowLayout.setPaddingRelative(sideMargin, margin, sideMargin, margin)

        // TagIconFactory may return no view, and the row then holds only the title. The icon's end
        // padding separates it from the text.
        TagIconFactory.createIconView(rowLayout.context, tag)?.let {
            it.setPaddingRelative(0, 0, sideMargin, 0)
            val size = rowLayout.resources.getDimensionPixelSize(R.dimen.seals_image_size)
            val layout = LinearLayoutCompat.LayoutParams(size, size)
            rowLayout.addView(it, layout)
        }

        val titleContent = TextView(rowLayout.context).apply {
            text = tag.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPaddingRelative(0, 0, sideMargin, 0)
        }
        rowLayout.addView(titleContent, LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addViewWithSize(container, rowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun signUpChallenge(challenge: Challenge) {
        // Without a user, the login screen is shown. With a user, the sign-up request action is
        // used when terms must be accepted, and the direct sign-up action otherwise. Either runs
        // only if isActionAvailable allows it.
        MembershipGuards.observeUserPresent(this) { userPresent ->
            if (userPresent) {
                if (challenge.acceptTermsRequired()) {
                    OoiAction.REQUEST_CHALLENGE_SIGNUP.let {
                        if (it.isActionAvailable(requireContext(), challenge)) {
                            performAction(it)
                        }
                    }
                } else {
                    OoiAction.CHALLENGE_SIGNUP.let {
                        if (it.isActionAvailable(requireContext(), challenge)) {
                            performAction(it)
                        }
                    }
                }
            } else {
                OoiNavigation.showLogin(this)
            }
        }
    }

    fun openUrl(url: String) {
        // If no intent can be created for the URL, nothing happens.
        val intent = AppNavigation.createUrlIntent(context, url)
        if (intent != null) {
            startActivity(intent)
        }
    }

    companion object {

        /** The hut's availability rows: four shown, the rest behind "show more". */
        @JvmStatic
        fun onSnippetsChanged(availabilityContainer: View, availabilitySpinner: StandardButton, presenter: DetailsFragment,
                              availables: LinearLayout, additionalAvailables: LinearLayout, bookingButton: ButtonWithCenteredIcon,
                              availabilities: List<Availability>?) {
            // A null or empty list hides the whole availability block, including the booking
            // button.
            if (availabilities.isNullOrEmpty()) {
                availabilityContainer.visibility = View.GONE
                return
            }

            availabilityContainer.visibility = View.VISIBLE

            // The first four rows are shown, the rest only after "show more"
            availabilitySpinner.visibility = if (availabilities.size > 4) View.VISIBLE else View.GONE
            // For example, six entries put indexes 0 to 3 in availables and 4 to 5 in the hidden
            // container, with show-more visible. With exactly four entries the button stays gone.
            availabilities.forEachIndexed { index, availability ->
                val layout = if (index < 4) availables else additionalAvailables
                presenter.addAvailabilityRow(layout, availability)
            }

            // Booking button visibility follows bindBookingButton's result. When ooiDetailed is
            // null, the button is left as it was.
            presenter.ooiDetailed?.let { detailed ->
                val hasBookingAction = OoiDetailedInquireAndBookingButtonView.bindBookingButton(
                    presenter.requireContext(),
                    detailed,
                    bookingButton,
                    null
                ) { _ ->
                    presenter.performAction(OoiAction.OPEN_BOOKING)
                }
                bookingButton.visibility = if (hasBookingAction) View.VISIBLE else View.GONE
            }
        }

        /**
         * Returns a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance() = DetailsFragment().apply {
            // The fragment's title resource is passed under the "module_title_id" key.
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.details)
            }
        }

        @JvmStatic
        fun isAccessible(ooiDetailed: OoiDetailed): Boolean {
            // Only a tour can require premium: it does when it carries the PREMIUM label and the
            // user's access flag is not true. A missing meta or premium object counts as no
            // access. Every type also needs hasExtraInfo to be true.
            var requiresPremium = false
            if (ooiDetailed.type == OoiType.TOUR) {
                val tour = ooiDetailed as Tour
                val premium = tour.meta?.premium?.isUserAccess == true
                if (tour.hasLabel(Label.PREMIUM) && !premium) {
                    requiresPremium = true
                }
            }

            return hasExtraInfo(ooiDetailed) && !requiresPremium
        }
    }

}

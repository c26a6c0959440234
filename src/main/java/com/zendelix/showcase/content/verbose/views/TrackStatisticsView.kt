/*
 * Displays the statistics of one recorded track: elevation profile, highest and lowest point,
 * recording date and time, distances, durations, speeds, heart rate and step counts. The
 * constructor inflates the layout, looks up every child view once and hides the whole view. bind
 * stores a FormatterFactory, then passes this view to the detailed object through apply. Only the
 * Track overload of handle fills anything in, and it makes the view visible. Inside it each metric
 * either gets formatted text or has its row set GONE, and the heart-rate and step headlines appear
 * only when one of their rows got a value.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.action.VerboseActionListener
import app.extensions.timeZone
import app.format.ValueFormat
import app.format2.FormatterFactory
import app.format2.TextFormatter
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
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

import kotlin.math.roundToInt

import app.detail.OoiDetailView

/**
 * A ConstraintLayout that serves both as an OoiDetailView (bind, setListener) and as the
 * OoiDetailedAction handed to the detailed object. The constructor takes a non-null AttributeSet,
 * the signature used when a view is inflated from XML.
 */
class TrackStatisticsView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailView, OoiDetailedAction {

    /**
     * Set by bind. While it is null, handle(track) returns at once, so it doubles as the marker
     * that bind has run.
     */
    private var formatter: FormatterFactory? = null
    /**
     * Created in bind before detailed.apply, so handle(track) can read it for the start and end
     * time rows. Reading it before bind has run throws UninitializedPropertyAccessException.
     */
    private lateinit var dateFormatter: TextFormatter

    /**
     * Kept here and also handed to elevationProfileView in setListener.
     */
    private var verboseActionListener: VerboseActionListener? = null

    /**
     * Most metrics below come as a pair: a TextView that receives the formatted value and a
     * ViewGroup row that handle(track) sets GONE when the value is missing or not positive.
     */
    private lateinit var elevationProfileView: ElevationProfileView
    private lateinit var createdOnHeadline: TextView
    private lateinit var dateTextView: TextView
    private lateinit var dateLayout: ViewGroup
    private lateinit var timeTextView: TextView
    private lateinit var timeLayout: ViewGroup
    private lateinit var highestPointTextView: TextView
    private lateinit var lowestPointTextView: TextView
    private lateinit var totalDistanceTextView: TextView
    private lateinit var trackDistanceTextView: TextView
    private lateinit var trackDistanceLayout: ViewGroup
    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatLayout: ViewGroup
    private lateinit var sectionFlatTextView: TextView
    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatLayout: ViewGroup
    private lateinit var averageSpeedFlatTextView: TextView

    /**
     * Headline above the duration rows. Note the lower-case v, which sets it apart from
     * timeTextView, the recording time-of-day field.
     */
    private lateinit var timeTextview: TextView

    private lateinit var startTimeLayout: ViewGroup
    private lateinit var startTimeTextView: TextView

    private lateinit var endTimeLayout: ViewGroup
    private lateinit var endTimeTextView: TextView

    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var movingTimeTextView: TextView

    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var trackingTimeTextView: TextView

    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var upHillTimeTextView: TextView

    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var downHillTimeTextView: TextView

    private lateinit var flatTimeLayout: ViewGroup
    private lateinit var flatTimeTextView: TextView

    /**
     * Headline of the heart-rate rows. handle(track) shows or hides it as a whole, depending on
     * whether any heart-rate row received a value.
     */
    private lateinit var heartrateSection: TextView

    private lateinit var averageHeartrateLayout: ViewGroup
    private lateinit var averageHeartrateTextView: TextView

    private lateinit var maxHeartrateLayout: ViewGroup
    private lateinit var maxHeartrateTextView: TextView

    private lateinit var minHeartrateLayout: ViewGroup
    private lateinit var minHeartrateTextView: TextView

    private lateinit var averageFlatHeartrateLayout: ViewGroup
    private lateinit var averageFlatHeartrateTextView: TextView

    /**
     * Headline of the step rows, shown or hidden the same way as heartrateSection.
     */
    private lateinit var stepsSection: TextView

    private lateinit var flatStepsLayout: ViewGroup
    private lateinit var flatStepsTextView: TextView

    private lateinit var uphillStepsLayout: ViewGroup
    private lateinit var uphillStepsTextView: TextView

    private lateinit var downhillStepsLayout: ViewGroup
    private lateinit var downhillStepsTextView: TextView

    /**
     * Views are looked up during construction, so every lateinit view field is set before bind,
     * setListener or handle can be called on the instance.
     */
    init {
        inflateViews(context)
    }

    private fun inflateViews(context: Context) {
        // Inflating with this as root attaches the layout's children to this ConstraintLayout,
        // which is why findViewById on this view can resolve them right after.
        inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

        elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)
        // Gives the elevation profile a transparent background, so this view's own background
        // shows through behind it.
        elevationProfileView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent))

        createdOnHeadline = findViewById(R.id.created_at_headline)

        dateTextView = findViewById(R.id.track_statistics_date)
        dateLayout = findViewById(R.id.date_layout)
        timeTextView = findViewById(R.id.track_statistics_time)
        timeLayout = findViewById(R.id.time_layout)

        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)

        highestPointTextView = findViewById(R.id.track_statistics_highest_point)
        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)

        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)

        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)

        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)

        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)

        timeTextview = findViewById(R.id.times)

        startTimeLayout = findViewById(R.id.start_time_layout)
        endTimeLayout = findViewById(R.id.end_time_layout)
        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)


        startTimeTextView = findViewById(R.id.track_start_time)
        endTimeTextView = findViewById(R.id.track_end_time)
        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)

        heartrateSection = findViewById(R.id.heart_rate_section)
        averageHeartrateLayout = findViewById(R.id.average_heart_rate_layout)
        averageHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate)
        maxHeartrateLayout = findViewById(R.id.max_heart_rate_layout)
        maxHeartrateTextView = findViewById(R.id.track_statistics_max_heart_rate)
        minHeartrateLayout = findViewById(R.id.min_heart_rate_layout)
        minHeartrateTextView = findViewById(R.id.track_statistics_min_heart_rate)

        averageFlatHeartrateLayout = findViewById(R.id.average_heart_rate_flat_layout)
        averageFlatHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate_flat)

        stepsSection = findViewById(R.id.steps_section)
        flatStepsLayout = findViewById(R.id.flat_steps_layout)
        flatStepsTextView = findViewById(R.id.track_statistics_flat_steps)
        uphillStepsLayout = findViewById(R.id.uphill_steps_layout)
        uphillStepsTextView = findViewById(R.id.track_statistics_uphill_steps)
        downhillStepsLayout = findViewById(R.id.downhill_steps_layout)
        downhillStepsTextView = findViewById(R.id.track_statistics_downhill_steps)

        // Hidden until handle(track) runs with a bound formatter. For any other object type it is
        // never made visible.
        visibility = View.GONE
    }

    /**
     * Order matters: both formatter fields are assigned before detailed.apply(this), because
     * handle(track) reads both of them.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        this.formatter = formatter
        this.dateFormatter = formatter.createTextFormatter()
        // Hands this view, as an OoiDetailedAction, to the detailed object. This class has no
        // other path into its handle overloads and performs no type checks of its own.
        detailed.apply(this)
    }

    /**
     * Forwards the same listener straight to the elevation profile. It dereferences
     * elevationProfileView, which the init block has already set.
     */
    override fun setListener(verboseActionListener: VerboseActionListener) {
        this.verboseActionListener = verboseActionListener
        this.elevationProfileView.setVerboseActionListener(verboseActionListener)
    }

    override fun handle(track: Track) {
        // Without a formatter nothing can be formatted, so the view is left GONE. This happens
        // when handle is reached before bind has stored one.
        val formatter = formatter ?: return
        visibility = View.VISIBLE

        // The profile receives the whole track and takes what it needs from it.
        elevationProfileView.setData(track)

        // Dash shown for the highest and lowest point when the track has no elevation metrics.
        // Unlike most other metrics, these two rows are never hidden.
        val placeHolder = context.getString(R.string.text_dash)

        // Highest and lowest both come from the same elevation object, so either both show values
        // or both show the dash. Each builds its own measurement formatter.
        val highestPoint = track.metrics?.elevation?.let {
            formatter.createMeasurementFormatter()
                .formatAltitude(it.maxAltitude)
                .format()
        } ?: placeHolder

        highestPointTextView.text = highestPoint

        val lowestPoint = track.metrics?.elevation?.let {
            formatter.createMeasurementFormatter()
                .formatAltitude(it.minAltitude)
                .format()
        } ?: placeHolder

        lowestPointTextView.text = lowestPoint

        // Format flags: 131092 = date with year, 131073 = time, 131089 = date and time
        val startTime = track.times?.startTime ?: track.meta?.timestamp?.createdAt
        // The recording start time is preferred. When it is missing, the creation timestamp from
        // meta is used instead, so the date and time rows still appear for tracks without times.
        startTime
            ?.also {
                // The track's own time zone wins. Otherwise the zone comes from track.point
                // through the timeZone extension.
                val timezoneString = track.times?.timezone ?: track.point.timeZone()
                // One text formatter is built for the timestamp and used twice, with the two flag
                // values from the comment above, to split date and clock time into separate rows.
                val textFormatter = formatter.createTextFormatter().formatText(it)
                dateTextView.text = textFormatter.formatWithZone(
                    131092,
                    timezoneString
                )
                timeTextView.text = textFormatter.formatWithZone(
                    131073,
                    timezoneString
                )
            }
            ?: run {
                // With neither a start time nor a creation timestamp, both rows and their headline
                // are hidden together.
                dateLayout.visibility = View.GONE
                timeLayout.visibility = View.GONE
                createdOnHeadline.visibility = View.GONE
            }

        (track.metrics?.distance?.total ?: track.metrics?.length)
            ?.also { totalDistance ->
                totalDistanceTextView.text = String.format(
                    formatter.createDistanceFormatter().formatDistance(totalDistance.toDouble()),
                    ValueFormat.ofOneDecimal()
                )

                // This block runs only when the total distance, or metrics.length as fallback, is
                // non-null. With total null and length 12400, the value 12400 is converted to
                // Double and formatted. If both are null, none of the section rows below are
                // touched. The track-distance row is the only row here that is set VISIBLE rather
                // than hidden.
                track.metrics?.distance?.track?.also { trackDistance ->
                    trackDistanceLayout.visibility = View.VISIBLE
                    trackDistanceTextView.text = String.format(
                        formatter.createDistanceFormatter().formatValue(trackDistance),
                        ValueFormat.ofOneDecimal()
                    )
                }

                // takeIf { it > 0 } treats zero like a missing value: an uphill distance of 0
                // hides the row, while 850 is formatted and shown. The downhill and flat sections
                // follow the same rule.
                track.metrics?.distance?.upHill?.takeIf { it > 0 }?.also { upHillMeters ->
                    sectionUphillTextView.text = String.format(
                        formatter.createDistanceFormatter().formatDistance(upHillMeters.toDouble()),
                        ValueFormat.ofOneDecimal()
                    )
                } ?: run {
                    sectionUphillLayout.visibility = View.GONE
                }

                track.metrics?.distance?.downHill?.takeIf { it > 0 }?.also { downHillMeters ->
                    sectionDownhillTextView.text = String.format(
                        formatter.createDistanceFormatter().formatDistance(downHillMeters.toDouble()),
                        ValueFormat.ofOneDecimal()
                    )
                } ?: run {
                    sectionDownhillLayout.visibility = View.GONE
                }

                track.metrics?.distance?.flat?.takeIf { it > 0 }?.also { flatMeters ->
                    sectionFlatTextView.text = String.format(
                        formatter.createDistanceFormatter().formatDistance(flatMeters.toDouble()),
                        ValueFormat.ofOneDecimal()
                    )
                } ?: run {
                    sectionFlatLayout.visibility = View.GONE
                }
            }


        // Unlike the date row above, the start-time row has no fallback to the creation timestamp.
        // Without times.startTime this row is hidden even when the date row is shown.
        track.times?.startTime?.also { startTime ->
            val timezoneString = track.times?.timezone ?: track.point.timeZone()
            // Reuses the shared dateFormatter from bind rather than building a new one. The zone
            // is resolved the same way as for the date row.
            val textFormatter = dateFormatter.formatText(startTime)
            startTimeTextView.text = textFormatter.formatWithZone(
                131089,
                timezoneString
            )
        } ?: run {
            startTimeLayout.visibility = View.GONE
        }

        // The end time follows the same rules as the start time, with its own hide branch and the
        // same zone fallback.
        track.times?.endTime?.also { endTime ->
            val timezoneString = track.times?.timezone ?: track.point.timeZone()
            val textFormatter = dateFormatter.formatText(endTime)
            endTimeTextView.text = textFormatter.formatWithZone(
                131089,
                timezoneString
            )
        } ?: run {
            endTimeLayout.visibility = View.GONE
        }

        // The durations are kept in locals because the headline check after the five duration rows
        // needs all of them.
        val movingTime = track.metrics?.duration?.moving

        // Zero or a negative value hides the row. A positive value goes through formatPrimary and
        // then formatCompact for a short display.
        movingTime?.takeIf { it > 0 }?.also {
            movingTimeTextView.text =
                formatter.createTimeFormatter().formatPrimary(it).formatCompact()
        } ?: run {
            movingTimeLayout.visibility = View.GONE
        }

        // The tracking-time row reads duration.minimal, not a separate tracking field.
        val trackingTime = track.metrics?.duration?.minimal
        trackingTime?.takeIf { it > 0 }?.also {
            trackingTimeTextView.text =
                formatter.createTimeFormatter().formatPrimary(it).formatCompact()
        } ?: run {
            trackingTimeLayout.visibility = View.GONE
        }

        val upHillTime = track.metrics?.duration?.upHill
        upHillTime?.takeIf { it > 0 }?.also {
            upHillTimeTextView.text =
                formatter.createTimeFormatter().formatPrimary(it).formatCompact()
        }
            ?: run {
                upHillTimeLayout.visibility = View.GONE
            }

        val downHillTime = track.metrics?.duration?.downHill
        downHillTime?.takeIf { it > 0 }?.also {
            downHillTimeTextView.text =
                formatter.createTimeFormatter().formatPrimary(it).formatCompact()
        }
            ?: run {
                downHillTimeLayout.visibility = View.GONE
            }

        val flatTime = track.metrics?.duration?.flat
        flatTime?.takeIf { it > 0 }?.also {
            flatTimeTextView.text =
                formatter.createTimeFormatter().formatPrimary(it).formatCompact()
        }
            ?: run {
                flatTimeLayout.visibility = View.GONE
            }

        // This checks for null, not for zero. If every duration is 0, all five rows are hidden by
        // their takeIf checks, but the headline stays because none of the values is null.
        if (movingTime == null && trackingTime == null && upHillTime == null && downHillTime == null && flatTime == null) {
            timeTextview.visibility = View.GONE
        }


        // Speeds follow the same positive-only rule, with a Double comparison. Each row formats
        // through its own speed formatter using withValue and formatDefault.
        track.metrics?.speed?.average?.takeIf { it > 0.0 }?.also {
            averageSpeedTextView.text = formatter.createSpeedFormatter().withValue(it).formatDefault()
        }
            ?: run {
                averageSpeedLayout.visibility = View.GONE
            }

        track.metrics?.speed?.max?.takeIf { it > 0.0 }?.also {
            maximumSpeedTextView.text = formatter.createSpeedFormatter().withValue(it).formatDefault()
        }
            ?: run {
                maximumSpeedLayout.visibility = View.GONE
            }

        track.metrics?.speed?.upHill?.takeIf { it > 0.0 }?.also {
            averageSpeedUphillTextView.text = formatter.createSpeedFormatter().withValue(it).formatDefault()
        }
            ?: run {
                averageSpeedUphillLayout.visibility = View.GONE
            }

        track.metrics?.speed?.downHill?.takeIf { it > 0.0 }?.also {
            averageSpeedDownhillTextView.text = formatter.createSpeedFormatter().withValue(it).formatDefault()
        }
            ?: run {
                averageSpeedDownhillLayout.visibility = View.GONE
            }

        track.metrics?.speed?.flat?.takeIf { it > 0.0 }?.also {
            averageSpeedFlatTextView.text = formatter.createSpeedFormatter().withValue(it).formatDefault()
        }
            ?: run {
                averageSpeedFlatLayout.visibility = View.GONE
            }

        // Set by any heart-rate row that gets a value. The headline below is driven by this flag
        // rather than by the individual rows.
        var showHeartrate = false
        track.metrics?.heartrate?.average?.takeIf { it > 0.0 }?.also {
            // Heart rate is shown as a rounded whole number without a formatter or unit: 142.5
            // becomes 143, and 71.4 becomes 71.
            averageHeartrateTextView.text = it.roundToInt().toString()
            showHeartrate = true
        }
            ?: run {
                averageHeartrateLayout.visibility = View.GONE
            }

        track.metrics?.heartrate?.max?.takeIf { it > 0.0 }?.also {
            maxHeartrateTextView.text = it.roundToInt().toString()
            showHeartrate = true
        }
            ?: run {
                maxHeartrateLayout.visibility = View.GONE
            }

        track.metrics?.heartrate?.min?.takeIf { it > 0.0 }?.also {
            minHeartrateTextView.text = it.roundToInt().toString()
            showHeartrate = true
        }
            ?: run {
                minHeartrateLayout.visibility = View.GONE
            }

        track.metrics?.heartrate?.flat?.takeIf { it > 0.0 }?.also {
            averageFlatHeartrateTextView.text = it.roundToInt().toString()
            showHeartrate = true
        }
            ?: run {
                averageFlatHeartrateLayout.visibility = View.GONE
            }


        // Unlike the durations headline, this one is set both ways, so it reflects the track just
        // handled even if it was hidden before.
        heartrateSection.visibility = if (showHeartrate) View.VISIBLE else View.GONE

        // Same pattern as heart rate: showSteps turns true when any of the three step rows is
        // filled.
        var showSteps = false
        // Step counts are compared as Double and rounded for display, so 1203.6 shows as 1204 and
        // 0.0 hides the row.
        track.metrics?.steps?.flat?.takeIf { it > 0.0 }?.also {
            flatStepsTextView.text = it.roundToInt().toString()
            showSteps = true
        }
            ?: run {
                flatStepsLayout.visibility = View.GONE
            }

        track.metrics?.steps?.upHill?.takeIf { it > 0.0 }?.also {
            uphillStepsTextView.text = it.roundToInt().toString()
            showSteps = true
        }
            ?: run {
                uphillStepsLayout.visibility = View.GONE
            }


        track.metrics?.steps?.downHill?.takeIf { it > 0.0 }?.also {
            downhillStepsTextView.text = it.roundToInt().toString()
            showSteps = true
        }
            ?: run {
                downhillStepsLayout.visibility = View.GONE
            }

        // With all three step rows hidden, the steps headline is hidden too. If any row was
        // filled, it is shown.
        stepsSection.visibility = if (showSteps) View.VISIBLE else View.GONE
    }

    /**
     * These overloads are required by OoiDetailedAction and leave the view untouched, so for any
     * object other than a Track it stays GONE from inflateViews.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        // Nothing to do...
    }

    override fun handle(basket: Basket) {
        // Nothing to do...
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // Nothing to do...
    }

    override fun handle(challenge: Challenge) {
        // Nothing to do...
    }

    override fun handle(comment: Comment) {
        // Nothing to do...
    }

    override fun handle(condition: Condition) {
        // Nothing to do...
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        // Nothing to do...
    }

    override fun handle(customPage: CustomPage) {
        // Nothing to do...
    }

    override fun handle(document: Document) {
        // Nothing to do...
    }

    override fun handle(event: Event) {
        // Nothing to do...
    }

    override fun handle(facility: Facility) {
        // Nothing to do...
    }

    override fun handle(gastronomy: Gastronomy) {
        // Nothing to do...
    }

    override fun handle(guide: Guide) {
        // Nothing to do...
    }

    override fun handle(hut: Hut) {
        // Nothing to do...
    }

    override fun handle(image: Image) {
        // Nothing to do...
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // Nothing to do...
    }

    override fun handle(landingPage: LandingPage) {
        // Nothing to do...
    }

    override fun handle(literature: Literature) {
        // Nothing to do...
    }

    override fun handle(lodging: Lodging) {
        // Nothing to do...
    }

    override fun handle(mountainLift: MountainLift) {
        // Nothing to do...
    }

    override fun handle(offer: Offer) {
        // Nothing to do...
    }

    override fun handle(organization: Organization) {
        // Nothing to do...
    }

    override fun handle(poi: Poi) {
        // Nothing to do...
    }

    override fun handle(region: Region) {
        // Nothing to do...
    }

    override fun handle(skiResort: SkiResort) {
        // Nothing to do...
    }

    override fun handle(skiRun: SkiRun) {
        // Nothing to do...
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        // Nothing to do...
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        // Nothing to do...
    }

    override fun handle(socialGroup: SocialGroup) {
        // Nothing to do...
    }

    override fun handle(story: Story) {
        // Nothing to do...
    }

    override fun handle(task: Task) {
        // Nothing to do...
    }

    override fun handle(teamActivity: TeamActivity) {
        // Nothing to do...
    }

    override fun handle(tour: Tour) {
        // Nothing to do...
    }

    override fun handle(user: User) {
        // Nothing to do...
    }

    override fun handle(webcam: Webcam) {
        // Nothing to do...
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        // Nothing to do...
    }
}

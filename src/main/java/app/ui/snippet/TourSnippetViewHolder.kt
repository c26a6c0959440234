/*
 * Binds tour and track snippet rows. bind runs the base bind with false, fills the category, image
 * background and teaser, hides the metrics and recorded-on views, and ends with applyAfterLayout.
 * The typed handle methods add the difficulty, a premium, top or track title label, and the
 * metrics. Only bindMetrics and the track handler show the views that bind hides, and track rows
 * also show when they were recorded.
 */
package app.ui.snippet

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.extensions.displayTeaser
import app.extensions.toTimeZoneString
import app.format2.FormatterFactory
import app.log.ColorUtils
import app.log.ViewHelpers
import app.pages.DifficultyItem
import de.geomobile.tourinfo.R.id as ResourceIds
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.geomobile.tourinfo.R
import java.util.Locale

class TourSnippetViewHolder(val contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    val image = contentView.findViewById<ImageView>(ResourceIds.image)
    val difficulty = contentView.findViewById<PropertyView>(R.id.text_difficulty)
    val category = contentView.findViewById<TextView?>(R.id.text_category)
    val separator = contentView.findViewById<TextView?>(R.id.text_separator)
    val region = contentView.findViewById<TextView?>(R.id.text_region)
    val teaser = contentView.findViewById<TextView?>(R.id.text_teaser)
    val metricsLayout = contentView.findViewById<ViewGroup?>(R.id.metrics_layout)
    val duration = contentView.findViewById<TextView?>(R.id.text_duration)
    val length = contentView.findViewById<TextView?>(R.id.text_length)
    val ascent = contentView.findViewById<TextView?>(R.id.text_ascent)
    val descent = contentView.findViewById<TextView?>(R.id.text_descent)
    val recordedOn = contentView.findViewById<TextView?>(R.id.text_recorded_on_timestamp)

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, snippet: OoiSnippet) {
        super.bind(oax, glideRequests, formatter, snippet, false)

        bindCategory(category, separator, region, snippet)

        image?.setBackgroundColor(
            ContextCompat.getColor(oax.context, R.color.oa_gray_background)
        )

        // displayTeaser may return null. The teaser line is then set to GONE instead of being left
        // empty.
        val teaserText = snippet.displayTeaser()
        if (teaserText != null) {
            teaser?.visibility = View.VISIBLE
            teaser?.text = teaserText
        } else {
            teaser?.visibility = View.GONE
        }

        // Hiding these resets a reused row, so metrics or a recorded-on time from an earlier
        // snippet do not stay visible.
        metricsLayout?.visibility = View.GONE
        recordedOn?.visibility = View.GONE

        applyAfterLayout(snippet)
    }

    override fun handle(tourSnippet: TourSnippet) {
        super.handle(tourSnippet)

        // applyTo reports whether it filled the difficulty view; false hides the view.
        val difficultyItem = DifficultyItem.fromSnippet(tourSnippet)
        if (difficultyItem.applyTo(context, difficulty, false)) {
            setVisibilityIfChanged(difficulty, View.VISIBLE)
        } else {
            setVisibilityIfChanged(difficulty, View.GONE)
        }

        // Premium comes before top when a tour carries both labels. A tour with neither label gets
        // no title label here.
        if (tourSnippet.hasLabel(Label.PREMIUM)) {
            applyTitleStyle(
                context,
                context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(titleView.context, R.color.oa_black)
            )
        } else if (tourSnippet.hasLabel(Label.TOP)) {
            val background = ContextCompat.getColor(context, R.color.oa_black)
            // In dark mode the white text color goes through ColorUtils.invert before use;
            // otherwise plain white is used.
            val text = ContextCompat.getColor(context, R.color.oa_white).run {
                if (ViewHelpers.isDarkMode(context)) ColorUtils.invert(this) else this
            }

            applyTitleStyle(
                context,
                context.getString(R.string.label_top).uppercase(Locale.ROOT),
                background,
                text
            )
        }

        bindMetrics(tourSnippet.metrics)
    }

    /**
     * Null metrics hide the whole block. Otherwise each value gets a content description made of
     * its label plus the value. A missing duration or elevation shows the hyphen placeholder, with
     * the unknown string in its description.
     */
    fun bindMetrics(metrics: Metrics?) {
        if (metrics == null) {
            metricsLayout?.visibility = View.GONE
            return
        }

        metricsLayout?.visibility = View.VISIBLE

        val duration = metrics.duration
        if (duration != null) {
            // Moving time is preferred, and minimal time is used when moving is null.
            val durationValue = duration.moving ?: duration.minimal
            this.duration?.text = formattedValueFactory.formatTertiary(durationValue).formatCompact()
            this.duration?.contentDescription =
                "${context.getString(R.string.duration)} ${
                formattedValueFactory.formatTertiary(durationValue).formatVerbose(false)
                }"
        } else {
            this.duration?.setText(R.string.no_value_hyphen)
            this.duration?.contentDescription =
                "${context.getString(R.string.duration)} ${context.getString(R.string.unknown)}"
        }

        val length = metrics.length
        // Length has no null branch; distanceFormatter gets the value as it is.
        this.length?.text = distanceFormatter.formatValue(length)
        // The description reads back the text set on the line above, so the two lines must stay in
        // this order.
        this.length?.contentDescription = "${context.getString(R.string.tacho_total_distance)} ${this.length?.text}"

        val elevation = metrics.elevation
        if (elevation != null) {
            this.ascent?.text = measurementFormatter.formatAltitude(elevation.ascent)
            this.ascent?.contentDescription = "${context.getString(R.string.ascent)} ${this.ascent?.text}"
            this.descent?.text = measurementFormatter.formatAltitude(elevation.descent)
            this.descent?.contentDescription = "${context.getString(R.string.descent)} ${this.descent?.text}"
        } else {
            this.ascent?.setText(R.string.no_value_hyphen)
            this.ascent?.contentDescription =
                "${context.getString(R.string.ascent)} ${context.getString(R.string.unknown)}"
            this.descent?.setText(R.string.no_value_hyphen)
            this.descent?.contentDescription =
                "${context.getString(R.string.descent)} ${context.getString(R.string.unknown)}"
        }
    }

    override fun handle(trackSnippet: TrackSnippet) {
        super.handle(trackSnippet)

        // Track rows always get a gray label with white text, and unlike the top label there is no
        // dark-mode inversion.
        val background = ContextCompat.getColor(context, R.color.oa_gray_57)
        val text = ContextCompat.getColor(context, R.color.oa_white)

        applyTitleStyle(
            context,
            context.getString(R.string.track).uppercase(Locale.ROOT),
            background,
            text
        )

        bindMetrics(trackSnippet.metrics)

        recordedOn?.visibility = View.VISIBLE

        // The track's start time is preferred, with the meta creation time as the fallback. When
        // both are missing, timestamp is null.
        val timestamp = trackSnippet.times?.startTime
            ?: trackSnippet.meta?.timestamp?.createdAt

        // Timezone
        val timezone = trackSnippet.times?.timezone
            ?: trackSnippet.point.toTimeZoneString()

        // With a null timestamp the let block is skipped and the text becomes null, so the view is
        // visible but empty. The timezone comes from the track times or, failing that, from the
        // snippet point.
        recordedOn?.text = timestamp?.let { timestampFormatter.formatText(it).formatWithZone(131093, timezone) }
    }
}

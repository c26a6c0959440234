/*
 * Binds a condition snippet into a list row: after the base class binding it shows either a
 * validity start date, wrapped in a "from" string on a light gray background, or else a plain
 * inspection day. It then shows the region title and finally the teaser text. The separator
 * appears only when both a date and a region are visible. One line is added to the inherited
 * usedLines count when either of them shows, and limitLines caps only the teaser view.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format.FormattedText
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet

/**
 * View holder for condition snippet list items.
 */
class ConditionViewHolder(contentView: ConstraintLayout) :
    SnippetViewHolder(contentView) {
    /**
     * Each view is looked up once per holder and may be null if the layout lacks it, so every use
     * goes through a safe call.
     */
    private val dateView = contentView.findViewById<TextView>(R.id.text_day_of_inspection)
    private val separatorView = contentView.findViewById<TextView>(R.id.text_separator)
    private val regionView = contentView.findViewById<TextView>(R.id.text_region)
    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    override fun handle(snippet: ConditionSnippet) {
        super.handle(snippet)
        var dateVisible = false
        var regionVisible = false

        // If both values are set, validFrom wins and dayOfInspection is not shown.
        if (snippet.validFrom != null) {
            val formattedDate = snippet.validFrom.let {
                timestampFormatter.formatText(snippet.validFrom)
                    .formatWithZone(131092)
            }
            dateView?.visibility = View.VISIBLE
            dateView?.text = FormattedText.Companion.createFromResource(
                context, R.string.date_from_active
            )
                .setFirst(formattedDate).build()
            // The inspection-day branch below sets the background to null, so a holder that
            // earlier showed a validity date does not keep the gray fill when rebound.
            dateView?.setBackgroundColor(context.getColor(R.color.oa_light_gray))
            dateVisible = true
        } else {
            if (snippet.dayOfInspection == null) {
                dateView?.visibility = View.GONE
            } else {
                dateView?.visibility = View.VISIBLE
                dateView?.text = snippet.dayOfInspection?.let {
                    timestampFormatter.formatText(snippet.dayOfInspection)
                        .formatWithZone(131092)
                }
                dateView?.background = null
                dateVisible = true
            }
        }

        snippet.primaryRegion?.title?.let { regionTitle ->
            regionView?.text = regionTitle
            regionView?.visibility = View.VISIBLE
            // The separator only sits between the two parts, so it needs a visible date as well as
            // a region.
            if (dateVisible) {
                separatorView?.visibility = View.VISIBLE
            } else {
                separatorView?.visibility = View.GONE
            }
            regionVisible = true
        } ?: run {
            regionView?.visibility = View.GONE
            separatorView?.visibility = View.GONE
        }

        // Date and region together count as one line: with both, one or neither set, usedLines
        // goes up by 1, 1 or 0.
        if (dateVisible || regionVisible) {
            usedLines++
        }

        bindTeaserText(teaserView, snippet.teaserText)
    }

    override fun limitLines(maxLines: Int) {
        teaserView?.maxLines = maxLines
    }
}

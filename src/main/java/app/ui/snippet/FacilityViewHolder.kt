/*
 * Binds a facility snippet. After the base class binding it shows an open tasks line with a red or
 * green dot, then optional rows for last inspection date, last modification date and location
 * number. Each optional row hides both its label and its value when the data is missing. Each
 * shown row, plus the open tasks line that is always counted, adds one to the inherited usedLines
 * count, so this method adds between 1 and 4. Dates are shown as medium-length strings in the
 * default locale, built from the millisecond value of the formatted timestamp.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import java.text.DateFormat
import java.util.Date

/**
 * View holder for facility snippets list items.
 */
class FacilityViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    /**
     * Label and value views come in pairs, so each optional row below can be shown or hidden as a
     * whole.
     */
    val openTasksNumberView = contentView.findViewById<TextView>(R.id.text_open_tasks_number)
    val lastInspectionView = contentView.findViewById<TextView>(R.id.text_last_inspection)
    val lastInspectionDateView = contentView.findViewById<TextView>(R.id.text_last_inspection_date)
    val lastModifiedView = contentView.findViewById<TextView>(R.id.text_last_modified)
    val lastModifiedDateView = contentView.findViewById<TextView>(R.id.text_last_modified_date)
    val locationView = contentView.findViewById<TextView>(R.id.text_location)
    val locationNumberView = contentView.findViewById<TextView>(R.id.text_location_number)

    override fun handle(snippet: FacilitySnippet) {
        super.handle(snippet)

        // The dot goes in the left drawable slot; the zeros leave top, right and bottom without a
        // drawable.
        openTasksNumberView?.setCompoundDrawablesWithIntrinsicBounds(
            if (snippet.hasOpenTasks())
                R.drawable.ic_circle_red
            else
                R.drawable.ic_circle_green,
            0, 0, 0
        )
        openTasksNumberView?.text = context.resources.getString(
            if (snippet.hasOpenTasks())
                R.string.openTasks
            else
                R.string.no_open_tasks
        )

        usedLines++ // Accounts for the open tasks text view.

        if (snippet.dayOfInspection != null) {
            lastInspectionView?.visibility = View.VISIBLE
            lastInspectionDateView?.visibility = View.VISIBLE

            val dateTime = snippet.dayOfInspection.let { timestampFormatter.formatText(snippet.dayOfInspection) }
            lastInspectionDateView?.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(dateTime.millis))

            usedLines++
        } else {
            lastInspectionView?.visibility = View.GONE
            lastInspectionDateView?.visibility = View.GONE
        }

        // metaInfo is non-null only when meta and its timestamp both exist, so the check below
        // fails for a missing meta, a missing timestamp or a missing lastModifiedAt.
        val metaInfo = snippet.meta?.takeIf { snippet.meta.timestamp != null }

        if (metaInfo?.timestamp?.lastModifiedAt != null) {
            val dateTime = snippet.meta.timestamp.let {
                timestampFormatter.formatText(snippet.meta.timestamp.lastModifiedAt)
            }
            lastModifiedDateView?.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(dateTime.millis))
            lastModifiedDateView?.visibility = View.VISIBLE
            lastModifiedView?.visibility = View.VISIBLE

            usedLines++
        } else {
            lastModifiedDateView?.visibility = View.GONE
            lastModifiedView?.visibility = View.GONE
        }

        // The location row is only shown when a location number exists, and its label is hidden
        // together with it.
        if (snippet.locationNumber != null) {
            locationNumberView?.text = snippet.locationNumber
            locationNumberView?.visibility = View.VISIBLE
            locationView?.visibility = View.VISIBLE

            usedLines++
        } else {
            locationNumberView?.visibility = View.GONE
            locationView?.visibility = View.GONE
        }
    }
}

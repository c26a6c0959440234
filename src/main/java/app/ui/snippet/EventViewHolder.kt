/*
 * Binds an event snippet into a list row. After the base class binding, the shared bindCategory
 * helper sets category, separator and region. The row then shows the first upcoming date and a
 * "+N" count of further dates, toggles a preregistration notice, and fills a source line with the
 * organizer's name.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format.FormattedText
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet

/**
 * View holder for display of [EventSnippet]s.
 */
class EventViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    private val categoryView: TextView? = contentView.findViewById(R.id.text_category)
    private val separatorView: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionView: TextView? = contentView.findViewById(R.id.text_region)
    private val moreDatesCountView: TextView? = contentView.findViewById(R.id.text_more_dates_count)
    private val dateView: TextView? = contentView.findViewById(R.id.text_date)
    private val preregistrationView: TextView? = contentView.findViewById(R.id.text_preregistration_required)
    /**
     * Looked up from the content view's root rather than the content view itself, so it can sit
     * outside this row's own layout.
     */
    private val sourceView: TextView? = contentView.rootView.findViewById(R.id.text_source)

    override fun handle(snippet: EventSnippet) {
        super.handle(snippet)

        bindCategory(categoryView, separatorView, regionView, snippet)

        snippet.nextDates

        bindTeaserText(moreDatesCountView, formatMoreDatesCount(snippet))
        bindTeaserText(dateView, formatFirstDate(snippet))

        preregistrationView?.visibility = if (snippet.registrationInfo != null && snippet.registrationInfo.hasLabel(
                Label.REGISTRATION_REQUIRED
            )) View.VISIBLE else View.GONE

        if (snippet.organizer != null) {
            sourceView?.text = FormattedText.createFromResource(context, R.string.snippet_organizer)
                .setValue(snippet.organizer.getName())
                .build()
        } else {
            // Cleared rather than hidden, so an organizer from an earlier binding does not linger.
            sourceView?.text = ""
        }
    }

    /**
     * Counts only the dates beyond the first one shown: three next dates give "+2", while one
     * date, none or a null list give null.
     */
    private fun formatMoreDatesCount(snippet: EventSnippet): String? {
        if (snippet.nextDates != null && snippet.nextDates.size > 1) {
            return "+${formatInteger(snippet.nextDates.size - 1)}"
        }
        return null
    }

    /**
     * The first entry of nextDates is taken as the displayed date; a null or empty list gives
     * null.
     */
    private fun formatFirstDate(snippet: EventSnippet): String? {
        if (snippet.nextDates != null && snippet.nextDates.size > 0) {
            return snippet.nextDates[0].getText()
        }
        return null
    }
}

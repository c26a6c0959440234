/*
 * Binds an avalanche report snippet: the shared snippet fields first, then the report's creation
 * date and the teaser.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format.TimeFormatter
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import de.geomobile.tourinfo.R

class AvalancheReportViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    val dateView: TextView? = contentView.findViewById(R.id.text_date)
    val teaserView: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(avalancheSnippet: AvalancheReportSnippet) {
        super.handle(avalancheSnippet)

        // If validity data or the creation time is missing, the text is set to null, which clears
        // an earlier date.
        dateView?.text = avalancheSnippet.report.valid?.createdAt?.let { timestampFormatter.formatText(it).formatWithFlags(22) }

        bindTeaserText(teaserView, avalancheSnippet.teaserText)
    }

    /**
     * Only the teaser is limited, and the call does nothing without a teaser view.
     */
    override fun limitLines(lines: Int) {
        if (teaserView != null) {
            teaserView.setMaxLines(lines)
        }
    }
}

/*
 * Binds a gastronomy snippet. After the shared base handling it fills the category, separator and
 * region views and the teaser text. It then passes the closed-label view, the snippet's open state
 * and the today-opened string to showOpenStateLabel.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.geomobile.tourinfo.R

class GastronomyViewHolder constructor(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    val category = contentView.findViewById<TextView?>(R.id.text_category)
    val separator = contentView.findViewById<TextView?>(R.id.text_separator)
    val region = contentView.findViewById<TextView?>(R.id.text_region)
    val teaser: TextView? = contentView.findViewById(R.id.text_teaser)
    val closedLabel: PropertyView? = contentView.findViewById(R.id.text_closed_label)

    override fun handle(gastronomySnippet: GastronomySnippet) {
        super.handle(gastronomySnippet)
        bindCategory(category, separator, region, gastronomySnippet)
        bindTeaserText(teaser, gastronomySnippet.teaserText)

        showOpenStateLabel(closedLabel, gastronomySnippet.openState, R.string.openTime_todayOpened)
    }

    /**
     * Only the teaser's line count is capped; the category and region views are left as they are.
     */
    override fun limitLines(maxLines: Int) {
        teaser?.maxLines = maxLines
    }
}

/*
 * Binds a region snippet into its list row. After the base holder's binding, category and parent
 * region go into three text views and the teaser is set.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import de.geomobile.tourinfo.R

/** The large list row of a region: its category and parent region, and its teaser. */
class RegionViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    /**
     * Looked up once and null where the layout lacks the view.
     */
    private val category: TextView? = contentView.findViewById(R.id.text_category)
    private val separator: TextView? = contentView.findViewById(R.id.text_separator)
    private val region: TextView? = contentView.findViewById(R.id.text_region)
    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(regionSnippet: RegionSnippet) {
        super.handle(regionSnippet)
        bindCategory(category, separator, region, regionSnippet)
        bindTeaserText(teaser, regionSnippet.teaserText)
    }

    /**
     * Only the teaser is capped; this row has no open-state label to adjust.
     */
    override fun limitLines(lines: Int) {
        teaser?.maxLines = lines
    }
}

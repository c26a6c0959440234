/*
 * Binds a point-of-interest snippet into its list row. The base holder's binding runs first, then
 * category with region, the teaser and the open-state label are filled in.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.geomobile.tourinfo.R

/** The large list row of a point of interest: category and region, teaser and opening state. */
class PoiViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    /**
     * Each view is looked up once and stays null where the layout lacks it, so every binder below
     * receives a nullable view.
     */
    private val category: TextView? = contentView.findViewById(R.id.text_category)
    private val separator: TextView? = contentView.findViewById(R.id.text_separator)
    private val region: TextView? = contentView.findViewById(R.id.text_region)
    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)
    private val closedLabel: PropertyView? = contentView.findViewById(R.id.text_closed_label)

    override fun handle(poiSnippet: PoiSnippet) {
        super.handle(poiSnippet)
        bindCategory(category, separator, region, poiSnippet)
        bindTeaserText(teaser, poiSnippet.teaserText)
        showOpenStateLabel(closedLabel, poiSnippet.openState, R.string.openTime_todayOpened)
    }

    /**
     * Caps only the teaser's lines and leaves the category and region lines as they are.
     */
    override fun limitLines(lines: Int) {
        teaser?.maxLines = lines
    }
}

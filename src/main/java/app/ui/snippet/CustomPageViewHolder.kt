/*
 * Binds a custom page snippet: the base class binding runs first, then only the teaser text is
 * set, and limitLines caps that teaser's line count.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.geomobile.tourinfo.R
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * View holder for display of [CustomPageSnippet]s.
 */

class CustomPageViewHolder(contentView: ConstraintLayout) :
    SnippetViewHolder(contentView) {

    private val teaserView = contentView.findViewById<TextView>(R.id.text_teaser)

    override fun handle(snippet: CustomPageSnippet) {
        super.handle(snippet)
        bindTeaserText(teaserView, snippet.teaserText)
    }

    override fun limitLines(maxLines: Int) {
        teaserView?.maxLines = maxLines
    }

    /**
     * Always reports no community rating for custom pages, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }
}

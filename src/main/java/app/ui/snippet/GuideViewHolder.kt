/*
 * Binds a guide snippet by running the shared base handling and then setting the teaser text, to
 * which limitLines applies.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import de.geomobile.tourinfo.R

class GuideViewHolder constructor(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        bindTeaserText(teaser, guideSnippet.teaserText)
    }

    override fun limitLines(maxLines: Int) {
        teaser?.maxLines = maxLines
    }

    /**
     * Returns false for every snippet given to a guide row.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean = false
}

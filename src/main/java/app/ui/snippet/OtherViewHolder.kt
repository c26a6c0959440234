package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import de.geomobile.tourinfo.R

/** The large list row of other contents (offline maps, buddy beacons, ...): title and teaser. */
class OtherViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {
    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(ooiSnippet: OoiSnippet) {
        super.handle(ooiSnippet)
        bindTeaserText(teaser, (ooiSnippet as? OtherSnippet)?.teaserText)
    }

    override fun limitLines(lines: Int) {
        teaser?.maxLines = lines
    }
}

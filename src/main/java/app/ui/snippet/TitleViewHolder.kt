/*
 * Shows only the snippet title. It does not call the base bind and ignores the OAX, Glide requests
 * and formatter arguments; a null snippet sets the title text to null.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.format2.FormatterFactory
import de.geomobile.tourinfo.R

class TitleViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    val title: TextView = contentView.findViewById(R.id.snippet_title)

    override fun bind(
        oax: OAX?,
        glideRequests: GlideRequests?,
        formatter: FormatterFactory?,
        snippet: OoiSnippet?
    ) {
        title.text = snippet?.title
    }
}

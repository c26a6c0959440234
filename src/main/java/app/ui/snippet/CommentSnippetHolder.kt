/*
 * Binds a comment snippet on top of the base holder's binding. It adds a last-modified date and a
 * star rating, and increments the base usedLines counter once for each row it shows. limitLines
 * then limits the teaser to whatever lines the rating leaves free.
 */
package app.ui.snippet

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import de.geomobile.tourinfo.R

class CommentSnippetHolder(contentView: ConstraintLayout) :
    SnippetViewHolder(contentView) {

    val createdAtText: TextView?
    val teaserText: TextView?


    init {
        createdAtText = contentView.findViewById<TextView>(R.id.text_created_at)
        teaserText = contentView.findViewById<TextView>(R.id.text_teaser)
    }

    /**
     * For example, lines = 3 with the rating visible gives the teaser 2 lines. This relies on
     * handle having already set the rating's visibility.
     */
    override fun limitLines(lines: Int) {
        var availableLines = lines

        if (this.ratingView.visibility == View.VISIBLE) {
            availableLines--
        }

        teaserText?.maxLines = availableLines
    }

    override fun handle(commentSnippet: CommentSnippet) {
        super.handle(commentSnippet)

        // The shown date is the meta lastModifiedAt time, formatted as a numeric date that
        // includes the year.
        val commentCreatedAt = commentSnippet.meta?.timestamp?.lastModifiedAt
        if (commentCreatedAt != null) {
            createdAtText?.visibility = View.VISIBLE
            createdAtText?.text = timestampFormatter.formatText(commentCreatedAt).formatWithFlags(
                DateUtils.FORMAT_NUMERIC_DATE or
                        DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_YEAR
            )
            usedLines++
        } else {
            createdAtText?.visibility = View.GONE
        }

        bindTeaserText(teaserText, commentSnippet.teaserText)

        ratingView?.let {
            // An assessment of zero or less hides the rating and does not use up a line.
            if (commentSnippet.assessment > 0.0) {
                ratingView.visibility = View.VISIBLE
                ratingView.rating = commentSnippet.assessment
                usedLines++
            } else {
                ratingView.visibility = View.GONE
            }
        }
    }

}

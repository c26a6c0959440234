/*
 * Binds a team activity row. It sets the title, then a first teaser line with the start time
 * formatted three ways and joined by commas, then a second line giving the number of participants.
 */
package app.ui.snippet

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.format.FormattedText
import app.format2.FormatterFactory
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import de.geomobile.tourinfo.R

class TeamActivityViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    val title: TextView = contentView.findViewById(R.id.snippet_title)
    val teaserFirst: TextView = contentView.findViewById(R.id.text_teaser_first)
    val teaserSecond: TextView = contentView.findViewById(R.id.text_teaser_second)

    fun bindTeamActivity(teamActivitySnippet: TeamActivitySnippet) {
        title.text = teamActivitySnippet.title

        // One formatted-text object for the start time is built once and reused for all three flag
        // values inside the with block.
        with(
            FormatterFactory.create(context)
                .createTextFormatter()
                .formatText(teamActivitySnippet.timeOfStartActivity)
        ) {
            teaserFirst.text =
                "${formatWithFlags(2)}, ${formatWithFlags(131076)}, ${formatWithFlags(
                    1
                )}"

            // Counts of 0 and 1 have their own strings. Any other count uses the N-members string
            // with its {0} slot filled in; for 5 participants the slot becomes "5".
            teaserSecond.text = when (val size = teamActivitySnippet.participants.count()) {
                1 -> context.getString(R.string.teamActivity_members1)
                0 -> context.getString(R.string.teamActivity_members0)
                else -> {
                    FormattedText.createFromResource(context, R.string.teamActivity_membersN)
                        .replace("{0}", "$size")
                        .build()
                }
            }
        }
    }

    override fun handle(teamActivitySnippet: TeamActivitySnippet) {
        bindTeamActivity(teamActivitySnippet)
    }
}

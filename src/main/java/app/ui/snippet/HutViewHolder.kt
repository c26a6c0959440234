/*
 * Binds a hut snippet after the shared base handling: category and region, a bed-count line, an
 * altitude line and an opened-state label. Each optional line is shown only when it has data, and
 * then the inherited usedLines counter goes up by one. Lines without data are set to GONE, so they
 * take no space.
 */
package app.ui.snippet

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.geomobile.tourinfo.R

class HutViewHolder(contentView: ConstraintLayout) : SnippetViewHolder(contentView) {

    val category = contentView.findViewById<TextView?>(R.id.text_category)
    val separator = contentView.findViewById<TextView?>(R.id.text_separator)
    val region = contentView.findViewById<TextView?>(R.id.text_region)
    val bedCount = contentView.findViewById<TextView?>(R.id.text_bed_count)
    val altitude = contentView.findViewById<TextView?>(R.id.text_altitude)
    val closedLabel = contentView.findViewById<PropertyView?>(R.id.text_closed_label)

    override fun handle(hutSnippet: HutSnippet) {
        super.handle(hutSnippet)

        bindCategory(category, separator, region, hutSnippet)

        // A count of 0 or below hides the line, so a hut never shows "0 beds".
        if (hutSnippet.bedCount > 0) {
            bedCount?.visibility = View.VISIBLE
            bedCount?.text = formatText(R.string.snippet_bed_count)
                .setValue(formatInteger(hutSnippet.bedCount))
                .build()
            // Counting here keeps usedLines equal to the number of optional lines shown; the GONE
            // branches leave it unchanged.
            usedLines++
        } else {
            bedCount?.visibility = View.GONE
        }

        // Altitude is shown only when the point reports having one, and then it is formatted by
        // measurementFormatter.
        if (hutSnippet.point.hasAltitude()) {
            altitude?.visibility = View.VISIBLE
            altitude?.text = formatText(R.string.snippet_height)
                .setValue(measurementFormatter.formatAltitude(hutSnippet.point.altitude))
                .build()
            usedLines++
        } else {
            altitude?.visibility = View.GONE
        }

        showOpenedState(closedLabel, hutSnippet.openState)
    }
}

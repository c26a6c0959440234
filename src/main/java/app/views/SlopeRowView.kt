/*
 * Shows one slope-range row. The row has a difficulty label, a bar showing what share of a total
 * the range takes, and a text pairing the range length with the total. The constructor calls
 * initViews, which inflates the layout and looks up the child views, so bind and setDifficulty can
 * rely on them. bind sets the bar's percentage and setDifficulty sets its color, so the two can be
 * called in either order.
 */
package app.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.format.OutputFormat
import app.format.FormattedText
import app.format2.DistanceFormatter
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.showcase.framework.views.PercentageView
import de.geomobile.tourinfo.R

class SlopeRowView : LinearLayout {

    private lateinit var mLabelView: TextView

    private lateinit var mPercentageView: PercentageView

    private lateinit var mInfoView: TextView

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    fun initViews(context: Context) {
        inflate(context, R.layout.view_slope_row, this)
        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    fun bind(range: Int, total: Int, lengthFormatter: DistanceFormatter) {
        mPercentageView.visibility = View.VISIBLE
        // The share is truncated to a whole percent: a range of 250 out of a total of 1000 gives
        // 25.
        mPercentageView.setPercentage((range.toDouble() / total * 100).toInt())

        // This is the range length without a unit. The total is formatted as a
        // whole value.
        val rangeText = lengthFormatter.formatDistance(range.toDouble(), OutputFormat.VALUE_ONLY)
        // The range is formatted as a bare value through formatDistance and the total through
        // formatValue; the string resource combines the two.
        val lengthText = lengthFormatter.formatValue(total)
        mInfoView.text = FormattedText.createFromResource(
            context,
            R.string.rate_first_second,
        )
            .setFirst(rangeText)
            .setSecondValue(lengthText)
            .build()
    }

    fun setDifficulty(difficulty: DifficultyLabel) {
        // Each known label sets the bar color and the label text. Any other value leaves the color
        // unchanged and clears the label.
        val difficultyString = when (difficulty) {
            DifficultyLabel.EASY -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)

                resources.getString(R.string.difficulty_easy)
            }
            DifficultyLabel.MODERATE -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)

                resources.getString(R.string.difficulty_medium)
            }
            DifficultyLabel.DIFFICULT -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)

                resources.getString(R.string.difficulty_difficult)
            }
            DifficultyLabel.UNKNOWN -> {
                mPercentageView.setColorOne(R.color.oa_gray_6f)

                resources.getString(R.string.artificalSnow)
            }
            else -> ""
        }

        mLabelView.text = difficultyString
    }
}

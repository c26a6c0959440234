package app.widget

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import de.geomobile.tourinfo.R

/** One row of the avalanche danger scale: the level's number on its colour, its texts and a footer line below. */
class AvalancheLevelRow(context: Context?) : LinearLayout(context) {

    private val levelView = TextView(context)
    private val textsView = LinearLayout(context).apply { orientation = VERTICAL }
    private val footerView = TextView(context)

    init {
        orientation = VERTICAL
        addView(levelView)
        addView(textsView)
        addView(footerView)
        // The words keep the app's margin from the window's edge; the level's colour runs across.
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        listOf(levelView, textsView, footerView).forEach { it.setPadding(margin, 0, margin, 0) }
    }

    /** Levels 1 to 5 of the European scale; any other level is shown grey. Level 5's black takes a white number, the others a black one. */
    fun setLevel(level: Int) {
        levelView.text = level.toString()
        levelView.setBackgroundColor(LEVEL_COLORS.getOrElse(level - 1) { Color.LTGRAY })
        levelView.setTextColor(if (level == 5) Color.WHITE else Color.BLACK)
    }

    fun setTexts(@StringRes vararg texts: Int) {
        textsView.removeAllViews()
        texts.forEach { res -> textsView.addView(TextView(context).apply { setText(res) }) }
    }

    fun setShowFooter(show: Boolean) {
        footerView.visibility = if (show) VISIBLE else GONE
    }

    fun setMessage(@StringRes message: Int, show: Boolean) {
        footerView.setText(message)
        setShowFooter(show)
    }

    private companion object {
        val LEVEL_COLORS = intArrayOf(0xFFCCFF66.toInt(), 0xFFFFFF00.toInt(), 0xFFFF9900.toInt(), 0xFFFF0000.toInt(), 0xFF000000.toInt())
    }
}

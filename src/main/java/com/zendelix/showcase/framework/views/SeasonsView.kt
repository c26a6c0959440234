package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ooi.Season
import de.geomobile.tourinfo.R
import java.text.DateFormatSymbols

/**
 * The twelve months of a season as a row of initials: recommended months (YES) stand out, partly
 * and once recommended ones are dimmed, the others grey. Interactive, a tap toggles a month
 * between YES and NO and reports the new season.
 */
class SeasonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Mode { TWO_STATE_TOGGLE }

    private var season: Season = Season.builder().build()
    private var interactive = false
    private var listener: ((Season) -> Unit)? = null
    private val months: List<TextView>

    init {
        orientation = HORIZONTAL
        val names = DateFormatSymbols().shortMonths
        months = (0 until 12).map { index ->
            TextView(context).apply {
                text = names[index].take(1).uppercase()
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 12)
                setOnClickListener { if (interactive) toggle(index) }
                this@SeasonsView.addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        render()
    }

    fun setSeason(season: Season) {
        this.season = season
        render()
    }

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    fun setListener(listener: ((Season) -> Unit)?) {
        this.listener = listener
    }

    /** Shows the season (an empty one when null) and lets the user toggle its months; returns what is shown. */
    fun toggleSeason(mode: Mode, season: Season?): Season {
        setSeason(season ?: Season.builder().build())
        setInteractive(mode == Mode.TWO_STATE_TOGGLE)
        return this.season
    }

    private fun toggle(index: Int) {
        val next = if (stateOf(season, index) == Season.State.YES) Season.State.NO else Season.State.YES
        season = with(season.newBuilder(), index, next).build()
        render()
        listener?.invoke(season)
    }

    private fun render() {
        months.forEachIndexed { index, view ->
            val state = stateOf(season, index)
            view.setTextColor(ContextCompat.getColor(context, if (state == Season.State.YES) R.color.oa_black else R.color.oa_gray))
            view.setTypeface(null, if (state == Season.State.YES) Typeface.BOLD else Typeface.NORMAL)
            view.alpha = if (state == Season.State.PARTLY || state == Season.State.ONCE) 0.7f else 1f
        }
    }

    private companion object {
        fun stateOf(s: Season, month: Int): Season.State? = when (month) {
            0 -> s.january; 1 -> s.february; 2 -> s.march; 3 -> s.april; 4 -> s.may; 5 -> s.june
            6 -> s.july; 7 -> s.august; 8 -> s.september; 9 -> s.october; 10 -> s.november; else -> s.december
        }

        fun with(b: Season.Builder, month: Int, st: Season.State): Season.Builder = when (month) {
            0 -> b.january(st); 1 -> b.february(st); 2 -> b.march(st); 3 -> b.april(st); 4 -> b.may(st); 5 -> b.june(st)
            6 -> b.july(st); 7 -> b.august(st); 8 -> b.september(st); 9 -> b.october(st); 10 -> b.november(st); else -> b.december(st)
        }
    }
}

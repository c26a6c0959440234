package app.color

import app.log.ColorUtils

/** The colour of this colour string, or the fallback when it has none. */
fun String?.parseColor(fallback: Int): Int = ColorUtils.parseColor(this, fallback)

/** The colour of this colour string, transparent when it has none. */
val String?.parseColor: Int get() = ColorUtils.parseColor(this, 0)

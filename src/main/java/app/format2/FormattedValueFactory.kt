package app.format2

import android.content.Context
import app.format.DurationFormatter
import java.util.Locale

/**
 * Every method passes this factory's context and locale on to the matching DurationFormatter
 * factory method.
 */
class FormattedValueFactory internal constructor(
    private val context: Context,
    private val locale: Locale
) {
    fun formatPrimary(primary: Double): DurationFormatter =
        DurationFormatter.ofPrimary(context, locale, primary)

    fun formatSecondary(secondary: Double): DurationFormatter =
        DurationFormatter.ofSecondary(context, locale, secondary)

    fun formatTertiary(tertairy: Double): DurationFormatter =
        DurationFormatter.ofTertiary(context, locale, tertairy)

    fun formatLong(value: Long): DurationFormatter =
        DurationFormatter.ofLong(context, locale, value)
}

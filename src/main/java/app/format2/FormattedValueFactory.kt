/*
 * Creates a new DurationFormatter on each call, pairing the stored context and locale with the
 * given number through a different DurationFormatter factory for each input kind. The internal
 * constructor keeps construction inside the module.
 */
package app.format2

import android.content.Context
import app.format.DurationFormatter
import java.util.Locale

class FormattedValueFactory internal constructor(
    private val context: Context,
    private val locale: Locale
) {
    fun formatPrimary(primary: Double): DurationFormatter =
        DurationFormatter.create(context, locale, primary)

    fun formatSecondary(secondary: Double): DurationFormatter =
        DurationFormatter.createFromValueAlt(context, locale, secondary)

    fun formatTertiary(tertiary: Double): DurationFormatter =
        DurationFormatter.createFromScaledValue(context, locale, tertiary)

    fun formatLong(value: Long): DurationFormatter =
        DurationFormatter.createFromMillis(context, locale, value)
}

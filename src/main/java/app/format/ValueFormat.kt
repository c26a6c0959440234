/*
 * Formats doubles for display under a given locale. PatternFormat hands a printf-style pattern to
 * String.format, DegreesMinutesSecondsFormat splits a value into whole and sixtieth parts, and
 * FixedDigitsFormat builds a DecimalFormat pattern from digit counts. The companion factories pick
 * a pattern or subclass for common cases.
 */
package app.format

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt

abstract class ValueFormat {
    /**
     * @param value value.
     *
     * @return A formatted string.
     */
    abstract fun format(locale: Locale, value: Double): String

    open class PatternFormat(val valueFormat: String) : ValueFormat() {
        override fun format(locale: Locale, value: Double): String {
            // The locale decides the decimal and grouping separators.
            return String.format(locale, valueFormat, value)
        }
    }

    class DegreesMinutesSecondsFormat : PatternFormat("%01d:%02d") {
        override fun format(locale: Locale, value: Double): String {
            val degrees = value.toInt()
            // The fractional part is multiplied by 60 and rounded: 2.5 gives degrees 2 and minutes
            // 30, printed as "2:30".
            val minutes = ((value - degrees) * 60.0f).roundToInt()
            return String.format(locale, valueFormat, degrees, minutes)
        }
    }

    class FixedDigitsFormat(
        private val integerDigits: Int,
        private val minDecimals: Int,
        private val maxDecimals: Int) : ValueFormat() {
        /**
         * FixedDigitsFormat(2, 1, 1) builds "#00.0", so 5.3 prints as "05.3" and 123.4 as "123.4".
         */
        override fun format(locale: Locale, value: Double): String {
            // Builds a DecimalFormat pattern such as "#00.0##"
            var pattern = "#"

            pattern = pattern.appendRepeat("0", integerDigits)
            pattern = pattern.append(".")
            pattern = pattern.appendRepeat("0", minDecimals)
            // Adds the optional digits beyond the minimum; a count of zero or less adds none.
            pattern = pattern.appendRepeat("#", maxDecimals - minDecimals)

            // Symbols come from locale, so the decimal separator follows it, for example a comma
            // under a German locale.
            return DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value)
        }

        private fun String.append(char: String): String {
            return this + char
        }

        private fun String.appendRepeat(char: String, count: Int): String {
            var result = this
            // Runs count times; for a count of zero or less the range is empty.
            for (@Suppress("UNUSED_VARIABLE") unused in (count downTo 1)) {
                result = result.append(char)
            }
            return result
        }
    }

    companion object Companion {
        /**
         * Grouped with one decimal: 1234.56 gives "1,234.6" under an English locale.
         */
        @JvmStatic
        fun ofOneDecimal(): ValueFormat = ofPattern("%,.1f")

        @JvmStatic
        fun ofGroupedInteger(): ValueFormat = ofPattern("%,.0f")

        @JvmStatic
        fun ofPaddedOneDecimal(): ValueFormat = FixedDigitsFormat(2, 1, 1)

        /**
         * Zero-padded to width 2 with no decimals: 5.0 gives "05".
         */
        @JvmStatic
        fun ofPaddedInteger(): ValueFormat = ofPattern("%02.0f")

        @JvmStatic
        fun ofFixedDigits(integerDigits: Int, minDecimals: Int): ValueFormat =
            FixedDigitsFormat(1, integerDigits, minDecimals)

        @JvmStatic
        fun ofTwoDecimals(): ValueFormat = ofPattern("%,.2f")

        @JvmStatic
        fun ofMinutesSeconds(): ValueFormat = DegreesMinutesSecondsFormat()

        private fun ofPattern(pattern: String): ValueFormat = PatternFormat(pattern)
    }
}

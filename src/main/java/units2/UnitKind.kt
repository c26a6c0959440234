/*
 * Maps each unit of measurement to a string template resource and a default number format, and
 * renders a value in several output formats. renderWithStyle passes an empty rule list to
 * renderWithRules. renderWithRules adds the unit's default format and calls renderValue.
 * renderValue lets a matching rule's format replace the one passed in, formats the number for the
 * locale, and places the result into the unit's template through fill.
 */
package units2

import android.content.Context
import app.format.FormattedText
import app.format.OutputFormat
import app.format.ValueFormat
import de.geomobile.tourinfo.R
import java.util.Locale
import kotlin.math.abs

/**
 * A unit of measurement: its text template, e.g. "{value} km", and the value format it uses unless
 * a caller or a [Rule] picks another.
 */
enum class UnitKind(private val templateRes: Int, private val defaultFormat: ValueFormat) {
    /**
     * Each constant pairs a template with its default format. For example, meters use grouped
     * whole numbers and kilometers use one decimal.
     */
    METER(R.string.unit_meter, ValueFormat.ofGroupedInteger()),
    KILOMETER(R.string.unit_kilometer, ValueFormat.ofOneDecimal()),
    FOOT(R.string.unit_foot, ValueFormat.ofGroupedInteger()),
    MILE(R.string.unit_mile, ValueFormat.ofOneDecimal()),
    MILLIMETER(R.string.unit_millimeter, ValueFormat.ofGroupedInteger()),
    CENTIMETER(R.string.unit_centimeter, ValueFormat.ofGroupedInteger()),
    INCH(R.string.unit_inch, ValueFormat.ofOneDecimal()),
    SQUARE_KILOMETER(R.string.unit_square_kilometer, ValueFormat.ofOneDecimal()),
    SQUARE_MILE(R.string.unit_square_mile, ValueFormat.ofOneDecimal()),
    KILOMETERS_PER_HOUR(R.string.unit_kilometers_per_hour, ValueFormat.ofOneDecimal()),
    MILES_PER_HOUR(R.string.unit_miles_per_hour, ValueFormat.ofOneDecimal()),
    /**
     * Pace units read the number as minutes with a fraction, so 12.5 is rendered as "12:30".
     */
    MINUTES_PER_KILOMETER(R.string.unit_minutes_per_kilometer, ValueFormat.ofMinutesSeconds()),
    MINUTES_PER_MILE(R.string.unit_minutes_per_mile, ValueFormat.ofMinutesSeconds()),
    KILOMETERS_PER_MINUTE(R.string.unit_kilometers_per_minute, ValueFormat.ofTwoDecimals()),
    MILES_PER_MINUTE(R.string.unit_miles_per_minute, ValueFormat.ofTwoDecimals()),
    BEAUFORT(R.string.unit_beaufort, ValueFormat.ofGroupedInteger()),
    DEGREE_CELSIUS(R.string.unit_degree_celsius, ValueFormat.ofGroupedInteger()),
    DEGREE_FAHRENHEIT(R.string.unit_degree_fahrenheit, ValueFormat.ofGroupedInteger()),
    DEGREES(R.string.unit_degrees, ValueFormat.ofGroupedInteger()),
    PERCENT(R.string.unit_percent, ValueFormat.ofGroupedInteger()),
    ;

    /** Values whose magnitude is below [below] use [valueFormat]; the first matching rule wins. */
    class Rule(val below: Double, val valueFormat: ValueFormat)

    /**
     * Rules are tested in list order against the absolute value, so -0.5 and 0.5 pick the same
     * rule. With no match, or an empty list, valueFormat is used. UNIT_ONLY fills the template
     * with an empty value and trims the spaces left around it, so a distance shows "m".
     * NO_VALUE_HYPHEN_WITH_UNIT shows "- m". Every other format gets the formatted number.
     */
    fun renderValue(context: Context, locale: Locale, format: OutputFormat, valueFormat: ValueFormat, value: Double, rules: List<Rule>): String {
        /**
         * Example: a distance already converted to 1.5 km with Rule(10.0, two decimals) matches
         * because 1.5 < 10, giving "1.50". A value of 12 matches no rule and keeps the passed-in
         * format.
         */
        val text = (rules.firstOrNull { abs(value) < it.below }?.valueFormat ?: valueFormat).format(locale, value)
        return when (format) {
            OutputFormat.VALUE_ONLY -> text
            OutputFormat.UNIT_ONLY -> fill(context, "").trim()
            OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT -> fill(context, "-")
            else -> fill(context, text)
        }
    }

    fun renderWithRules(context: Context, locale: Locale, format: OutputFormat, value: Double, rules: List<Rule>): String =
        renderValue(context, locale, format, defaultFormat, value, rules)

    fun renderWithStyle(context: Context, locale: Locale, style: OutputFormat, value: Double): String =
        renderWithRules(context, locale, style, value, emptyList())

    /**
     * Builds new text from this unit's template resource on every call, with the given string as
     * its value.
     */
    private fun fill(context: Context, value: String) = FormattedText.createFromResource(context, templateRes).setValue(value).build()
}

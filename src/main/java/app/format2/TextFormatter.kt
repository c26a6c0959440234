package app.format2

import android.content.Context
import androidx.core.text.HtmlCompat
import app.format.TimeFormatter
import java.text.DateFormatSymbols

/**
 * getMonthName uses DateFormatSymbols for the default locale, not a passed one. Month is
 * zero-based (0 is January), and an index outside the array throws.
 */
class TextFormatter(private val context: Context) {

	/**
	 * Formats a string.
	 * @param text the string
	 * @return a formatter from the string
	 */
	fun formatText(text: String): TimeFormatter = formatTextWith(text)

	/**
	 * Formats a string with the specified unit.
	 * @param text the string
	 * @param unit the unit, or null
	 * @return a formatter from the string and unit
	 */
	fun formatTextWith(text: String, unit: String? = null): TimeFormatter = TimeFormatter.parse(context, text, unit)

	/**
	 * Formats a time value.
	 * @param seconds the time value
	 * @return a formatter from the time value
	 */
	fun formatTime(seconds: Long): TimeFormatter = TimeFormatter.create(context, seconds)

	/**
	 * Formats a time unit.
	 * @param type the time unit type
	 * @return the formatted unit
	 */
	fun formatUnit(type: Int): String = TimeFormatter.getAbbreviatedMonth(type)

	/**
	 * Returns the local name for the specified month parameter
	 * @param month the month
	 * @return the name of the specified month
	 */
	fun getMonthName(month: Int): String = DateFormatSymbols().months[month]

	companion object {
		/** The styled text of an HTML string; null reads as empty. */
		@JvmStatic
		fun format(html: String?): CharSequence = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
	}

}

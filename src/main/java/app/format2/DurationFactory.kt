package app.format2

import android.content.Context
import app.format.DurationFormatter
import java.util.Locale

/**
 * A factory to create {@link DurationFormatter} instances.<p>
 */
class DurationFactory(private val context: Context, private val locale: Locale) {

	/**
	 * Creates a duration formatter initialised from a duration.
	 * @param duration the duration
	 * @return the formatter
	 */
	fun create(duration: Long): DurationFormatter = DurationFormatter.createFromMillis(context, locale, duration)
}

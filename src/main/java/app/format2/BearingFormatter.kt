/*
 * Stores a bearing in whole degrees and renders it as a normalized number, a degree sign and a
 * localized compass direction.
 */
package app.format2

import android.content.Context
import app.format.CompassDirection
import app.format.OutputFormat
import java.util.Locale

class BearingFormatter(private val context: Context, private val locale: Locale) {

	private var degrees = 0

	fun format(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
		// The number is normalized, while formatCardinal reads the raw stored degrees.
		return String.format(locale,"%s° %s",CompassDirection.normalizeDegrees(degrees).toString(),formatCardinal(outputFormat))
	}

	fun formatCardinal(outputFormat: OutputFormat): String = CompassDirection.fromBearing(degrees).format(context,outputFormat)

	fun setDegrees(degrees: Int): BearingFormatter {
		this.degrees = degrees
		return this
	}


}

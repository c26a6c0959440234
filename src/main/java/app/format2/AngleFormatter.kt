/*
 * Holds an angle in degrees and supplies it to QuantityFormatter as a DEGREES quantity, always
 * under METRIC.
 */
package app.format2

import android.content.Context
import java.util.Locale
import units2.UnitKind
import units2.UnitSystem
import units2.UnitValue

class AngleFormatter(context: Context, locale: Locale) : QuantityFormatter(context, locale, UnitSystem.METRIC) {

	private var degrees: Double = 0.0

	override fun createQuantity() = UnitValue(degrees,UnitKind.DEGREES)

	fun setDegrees(degrees: Double): AngleFormatter {
		this.degrees = degrees
		reset()
		return this
	}

	/**
	 * Goes through the Double setter, so reset() still runs.
	 */
	fun setDegrees(degrees: Int): AngleFormatter = setDegrees(degrees.toDouble())

}

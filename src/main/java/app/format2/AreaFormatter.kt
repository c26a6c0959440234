/*
 * Holds an area and supplies it to QuantityFormatter as a quantity whose unit the unit system
 * chooses.
 */
package app.format2

import android.content.Context
import app.units.ConverterFactory
import java.util.Locale
import units2.AreaUnit
import units2.UnitSystem

class AreaFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) : QuantityFormatter(context, locale, unitSystem) {

	private var area: Double = 0.0

	/**
	 * Only METRIC selects SQUARE_KILOMETER; every other system, DEFAULT included, selects
	 * SQUARE_MILE.
	 */
	override fun createQuantity() = if (unitSystem==UnitSystem.METRIC) AreaUnit.SQUARE_KILOMETER.convert(area) else AreaUnit.SQUARE_MILE.convert(area)

	fun setArea(area: Double): AreaFormatter {
		this.area = area
		reset()
		return this
	}

	/**
	 * Passes the input through scaleDownMillion before storing it.
	 */
	fun setAreaConverted(area: Double): AreaFormatter = setArea(ConverterFactory.scaleConverter().scaleDownMillion(area))

}

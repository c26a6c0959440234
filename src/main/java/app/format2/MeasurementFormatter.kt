/*
 * Turns altitude, rainfall and snow depths into text, numbers or unit labels by driving one
 * DistanceFormatter, built once with the given unit system. Each method runs a chain that sets the
 * value, the distance category and sometimes the output format. Altitude enters through withValue,
 * rainfall through withConvertedValue and snow through withPrimaryValue, so the three kinds take
 * different value paths.
 */
package app.format2

import android.content.Context
import app.format.OutputFormat
import app.format.ValueFormat
import java.util.Locale
import units2.DistanceCategory
import units2.UnitSystem
import units2.UnitValue

class MeasurementFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) {

	/**
	 * Every method reuses this one instance, so each chain sets its value and category before
	 * reading a result.
	 */
	private val converter = DistanceFormatter(context, locale, unitSystem)

	fun altitude(m: Double): UnitValue = converter.withValue(m)
		.withMeasureType(DistanceCategory.ALTITUDE)
		.createQuantity()

	@JvmOverloads
	fun formatAltitude(m: Double, format:OutputFormat = OutputFormat.STANDARD): String = converter.withValue(m)
		.withMeasureType(DistanceCategory.ALTITUDE)
		.withFormat(format)
		.formatDefault()

	fun formatAltitude(m: Int): String = formatAltitude(m.toDouble())

	fun formatRainfall(m: Double): String = converter.withConvertedValue(m)
		.withMeasureType(DistanceCategory.DEPTH_OF_RAINFALL)
		.formatValue(ValueFormat.ofGroupedInteger())

	fun rainfallUnit(): String = converter.withConvertedValue(0.0)
		.withMeasureType(DistanceCategory.DEPTH_OF_RAINFALL)
		.withFormat(OutputFormat.UNIT_ONLY)
		.formatDefault()

	fun rainfallValue(m: Double): Double = converter.withConvertedValue(m)
		.withMeasureType(DistanceCategory.DEPTH_OF_RAINFALL)
		.value

	fun formatSnow(m: Double): String = converter.withPrimaryValue(m)
		.withMeasureType(DistanceCategory.DEPTH_OF_SNOW)
		.formatValue(ValueFormat.ofGroupedInteger())

	fun formatSnow(m: Int): String = formatSnow(m.toDouble())

	fun snowUnit(): String = converter.withPrimaryValue(0.0)
		.withMeasureType(DistanceCategory.DEPTH_OF_SNOW)
		.withFormat(OutputFormat.UNIT_ONLY)
		.formatDefault()

	fun snowValue(m: Double): Double = converter.withPrimaryValue(m)
		.withMeasureType(DistanceCategory.DEPTH_OF_SNOW)
		.value
}

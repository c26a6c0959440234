package units2

import app.units.ConverterFactory

/**
 * Units a distance is shown in; [toBaseUnit] converts from meters. Meters and feet scale down to
 * kilometers and miles.
 */
internal enum class DistanceUnit(private val unitLocale: UnitKind) {
    METER(UnitKind.METER),
    KILOMETER(UnitKind.KILOMETER),
    FOOT(UnitKind.FOOT),
    MILE(UnitKind.MILE),
    MILLIMETER(UnitKind.MILLIMETER),
    CENTIMETER(UnitKind.CENTIMETER),
    INCH(UnitKind.INCH),
    ;

    fun toBaseUnit(value: Double): Double = with(ConverterFactory.lengthConverter()) {
        when (this@DistanceUnit) {
            METER -> value
            KILOMETER -> metersToKm(value)
            FOOT -> metersToFeet(value)
            MILE -> metersToKm(value) / milesToKm(1.0)
            MILLIMETER -> metersToMillimeters(value)
            CENTIMETER -> metersToCm(value)
            INCH -> metersToInches(value)
        }
    }

    /**
     * [value] is in this unit. It moves to the larger unit always, or when it reaches [threshold]
     * (also in this unit; NaN means one larger unit), as [policy] says.
     */
    fun createValue(policy: ScaleDownPolicy, value: Double, threshold: Double): UnitValue {
        val (larger, factor) = when (this) {
            METER -> KILOMETER to ConverterFactory.lengthConverter().kmToMeters(1.0)
            FOOT -> MILE to ConverterFactory.lengthConverter().milesToFeet(1.0)
            else -> return UnitValue(value, unitLocale)
        }
        val limit = if (threshold.isNaN()) factor else threshold
        val scale = policy == ScaleDownPolicy.ALWAYS_SCALE_DOWN ||
            policy == ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY && value >= limit
        return if (scale) UnitValue(value / factor, larger.unitLocale).setScaled(true) else UnitValue(value, unitLocale)
    }
}

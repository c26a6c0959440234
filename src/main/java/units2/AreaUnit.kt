/*
 * Maps each area unit to a UnitKind and wraps a converted value in a UnitValue tagged with that
 * kind.
 */
package units2

import app.units.ConverterFactory

internal enum class AreaUnit(
    private val unitLocale: UnitKind,
) {
    SQUARE_KILOMETER(UnitKind.SQUARE_KILOMETER),
    SQUARE_MILE(UnitKind.SQUARE_MILE),
    ;

    fun convert(value: Double): UnitValue {
        return UnitValue(
            value = toBaseUnit(value),
            unitLocale = unitLocale,
        )
    }

    fun toBaseUnit(value: Double): Double {
        return when (this) {
            SQUARE_KILOMETER -> value
            // Fetches the scale converter from ConverterFactory on every call; square kilometres
            // pass through unchanged.
            SQUARE_MILE -> ConverterFactory.scaleConverter().scaleByFactorSquared(value)
        }
    }
}

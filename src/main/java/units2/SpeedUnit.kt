/*
 * Ties each speed unit to a UnitKind. convert runs the value through toBaseUnit and wraps the
 * result, with that kind, in a UnitValue.
 */
package units2

import app.units.ConverterFactory

internal enum class SpeedUnit(
    private val unitLocale: UnitKind,
) {
    KILOMETERS_PER_HOUR(UnitKind.KILOMETERS_PER_HOUR),
    MILES_PER_HOUR(UnitKind.MILES_PER_HOUR),
    MINUTES_PER_KILOMETER(UnitKind.MINUTES_PER_KILOMETER),
    MINUTES_PER_MILE(UnitKind.MINUTES_PER_MILE),
    KILOMETERS_PER_MINUTE(UnitKind.KILOMETERS_PER_MINUTE),
    MILES_PER_MINUTE(UnitKind.MILES_PER_MINUTE),
    BEAUFORT(UnitKind.BEAUFORT),
    ;

    fun convert(value: Double): UnitValue {
        return UnitValue(
            value = toBaseUnit(value),
            unitLocale = unitLocale,
        )
    }

    /**
     * KILOMETERS_PER_HOUR returns the value unchanged. Every other unit fetches the speed
     * converter from ConverterFactory on each call and delegates to its matching method.
     */
    fun toBaseUnit(value: Double): Double {
        return when (this) {
            KILOMETERS_PER_HOUR -> value
            MILES_PER_HOUR -> ConverterFactory.speedConverter().kmhToMph(value)
            MINUTES_PER_KILOMETER -> ConverterFactory.speedConverter().speedToPace(value)
            KILOMETERS_PER_MINUTE -> ConverterFactory.speedConverter().minutesToHours(value)
            MINUTES_PER_MILE -> ConverterFactory.speedConverter().speedToPaceMph(value)
            MILES_PER_MINUTE -> ConverterFactory.speedConverter().kmhToMphPerMinute(value)
            // The Beaufort result is widened to Double so that all branches share one return type.
            BEAUFORT -> ConverterFactory.speedConverter().kmhToBeaufort(value).toDouble()
        }
    }
}

/*
 * Pairs Celsius and Fahrenheit with their UnitKind and wraps a converted reading in a UnitValue.
 */
package units2

import app.units.ConverterFactory

internal enum class TemperatureUnit(
    private val unitLocale: UnitKind,
) {
    DEGREE_CELSIUS(UnitKind.DEGREE_CELSIUS),
    DEGREE_FAHRENHEIT(UnitKind.DEGREE_FAHRENHEIT),
    ;

    fun convert(value: Double): UnitValue {
        return UnitValue(
            value = toBaseUnit(value),
            unitLocale = unitLocale,
        )
    }

    internal fun toBaseUnit(value: Double): Double {
        return when (this) {
            // Celsius passes through unchanged; Fahrenheit goes through the temperature
            // converter's celsiusToFahrenheit.
            DEGREE_CELSIUS -> value
            DEGREE_FAHRENHEIT -> ConverterFactory.temperatureConverter().celsiusToFahrenheit(value)
        }
    }
}

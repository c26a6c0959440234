/*
 * Converts Celsius to Fahrenheit as C × 1.8 + 32, so 100 °C gives 212 °F.
 */
package app.units

class TemperatureConverter {

    fun celsiusToFahrenheit(celsius: Double): Double {
        return celsius * 1.8 + 32
    }
}

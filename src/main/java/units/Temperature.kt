/*
 * Extensions that turn Int or Double Celsius numbers into TemperatureValue.
 */
package units

fun Double.celsius(): TemperatureValue {
    return TemperatureValue.fromCelsius(this)
}

fun Int.celsius(): TemperatureValue {
    return this.toDouble().celsius()
}

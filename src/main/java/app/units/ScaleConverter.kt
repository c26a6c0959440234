/*
 * Divides a value by the square of lengthConverter().milesToKm(1.0), or divides it by one million.
 */
package app.units

import kotlin.math.pow

class ScaleConverter {

    fun scaleByFactorSquared(value: Double): Double {
        val factor = ConverterFactory.lengthConverter().milesToKm(1.0)
        return value / factor.pow(2)
    }

    fun scaleDownMillion(value: Double): Double {
        return value / 1_000_000.0
    }
}

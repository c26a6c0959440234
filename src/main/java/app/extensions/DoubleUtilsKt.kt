@file:JvmName("DoubleUtilsKt")
package app.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToLong

/**
 * @return the [Double] rounded to a [Long], or -1 if it is infinite or NaN
 */
fun Double.toLongOrMinusOne(): Long {
    // Callers see -1 both for non-finite input and for values that round to -1.
    return if (isInfinite() || isNaN()) -1L
    else roundToLong()
}

/**
 * Rounds [Double] to the specified amount of decimal places. Value is still represented as a [Double].
 */
fun Double.roundTo(d: Int): Double {
    // Don't attempt to round infinite or NaN values
    if (isInfinite() || isNaN()) return this

    // BigDecimal(Double) keeps the exact binary value, so 2.675 with d = 2 gives 2.67, not 2.68.
    var bd = BigDecimal(this)
    bd = bd.setScale(d, RoundingMode.HALF_UP)
    return bd.toDouble()
}

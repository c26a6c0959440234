/*
 * Extensions that turn Int or Double meters-per-second numbers into SpeedValue.
 */
package units

fun Double.metersPerSecond(): SpeedValue {
    return SpeedValue.fromMetersPerSecond(this)
}

fun Int.metersPerSecond(): SpeedValue {
    return this.toDouble().metersPerSecond()
}

package units

fun Double.celsius(): Temperature2 {
    return Temperature2.fromCelsius(this)
}

/**
 * Widens to Double, so 34.celsius() equals 34.0.celsius().
 */
fun Int.celsius(): Temperature2 {
    return this.toDouble().celsius()
}

package units2

/**
 * A UnitValue represents a converted value in a specified [unitLocale].
 *
 * @property value The converted value.
 * @property unitLocale The unit of measurement.
 */
class UnitValue internal constructor(
    val value: Double,
    val unitLocale: UnitKind,
) {
    /**
     * Starts false and changes only through setScaled, which returns this for chaining.
     */
    var scaled = false
        private set

    internal fun setScaled(scaled: Boolean) = apply {
        this.scaled = scaled
    }
}

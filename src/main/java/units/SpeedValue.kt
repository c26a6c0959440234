package units

/** A speed, kept in meters per second; equal when the numbers are equal. */
class SpeedValue private constructor(val metersPerSecond: Double) {

    override fun equals(other: Any?): Boolean = other is SpeedValue && metersPerSecond == other.metersPerSecond

    override fun hashCode(): Int = metersPerSecond.hashCode()

    companion object {
        @JvmStatic
        fun fromMetersPerSecond(value: Double): SpeedValue = SpeedValue(value)
    }
}

package units

/** A volume, kept in liters; equal when the numbers are equal. */
class VolumeValue private constructor(val liters: Double) {

    override fun equals(other: Any?): Boolean = other is VolumeValue && liters == other.liters

    override fun hashCode(): Int = liters.hashCode()

    companion object {
        @JvmStatic
        fun fromLiters(value: Double): VolumeValue = VolumeValue(value)
    }
}

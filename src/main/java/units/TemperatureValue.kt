/*
 * Holds a temperature as degrees plus a scale. Because the constructor is private, the shown code
 * builds values only in Celsius, through fromCelsius or the celsius() extensions. Comparison
 * converts to Celsius when the scales differ. Equality and hashing compare the raw degrees and
 * scale, so the same reading in two scales is not equal.
 */
package units

class TemperatureValue private constructor(val degrees: Double, val scale: TemperatureScale) :
        Comparable<TemperatureValue> {

    enum class TemperatureScale {
        CELSIUS {
            override fun getTitle(): String {
                return title
            }

            private val title = "Celsius"
        },

        FAHRENHEIT {
            override fun getTitle(): String {
                return title
            }

            private val title = "Fahrenheit"
        };

        abstract fun getTitle(): String

    }

    override fun compareTo(other: TemperatureValue): Int {
        // With the same scale, the degrees are compared directly and no conversion rounding is
        // involved.
        return if (scale == other.scale) degrees.compareTo(other.degrees)
        else toCelsius().compareTo(other.toCelsius())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TemperatureValue) return false

        if (degrees != other.degrees) return false
        if (scale != other.scale) return false

        return true
    }

    override fun hashCode(): Int {
        var result = degrees.hashCode()
        result = 31 * result + scale.hashCode()
        return result
    }

    override fun toString(): String {
        return "${degrees} ${scale.getTitle()}"
    }

    fun toCelsius(): Double {
        return when (scale) {
            TemperatureScale.CELSIUS -> degrees
            // For example, 212 Fahrenheit gives (212 − 32) / 1.8 = 100.
            TemperatureScale.FAHRENHEIT -> (degrees - 32) / 1.8
        }
    }

    companion object {

        /** Use `34.0.celsius()` instead */
        @JvmStatic
        fun fromCelsius(value: Double): TemperatureValue {
            return TemperatureValue(value, TemperatureScale.CELSIUS)
        }

    }

}

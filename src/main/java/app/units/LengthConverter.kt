/*
 * Converts lengths with fixed factors. Most factors are meters per unit, so converting to meters
 * multiplies and converting from meters divides. KM_FACTOR, KM_IN_MILES and FOOT_IN_MILES instead
 * give target units per source unit.
 */
package app.units

/**
 * Converts lengths between metric and imperial units.
 */
class LengthConverter {

    fun cmToMeters(value: Double): Double {
        return value * CENTIMETER_FACTOR
    }

    fun milesToFeet(value: Double): Double {
        return value * FOOT_IN_MILES
    }

    fun metersToFeet(value: Double): Double {
        return value / FOOT_FACTOR
    }

    fun metersToMillimeters(value: Double): Double {
        return value / MILLIMETER_FACTOR
    }

    fun millimetersToMeters(value: Double): Double {
        return value * MILLIMETER_FACTOR
    }

    fun metersToCm(value: Double): Double {
        return value / CENTIMETER_FACTOR
    }

    fun milesToKm(value: Double): Double {
        return value * KM_IN_MILES
    }

    fun milesToMeters(value: Double): Double {
        // Chains through kilometers: 2 miles gives 3.218688 km, then 3218.688 m.
        return kmToMeters(milesToKm(value))
    }

    fun feetToMeters(value: Double): Double {
        return value * FOOT_FACTOR
    }

    fun inchesToMillimeters(value: Double): Double {
        // Converts inches to meters first, then divides by 0.001: 1 inch gives 0.0254 m, then 25.4
        // mm.
        return metersToMillimeters(value * INCH_FACTOR)
    }

    fun metersToKm(value: Double): Double {
        // Multiplies by 0.001 instead of dividing by a meters-per-unit factor: 1500 m gives 1.5
        // km.
        return value * KM_FACTOR
    }

    fun metersToInches(value: Double): Double {
        return value / INCH_FACTOR
    }

    /**
     * @param value In kilometers
     * @return Meters
     */
    fun kmToMeters(value: Double): Double {
        return value * METERS_IN_KM
    }

    companion object {
        // Conversion factors for length units
        private const val CENTIMETER_FACTOR = 0.01
        private const val FOOT_FACTOR = 0.3048
        private const val MILLIMETER_FACTOR = 0.001
        private const val INCH_FACTOR = 0.0254
        private const val KM_FACTOR = 0.001
        /**
         * Kilometers per mile. It is used by milesToKm and, through that method, by SpeedConverter
         * when converting to mph.
         */
        private const val KM_IN_MILES = 1.609344
        /**
         * METERS_IN_KM holds 1000.0, the factor kmToMeters uses: 1.5 km becomes 1500 m.
         */
        private const val METERS_IN_KM = 1000.0
        private const val FOOT_IN_MILES = 5280.0
    }
}

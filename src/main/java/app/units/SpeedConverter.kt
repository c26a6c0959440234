package app.units

/**
 * Converts different speed measurements.
 */
class SpeedConverter {
    /**
     * Returns the Beaufort wind force for the given speed in km/h.
     */
    fun kmhToBeaufort(kmh: Double): Int {
        // The Beaufort thresholds below are in m/s, so the speed is converted first: 36 km/h is 10
        // m/s, which is force 5.
        val ms = kmhToMs(kmh)

        // Bounds are exclusive and checked in ascending order, so the first match wins. Negative
        // speeds give 0, and 32.7 m/s or more gives 12.
        return when {
            ms < 0.3 -> 0
            ms < 1.6 -> 1
            ms < 3.4 -> 2
            ms < 5.5 -> 3
            ms < 8.0 -> 4
            ms < 10.8 -> 5
            ms < 13.9 -> 6
            ms < 17.2 -> 7
            ms < 20.8 -> 8
            ms < 24.5 -> 9
            ms < 28.5 -> 10
            ms < 32.7 -> 11
            else -> 12
        }
    }

    fun minutesToHours(value: Double): Double {
        return value / 60.0
    }

    fun kmhToMs(kmh: Double): Double {
        return kmh / 3.6
    }

    fun kmhToMph(value: Double): Double {
        // Divides by the kilometers in one mile: 100 km/h ≈ 62.14 mph.
        return value / ConverterFactory.lengthConverter().milesToKm(1.0)
    }

    fun kmhToMphPerMinute(kmh: Double): Double {
        return kmhToMph(kmh) / 60.0
    }

    fun msToKmh(ms: Double): Double {
        return ms * 3.6
    }

    /**
     * @param kmh Speed in kilometers per hour
     * @return The minutes per kilometer for this speed
     */
    fun speedToPace(kmh: Double): Double {
        // A zero or negative speed returns 0 instead of dividing by zero: 12 km/h gives 5 min/km.
        return if (kmh > 0) 60.0 / kmh else 0.0
    }

    /**
     * @param kmh Speed in kilometers per hour
     * @return The minutes per mile for this speed
     */
    fun speedToPaceMph(kmh: Double): Double {
        // 12 km/h ≈ 7.46 mph, which gives ≈ 8.05 minutes per mile.
        return if (kmh > 0) 60.0 / kmhToMph(kmh) else 0.0
    }
}

/*
 * Converts between milliseconds and seconds, minutes, hours and days, using Double constants built
 * up from 1000 ms per second.
 */
package app.units

class TimeConverter {

    fun millisToSeconds(millis: Long): Double {
        return millis / MILLIS_PER_SECOND
    }

    fun millisToHours(millis: Long): Double {
        return millis / MILLIS_PER_HOUR
    }

    fun millisToWholeSeconds(elapsedTimeInMillis: Long): Int {
        // Truncates toward zero instead of rounding: 1999 ms gives 1.999 s, then 1.
        return millisToSeconds(elapsedTimeInMillis).toInt()
    }

    fun millisToMinutes(millis: Long): Double {
        return millis / MILLIS_PER_MINUTE
    }

    fun minutesToMillis(value: Double): Long {
        // toLong drops any fraction of a millisecond: 0.00001 minutes gives 0.6 ms, then 0.
        return (value * MILLIS_PER_MINUTE).toLong()
    }

    fun daysToMillis(value: Double): Long {
        return (value * MILLIS_PER_DAY).toLong()
    }

    fun hoursToMillis(hours: Double): Long {
        return (hours * MILLIS_PER_HOUR).toLong()
    }

    companion object {
        /**
         * Because this is a Double, the Long millis divide as floating point, so 1500 ms gives 1.5
         * s, not 1.
         */
        private const val MILLIS_PER_SECOND = 1000.0
        private const val MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND
        private const val MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60
        private const val MILLIS_PER_DAY = MILLIS_PER_HOUR * 24
    }
}

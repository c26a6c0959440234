/*
 * Maps latitudes, longitudes and compass bearings onto eight compass points and turns each point
 * into localized text. Each constant carries a code plus a short and a long string resource, and
 * format picks between them by OutputFormat. Bearings are first normalized into the range 0 to 359
 * and then matched against eight sectors; 337 and above fall through to the else branch and wrap
 * back to NORTH.
 */
package app.format

import android.content.Context
import de.geomobile.tourinfo.R

enum class CompassDirection(
    private val code: String,
    private val resIdShort: Int,
    private val resIdLong: Int
) {
    NORTH("N", R.string.compass_north_short, R.string.compass_north_long),
    SOUTH("S", R.string.compass_south_short, R.string.compass_south_long),
    EAST("E", R.string.compass_east_short, R.string.compass_east_long),
    WEST("W", R.string.compass_west_short, R.string.compass_west_long),
    NORTH_EAST("NE", R.string.compass_north_east_short, R.string.compass_north_east_long),
    SOUTH_EAST("SE", R.string.compass_south_east_short, R.string.compass_south_east_long),
    NORTH_WEST("NW", R.string.compass_north_west_short, R.string.compass_north_west_long),
    SOUTH_WEST("SW", R.string.compass_south_west_short, R.string.compass_south_west_long);

    /**
     * Every OutputFormat other than ACCESSIBILITY_LABEL, including VALUE_ONLY and UNIT_ONLY,
     * yields the short string.
     */
    fun format(context: Context, outputFormat: OutputFormat = OutputFormat.STANDARD): String {
        return when (outputFormat) {
            OutputFormat.ACCESSIBILITY_LABEL -> context.getString(resIdLong)
            else -> context.getString(resIdShort)
        }
    }

    companion object {
        /**
         * Zero latitude counts as NORTH here, and zero longitude counts as EAST below; only
         * strictly negative values flip the hemisphere.
         */
        fun fromLatitude(value: Double) = if (value < 0) SOUTH else NORTH
        fun fromLongitude(value: Double) = if (value < 0) WEST else EAST

        /**
         * @param degrees compass bearing
         */
        fun fromBearing(degrees: Int) = when (val degrees = normalizeDegrees(degrees)) {
            in 0..22 -> NORTH
            in 23..67 -> NORTH_EAST
            in 68..111 -> EAST
            in 112..156 -> SOUTH_EAST
            in 157..201 -> SOUTH
            in 202..246 -> SOUTH_WEST
            in 247..291 -> WEST
            in 292..336 -> NORTH_WEST
            else -> NORTH
        }

        /**
         * Adds 360 until the value is non-negative, then takes the remainder, so -450 becomes -90,
         * then 270, and 720 becomes 0.
         */
        internal fun normalizeDegrees(rawDegrees: Int): Int {
            var degrees = rawDegrees
            while (degrees < 0)
                degrees += DEGREES_MAX
            return degrees % DEGREES_MAX
        }

        private const val DEGREES_MAX = 360
    }
}

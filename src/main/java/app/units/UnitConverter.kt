/*
 * Converts data sizes between bytes, kilobytes, megabytes and gigabytes with a factor of 1024 per
 * step. The Rounded variants return a Long through roundToLong, which rounds halves up and throws
 * on NaN.
 */
package app.units

import kotlin.math.roundToLong

class UnitConverter {

    fun bytesToKilobytes(bytes: Long): Double {
        return bytes.toDouble() / 1024.0
    }

    fun kilobytesToMegabytes(kilobytes: Double): Double {
        return kilobytes / 1024.0
    }

    fun megabytesToKilobytes(megabytes: Double): Double {
        return megabytes * 1024.0
    }

    fun megabytesToKilobytesRounded(megabytes: Double): Long {
        return (megabytes * 1024.0).roundToLong()
    }

    fun megabytesToBytesRounded(megabytes: Double): Long {
        // For example, 1.5 megabytes gives 1.5 * 1048576 = 1572864 bytes.
        return (megabytes * 1024.0 * 1024.0).roundToLong()
    }

    fun megabytesToGigabytes(megabytes: Double): Double {
        return megabytes / 1024.0
    }

    fun gigabytesToMegabytes(gigabytes: Double): Double {
        return gigabytes * 1024.0
    }

    companion object {

    }
}

package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object AscentDescent {

    // Noise filter
    private const val ASCENT_DESCENT_TURNOVER_LIMIT = 30.0

    /**
     * Returns a first approximation for ascent and descent.
     * The value will be returned with positive sign even for the descent.
     */
    @JvmStatic
    fun calculateFor(locations: List<ApiLocation>): DoubleArray {
        // Find min/max altitudes
        var minAltitude = Double.MAX_VALUE
        // Starts below any real altitude; Double.MIN_VALUE would be the smallest positive value,
        // not the most negative one.
        var maxAltitude = -Double.MAX_VALUE
        for (location in locations) {
            if (location.hasAltitude()) {
                minAltitude = min(minAltitude, location.altitude)
                maxAltitude = max(maxAltitude, location.altitude)
            }
        }

        var ascent = 0.0
        var descent = 0.0
        var ascDesc = 0.0
        var minAd = 0.0
        var maxAd = 0.0
        val count = locations.size
        // ascDesc is the net altitude change since the last counted turnover. Pairs where either
        // point lacks altitude are skipped without resetting it.
        for (j in 1 until count) {
            if (!locations[j].hasAltitude() || !locations[j - 1].hasAltitude()) {
                continue
            }
            val elev = locations[j].altitude
            ascDesc += elev - locations[j - 1].altitude
            if (ascDesc >= maxAd || elev == maxAltitude) {
                // Turnover assumed up.
                // This has to happen BEFORE setting new descent limit!
                ascent += ascDesc
                // After an upward count, any further rise is counted at once, but a drop is held
                // until it reaches 30 below. Example: altitudes 100, 110, 105, 120 give ascent 20
                // and descent 0.
                minAd = -ASCENT_DESCENT_TURNOVER_LIMIT
                maxAd = 0.0
                ascDesc = 0.0
            } else if (ascDesc <= minAd || elev == minAltitude) {
                // Turnover assumed down
                descent += abs(ascDesc)
                minAd = 0.0
                maxAd = ASCENT_DESCENT_TURNOVER_LIMIT
                ascDesc = 0.0
            }
        }
        // Handle trip ending without a valid turnover.
        if (ascDesc > 0) {
            ascent += ascDesc
        }
        if (ascDesc < 0) {
            descent += abs(ascDesc)
        }
        // Index 0 is ascent and index 1 is descent, both non-negative. With fewer than two
        // neighbouring points that have altitude, both are 0.
        return doubleArrayOf(ascent, descent)
    }
}

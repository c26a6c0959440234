/*
 * Contract for measuring the distance between two Android locations.
 */
package geo.location

import android.location.Location

interface DistanceCalculator {
    fun distance(loc1: Location, loc2: Location): Double
}

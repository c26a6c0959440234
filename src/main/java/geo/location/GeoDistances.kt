/*
 * Computes the area and half-diagonal of a GeoBounds and distances between Locations, each through
 * a DistanceCalculator that defaults to ValidatedDistance.
 */
package geo.location

import android.location.Location

object GeoDistances {

    // helpers

    @JvmStatic
    fun boundsArea(bounds: GeoBounds): Double {
        return boundsArea(defaultDistance(), bounds)
    }

    @JvmStatic
    fun boundsArea(distance: DistanceCalculator, bounds: GeoBounds): Double {
        val sE = bounds.southEast()
        val nE = bounds.northEast()
        val sW = bounds.southWest()
        // East edge length times south edge length; with ValidatedDistance these are meters, so
        // the result is square meters, and an out-of-range corner makes MAX_VALUE times a distance
        // overflow to Infinity.
        return distance.distance(sE, nE) * distance.distance(sE, sW)
    }

    private fun isValidCoordinate(location: Location): Boolean {
        val latitude = location.latitude
        val longitude = location.longitude
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
    }

    @JvmStatic
    fun distanceBetween(loc1: Location, loc2: Location): Double {
        return distanceBetween(defaultDistance(), loc1, loc2)
    }

    @JvmStatic
    fun distanceBetween(distance: DistanceCalculator, loc1: Location, loc2: Location): Double {
        return distance.distance(loc1, loc2)
    }

    @JvmStatic
    fun halfDiagonal(region: GeoBounds): Double {
        return halfDiagonal(defaultDistance(), region)
    }

    @JvmStatic
    fun halfDiagonal(distance: DistanceCalculator, region: GeoBounds): Double {
        val nE = region.northEast()
        val sW = region.southWest()
        return distance.distance(nE, sW) / 2
    }

    // default

    fun defaultDistance(): DistanceCalculator {
        // A new instance per call; it keeps no state.
        return ValidatedDistance()
    }

    class ValidatedDistance : DistanceCalculator {

        /**
         * Returns Double.MAX_VALUE when either point is outside the latitude or longitude range,
         * otherwise Location.distanceTo in meters widened to Double.
         */
        override fun distance(loc1: Location, loc2: Location): Double {
            return if (!isValidCoordinate(loc1) || !isValidCoordinate(loc2)) {
                Double.MAX_VALUE
            } else loc1.distanceTo(loc2).toDouble()
        }

    }

}

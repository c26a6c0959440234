/*
 * Describes a box by its four edge coordinates and turns corners and center into Locations through
 * the injected LocationFactory.
 */
package geo.location

import android.location.Location

class GeoBounds(private val locationFactory: LocationFactory, val north: Double, val south: Double, val west: Double, val east: Double) {

    fun center(): Location {
        // Midpoint of each axis, e.g. south 10 and north 20 give 15; east 30 and west 10 give 20.
        val latitude = south + (north - south) / 2.0
        val longitude = east + (west - east) / 2.0
        return locationAt(latitude, longitude)
    }

    fun locationAt(latitude: Double, longitude: Double): Location {
        return locationFactory.create(latitude, longitude)
    }

    fun northEast(): Location {
        return locationAt(north, east)
    }
    fun southWest(): Location {
        return locationAt(south, west)
    }
    fun southEast(): Location {
        return locationAt(south, east)
    }

}

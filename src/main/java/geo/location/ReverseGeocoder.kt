/*
 * Turns a location into a GeoAddress, or null when none results.
 */
package geo.location

import android.location.Location

interface ReverseGeocoder {

    fun reverseGeocode(location: Location, count: Int): GeoAddress?

}

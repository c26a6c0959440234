/*
 * Reverse geocoder without lookup: wraps the location's own coordinates and returns null for
 * out-of-range ones.
 */
package geo.location

import android.location.Location

class ValidatingGeocoder : ReverseGeocoder {

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? {
        val geoAddress = GeoAddress(location)
        return if (!geoAddress.isValid) null else geoAddress
    }
}

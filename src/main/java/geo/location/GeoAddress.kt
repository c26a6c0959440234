/*
 * Holds a fixed coordinate triple plus optional address parts, built either from an Android
 * Location or through the nested Builder. The text fields have private setters and are filled only
 * by Builder.build, so outside callers see them as read-only. A missing altitude is stored as NaN,
 * not null, and hasAltitude tests for that marker. isValid looks only at latitude and longitude.
 */
package geo.location

import android.location.Location

class GeoAddress private constructor(val latitude: Double, val longitude: Double, val altitude: Double) {

    /**
     * Altitude defaults to NaN, so a builder made without it yields an address whose hasAltitude
     * is false.
     */
    class Builder constructor(val latitude: Double, val longitude: Double, val altitude: Double = Double.NaN) {
        private var name: String? = null

        private var country: String? = null

        private var state: String? = null

        private var county: String? = null

        private var postcode: String? = null

        private var city: String? = null

        private var road: String? = null

        private var houseNumber: String? = null

        /**
         * Creates the address with the builder's coordinates, then copies every text field across,
         * including nulls for parts never set; each call returns a new object.
         */
        fun build(): GeoAddress {
            val geoAddress = GeoAddress(latitude, longitude, altitude)
            geoAddress.name = name
            geoAddress.country = country
            geoAddress.state = state
            geoAddress.county = county
            geoAddress.postcode = postcode
            geoAddress.city = city
            geoAddress.road = road
            geoAddress.houseNumber = houseNumber
            return geoAddress
        }

        /**
         * Each setter stores its value, null allowed, and returns the same builder so calls can be
         * chained.
         */
        fun setCountry(value: String?): Builder {
            country = value
            return this
        }

        fun setCounty(value: String?): Builder {
            county = value
            return this
        }

        fun setHouseNumber(value: String?): Builder {
            houseNumber = value
            return this
        }

        fun setState(value: String?): Builder {
            state = value
            return this
        }

        fun setRoad(value: String?): Builder {
            road = value
            return this
        }

        fun setName(value: String?): Builder {
            name = value
            return this
        }

        fun setCity(value: String?): Builder {
            city = value
            return this
        }

        fun setPostcode(value: String?): Builder {
            postcode = value
            return this
        }

    }

    var name: String? = null
        private set

    var country: String? = null
        private set

    var state: String? = null
        private set

    var county: String? = null
        private set

    var postcode: String? = null
        private set

    var city: String? = null
        private set

    var road: String? = null
        private set

    var houseNumber: String? = null
        private set

    /**
     * Takes altitude only when the Location reports one, so a fix without altitude gives
     * hasAltitude() false.
     */
    constructor(location: Location) : this(location.latitude, location.longitude, if (location.hasAltitude()) location.altitude else Double.NaN)

    fun hasAltitude(): Boolean {
        return !altitude.isNaN()
    }

    /**
     * Bounds are inclusive: latitude 90.0 and longitude -180.0 pass, while 90.1 fails.
     */
    val isValid: Boolean
        get() = latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0

    companion object {

        /**
         * Passes no altitude, so the builder's NaN default applies.
         */
        fun builder(latitude: Double, longitude: Double): Builder {
            return Builder(latitude, longitude)
        }

    }
}

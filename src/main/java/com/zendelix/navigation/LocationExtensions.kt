package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

fun ApiLocation.asLocation(): Location {
    val location = Location("")

    location.latitude = latitude
    location.longitude = longitude
    // Altitude is left unset when absent, so hasAltitude() stays false on the result.
    if (hasAltitude()) {
        location.altitude = altitude
    }

    return location
}

/**
 * Copies all data like accuracy, bearing etc. from this Location instance and
 * will set the latitude, longitude and altitude values from the arguments.
 *
 * The _altitude_ param will be set to 0.0 if _null_ or NaN is given.
 */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double?): Location {
    val new = Location(this)

    new.latitude = latitude
    new.longitude = longitude
    new.altitude = if (altitude == null || altitude.isNaN()) 0.0 else altitude

    return new
}

/**
 * A missing altitude is passed as NaN.
 */
fun Location.asApiLocation() = ApiLocation(latitude, longitude, if (hasAltitude()) altitude else Double.NaN)

/**
 * A missing bearing yields 0f, which is the same value as due north.
 */
val Location.trueNorthBearing: Float
    get() = if (hasBearing()) RouteMatching.trueNorthBearing(bearing) else 0f

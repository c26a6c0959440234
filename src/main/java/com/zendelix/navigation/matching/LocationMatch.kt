/*
 * Holds the result of matching one location fix to a route and derives on-route, off-route and
 * wrong-direction states from the given start timestamps. Each duration is computed once, at
 * construction, from the system clock, so it reflects when the object was built, not when it is
 * read.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType

data class LocationMatch(
    val featureIndex: Int?,
    val locationIndex: Int?,
    val distanceToRoute: Float,
    val rawLocation: Location,
    val matchedLocation: Location,
    val skippedFeatures: List<GeoJsonFeature> = emptyList(),
    internal val onRouteSinceMillis: Long? = null,
    internal val offRouteSinceMillis: Long? = null,
    internal val wrongDirectionSinceMillis: Long? = null,
    val wasEverOnRouteBefore: Boolean,
    val previousMatchWasOnRoute: Boolean,
    val previousMatchWasWrongDirection: Boolean,
    val wayType: WayType,
    val inputType: InputType?,
) {

    /**
     * A match needs both indices set and a distance within the threshold that RouteMatching
     * derives from the matched location, way type and input type.
     */
    internal val isMatch = featureIndex != null
            && locationIndex != null
            && distanceToRoute <= RouteMatching.distanceToMatchOnRoute(matchedLocation, wayType, inputType)

    /**
     * A null start time gives 0, so onRoute stays false until a start timestamp is supplied.
     */
    val onRouteMillis = if (onRouteSinceMillis != null) {
        System.currentTimeMillis() - onRouteSinceMillis
    } else {
        0L
    }

    val offRouteMillis = if (offRouteSinceMillis != null) {
        System.currentTimeMillis() - offRouteSinceMillis
    } else {
        0L
    }

    // A match only counts as on route after it has held for 5 seconds
    val onRoute = isMatch && onRouteMillis >= 5000L

    /**
     * For example, a start 12000 ms ago while onRoute makes wrongDirection true, and a start 9000
     * ms ago leaves it false.
     */
    val wrongDirectionMillis = if (wrongDirectionSinceMillis != null) {
        System.currentTimeMillis() - wrongDirectionSinceMillis
    } else {
        0L
    }

    // Wrong direction is only reported after it has held for 10 seconds while on route
    val wrongDirection = onRoute && wrongDirectionMillis >= 10000L

    val location: Location = if (onRoute) matchedLocation else rawLocation
}

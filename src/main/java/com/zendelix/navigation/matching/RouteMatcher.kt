/*
 * Wraps a route so that successive location fixes can be matched against it. Each call to match
 * passes the previous match and every feature index matched so far, so fixes should arrive in time
 * order.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils

class RouteMatcher(
    route: GeoJson
) {

    val route = prepareRoute(route)

    var locationMatch: LocationMatch? = null
        private set
    /**
     * Only grows and is never cleared here; a feature matched repeatedly is stored once.
     */
    private val previousLocationMatchIndices = mutableSetOf<Int>()

    fun match(rawLocation: Location): LocationMatch {
        // The stored match is read before it is replaced.
        val locationMatch = RouteMatching.matchLocation(route, rawLocation, locationMatch, previousLocationMatchIndices)
        locationMatch.featureIndex?.let { featureIndex ->
            previousLocationMatchIndices.add(featureIndex)
        }
        this.locationMatch = locationMatch
        return locationMatch
    }

    companion object {
        // Drops way attribute features so only the route geometry is matched against
        private fun prepareRoute(geoJson: GeoJson): GeoJsonFeatureCollection {
            // Features with no type property are kept, because the null result does not equal the
            // filtered value.
            return GeoJsonUtils.normalize(geoJson)
                .let { collection ->
                    collection.newBuilder()
                        .features(
                            collection.features.filter { feature ->
                                feature.properties?.path("type")?.asText() != "wayattribute"
                            }
                        )
                        .build()
                }
        }
    }
}

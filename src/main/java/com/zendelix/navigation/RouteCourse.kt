/*
 * Derives navigation state for the current route from a route feature collection, a location match
 * and speed data: distances and time to the finish, the start crossing, and the next crossings
 * with their announcement timing. The finish crossing is found first, because remainingDistance,
 * coveredDistance, remainingTimeMillis and startCrossing are derived from it in declaration order.
 * These values are computed once at construction, while the on-route getters read the location
 * match on every access. All crossing lookups share one companion search, which walks the features
 * after the matched one, converts the crossing's properties into a Crossing and measures the path
 * from the matched location to it.
 */
package com.zendelix.navigation

import app.tracking.TrackRecorder

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Encapsulates information about the currently set route.
 */
class RouteCourse(val route: GeoJsonFeatureCollection, val locationMatch: LocationMatch,
                           val state: TrackRecorder.RecorderState, val dataCollectorBundle:
                           DataCollectorBundle
) {

    /**
     * Must stay declared before the distance properties below, which read it during
     * initialization; it is null when no FINISH crossing follows the matched feature, or when the
     * match has no feature index.
     */
    val finishCrossing = findFinishCrossing(route, locationMatch)

    /**
     * These getters delegate to locationMatch on each access, unlike the initialized values in
     * this class, which are fixed when it is constructed.
     */
    val onRoute
        get() = locationMatch.onRoute
    val onRouteMillis
        get() = locationMatch.onRouteMillis
    val offRouteMillis
        get() = locationMatch.offRouteMillis
    val wrongDirection
        get() = locationMatch.wrongDirection
    val wrongDirectionMillis
        get() = locationMatch.wrongDirectionMillis
    val wasEverOnRouteBefore
        get() = locationMatch.wasEverOnRouteBefore

    val previousMatchWasOnRoute
        get() = locationMatch.previousMatchWasOnRoute
    val previousMatchWasWrongDirection
        get() = locationMatch.previousMatchWasWrongDirection

    /**
     * With no finish crossing this is 0, so coveredDistance below equals the whole route length.
     */
    val remainingDistance = finishCrossing?.distance ?: 0F
    val routeDistance = GeoJsonUtils.length(route).toFloat()
    val coveredDistance = routeDistance - remainingDistance

    /**
     * Weight 0 makes approximatedSpeed return the average speed whenever both speeds are valid,
     * and otherwise whichever one is valid.
     */
    val remainingTimeMillis = calculateRemainingTime(routeDistance, coveredDistance, remainingDistance,
            NavigationUtils.getDefaultSpeed(route), approximatedSpeed(dataCollectorBundle.currentSpeed, dataCollectorBundle.averageSpeed, 0.0F))

    /**
     * Without an explicit speed, the current speed is weighted four to one against the average,
     * e.g. current 5 and average 10 give (20 + 10) / 5 = 6 m/s; null means no usable speed.
     */
    fun approximatedMillisTo(routeCrossing: RouteCrossing, speed: Double? = null): Long? {
        val approximatedSpeed = speed ?: approximatedSpeed(dataCollectorBundle.currentSpeed, dataCollectorBundle.averageSpeed, 4.0F)
        return approximatedMillisFor(routeCrossing.distance, approximatedSpeed)
    }

    fun shouldAnnounceBeforeCrossing(routeCrossing: RouteCrossing): Boolean {
        // Inclusive window: 65 m at 5 m/s gives 13 s, so 13000 ms qualifies. Without a speed, the
        // 50 to 80 m distance band decides instead.
        val announcementWindowMillis = LongRange(
                11000L, // in ms
                16000L) // in ms

        return approximatedMillisTo(routeCrossing)?.let {
            announcementWindowMillis.contains(it)
        } ?: (routeCrossing.distance in 50.0F..80.0F)
    }

    /**
     * Because the time is truncated to whole seconds, 29 m at 5 m/s gives 5.8 s, which becomes
     * 5000 ms and passes the 5500 ms limit.
     */
    fun shouldAnnounceAtCrossing(routeCrossing: RouteCrossing): Boolean {
        val minimumTimeUntilCrossingForLateAnnouncementMs: Long = 5500 // in ms

        // If we have a reliable estimate for the speed, estimate the time until the crossing
        // and based on this criteria, announce at the crossing
        return approximatedMillisTo(routeCrossing)?.let { millisTo ->
            millisTo <= minimumTimeUntilCrossingForLateAnnouncementMs
        } ?: (routeCrossing.distance <= 20.0F)
    }

    fun nextCrossing(channel: OutputChannel? = null): RouteCrossing? {
        return findNextCrossing(route, locationMatch, channel = channel)
    }

    fun crossingAfterNext(channel: OutputChannel? = null): RouteCrossing? {
        val nextCrossing = findNextCrossing(route, locationMatch, channel = channel) ?: return null

        // The search restarts after the next crossing's feature, but the distance is still
        // measured from the matched location, so it includes the stretch through the next
        // crossing.
        return findNextCrossing(route, locationMatch, searchStartFeatureIndex = nextCrossing.featureIndex, channel = channel)
    }

    /**
     * True only while on route and within the at-crossing threshold of a known finish crossing; a
     * missing finish crossing yields false.
     */
    val finishReached
        get() = onRoute && finishCrossing?.let {
            shouldAnnounceAtCrossing(it)
        } ?: false

    /**
     * Takes the first crossing feature of the whole route, regardless of the matched position, and
     * gives it coveredDistance as its distance.
     */
    val startCrossing = findStartCrossing(route, coveredDistance)

    /**
     * The bearing in degrees from the raw location to the matched location on the route, or `null` if the user is
     * currently on route.
     */
    val directionToRoute = if (onRoute.not()) {
        // Evaluated once at construction, so it reflects onRoute as it was at that moment.
        locationMatch.rawLocation.bearingTo(locationMatch.matchedLocation)
    } else {
        null
    }

    /**
     * A crossing on the route, its feature index and the distance in meters to it.
     */
    class RouteCrossing(val distance: Float, val featureIndex: Int, val crossing: Crossing)

    companion object {

        /**
         * Weighted mean of the current and the average speed, falling back to whichever of them is valid.
         */
        private fun approximatedSpeed(currentSpeed: Double, averageSpeed: Double, currentSpeedWeight: Float = 2.0F): Double {
            // Non-positive or NaN speeds count as invalid. If both are invalid, the average is
            // returned anyway, and the callers' validity checks then handle it.
            if (currentSpeed.isNaN() || currentSpeed <= 0.0) {
                return averageSpeed
            }
            if (averageSpeed.isNaN() || averageSpeed <= 0.0) {
                return currentSpeed
            }

            // With the default weight of 2, current 6 and average 3 give (12 + 3) / 3 = 5.
            return (currentSpeed * currentSpeedWeight + averageSpeed) / (currentSpeedWeight + 1.0)
        }

        private fun calculateRemainingTime(routeDistance: Float, coveredDistance: Float, remainingDistance: Float,
                                           defaultSpeed: Double?, currentSpeed: Double): Long? {
            // When both speeds are valid, they are blended by route progress. For a 1000 m route
            // with 250 m left, default 5 and current 3, the speed is 0.25 × 5 + 0.75 × 3 = 3.5
            // m/s, and 250 / 3.5 = 71.4 gives 71000 ms. The current speed gains weight as more of
            // the route is covered.
            return if (defaultSpeed == null || defaultSpeed.isNaN() || defaultSpeed <= 0.0) {
                approximatedMillisFor(remainingDistance, currentSpeed)
            } else if (currentSpeed.isNaN() || currentSpeed <= 0.0) {
                approximatedMillisFor(remainingDistance, defaultSpeed)
            } else {
                val remainingFractionEstimate = remainingDistance / routeDistance * defaultSpeed
                val coveredFractionEstimate = coveredDistance / routeDistance * currentSpeed

                approximatedMillisFor(remainingDistance, remainingFractionEstimate + coveredFractionEstimate)
            }
        }

        private fun approximatedMillisFor(distance: Float, speed: Double): Long? {
            // Truncates to whole seconds before scaling to milliseconds, so the result is always a
            // multiple of 1000; null signals that no usable speed exists.
            return if (speed.isNaN() || speed <= 0.0) {
                null
            } else (distance / speed).toLong() * 1000
        }

        private fun findFinishCrossing(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): RouteCrossing? {
            // Uses the default search start, the matched feature index, so a match without a
            // feature index yields null.
            return findNextCrossing(route, locationMatch, code = Sign.Code.FINISH)
        }

        private fun findStartCrossing(route: GeoJsonFeatureCollection, coveredDistance: Float): RouteCrossing? {
            val startFeatureIndex = route.features.indexOfFirst {
                NavigationUtils.isCrossingFeature(it)
            }

            if (startFeatureIndex == -1) {
                return null
            }

            val feature = route.features[startFeatureIndex]

            val crossing: Crossing? = ObjectMappers.getSharedValidatingMapper()
                    .convertValue(feature.properties, Crossing::class.java)

            return crossing?.let {
                // Null if the first crossing feature's properties do not convert into a Crossing.
                RouteCrossing(coveredDistance, startFeatureIndex, it)
            }
        }

        /**
         * Finds the first crossing after the given feature index together with the distance in meters
         * from the matched location to it.
         */
        private fun findNextCrossing(route: GeoJsonFeatureCollection, locationMatch: LocationMatch, searchStartFeatureIndex: Int? = locationMatch.featureIndex, channel: OutputChannel? = null,
                                     code: Sign.Code? = null): RouteCrossing? {
            // The search must start at or after the matched feature, so crossings already passed
            // are never returned. A null start, or a start past the last feature, yields null.
            if (searchStartFeatureIndex != null && searchStartFeatureIndex < route.features.size
                    && searchStartFeatureIndex >= (locationMatch.featureIndex ?: 0)) {
                // The slice begins after the start feature itself. With start 3 and the first
                // match at slice index 2, the crossing is feature 6; a start at the last feature
                // gives an empty slice and null.
                val nextFeatureIndex = route.features.subList(searchStartFeatureIndex + 1, route.features.size)
                        .indexOfFirst { NavigationUtils.isCrossingFeature(it, channel, code) }

                if (nextFeatureIndex == -1) {
                    return null
                }

                // Add 1 to shift the index to be comparable to "locationMatch.featureIndex"
                val nextFeatureCrossingIndex = nextFeatureIndex + searchStartFeatureIndex + 1

                val feature = route.features[nextFeatureCrossingIndex]
                val crossing: Crossing? = ObjectMappers.getSharedValidatingMapper()
                        .convertValue(feature.properties, Crossing::class.java)
                return crossing?.let {
                    // Features strictly between the matched feature and the crossing. For matched
                    // feature 3 and crossing 6, these are features 4 and 5.
                    val routeSections = route.features.subList((locationMatch.featureIndex ?: searchStartFeatureIndex) + 1, nextFeatureCrossingIndex)
                    val routeSectionCoordinates = GeoJsonUtils.merge(routeSections).joinedCoordinates()

                    // The remainder of the matched feature comes first, so the measured line runs
                    // from the matched location forward.
                    val remainingFeatureCoordinates = remainingFeatureCoordinates(route, locationMatch)
                    val coordinatesUpToCrossing = remainingFeatureCoordinates + routeSectionCoordinates

                    // Drop trailing coordinates that lie on the crossing point
                    val coordinates = when (val featurePoint = feature.point) {
                        null -> coordinatesUpToCrossing
                        else -> coordinatesUpToCrossing.dropLastWhile { coordinate ->
                            featurePoint.distanceTo(coordinate) < 1.0F
                        }
                    }

                    // Measure up to the announcement point, or to the crossing point if there is none
                    val announcement = it.announcement
                    // The appended end point is the announcement point when the crossing has one,
                    // and otherwise the crossing's own point. Trailing points within 1 m of the
                    // crossing were dropped above, so the line ends cleanly at this point.
                    val distanceCalculationCoordinates = (announcement?.point ?: feature.point)?.let {
                        coordinates + it
                    } ?: coordinates

                    val distanceFromStart = GeoJsonUtils.length(LineString.builder()
                            .coordinates(distanceCalculationCoordinates)
                            .build())
                            .toFloat()

                    RouteCrossing(distanceFromStart, nextFeatureCrossingIndex, it)
                }
            }
            return null
        }

        private fun remainingFeatureCoordinates(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): List<ApiLocation> {
            // Without a feature index there is nothing to measure from, and the path then starts
            // at the first merged section.
            val featureIndex = locationMatch.featureIndex
            if (featureIndex != null) {
                val matchedLocation = locationMatch.matchedLocation.asApiLocation()

                val feature = route.features[featureIndex]
                val locationIndex = locationMatch.locationIndex ?: 0

                val coordinates = feature.joinedCoordinates()
                // Keeps only the points after the matched segment's start; a missing locationIndex
                // counts as 0. If the match lies on the feature's last segment, only the matched
                // location remains.
                val startIndex = locationIndex + 1
                if (startIndex >= coordinates.size) {
                    return listOf(matchedLocation)
                }
                return listOf(matchedLocation) + coordinates.subList(startIndex, coordinates.size)
            } else return emptyList()
        }
    }
}

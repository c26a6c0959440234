/*
 * Matches a raw GPS Location onto a route stored as a GeoJsonFeatureCollection, where each feature
 * is a stretch of the route and its coordinates form a polyline. matchLocation builds candidates
 * by projecting the location perpendicularly onto each feature through the calculatePlumb
 * overloads. When a usable previous match exists, only features within a distance window around it
 * are considered. Candidates are then ranked with distanceToMatchOnRoute and index-step penalties,
 * and the result carries on/off-route and wrong-direction timestamps plus any route points skipped
 * since the previous match. previousWayType and previousInputType live in this singleton and carry
 * the last on-route way and input type from one matchLocation call to the next.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.WayType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Holds the information about how a GPS location is matched to a route on a map.
 */
public object RouteMatching {

    /**
     * Returns the plumb location of the given [rawLocation] on the [feature].
     */
    public fun calculatePlumb(
        feature: GeoJsonFeature,
        rawLocation: Location
    ): PlumbLocation? {
        // Builds one Location per feature coordinate from rawLocation through the copy helper,
        // replacing latitude, longitude and altitude, so the List<Location> overload can measure
        // distances with Location.distanceTo.
        val coordinates = feature.joinedCoordinates().map {
            rawLocation.copy(it.latitude, it.longitude, it.altitude)
        }
        return calculatePlumb(coordinates, rawLocation)
    }

    /**
     * Returns a distance in meters (the max difference between a match and a [location] to still allow
     * matching the same route). Based on the [location]'s speed and accuracy, the [wayType] and the [inputType].
     */
    internal fun distanceToMatchOnRoute(
        location: Location,
        wayType: WayType = WayType.UNKNOWN,
        inputType: InputType? = null
    ): Float {
        // The result is 20 m times a product of factors, ranging from 16 m (ASPHALT, slow,
        // accurate) to 256 m. For example, speed 9 m/s gives 9/3=3, clamped to 2; accuracy 5 m
        // gives 0.5, clamped to 1; PATH gives 1.6; MANUAL gives 2, so the result is 20*2*1*1.6*2 =
        // 128 m.
        var multiplier = 1.0f
        if (location.hasSpeed()) {
            // Speeds up to 3 m/s leave the factor at 1, and the factor reaches its cap of 2 at 6
            // m/s.
            val speedMultiplier = min(2.0f, max(1.0f, location.speed / 3.0f))
            multiplier *= speedMultiplier
        }
        if (location.hasAccuracy()) {
            // Accuracy up to 10 m leaves the factor at 1, and the factor reaches its cap of 2 at
            // 20 m.
            val accuracyMultiplier = min(2.0f, max(1.0f, location.accuracy / 10.0f))
            multiplier *= accuracyMultiplier
        }

        // Both whens list every case explicitly, so a newly added WayType or InputType value makes
        // them fail to compile until it gets a factor.
        when (wayType) {
            WayType.WAY, WayType.PATH, WayType.FERRATA -> multiplier *= 1.6f
            WayType.MOUNTAINEERING -> multiplier *= 1.2f
            WayType.GRAVEL -> multiplier *= 1.5f
            WayType.CARRY -> multiplier *= 1.3f
            WayType.ASPHALT, WayType.STREET, WayType.LIFT -> multiplier *= 0.8f
            WayType.WITHOUT_WAY, WayType.FERRY, WayType.CHAIN, WayType.UNKNOWN -> multiplier *= 1.0f
        }

        when (inputType) {
            InputType.ROUTING, InputType.GPX, InputType.RECORDED, null -> multiplier *= 1.0f
            InputType.MANUAL -> multiplier *= 2.0f
        }

        return 20.0f * multiplier
    }

    /**
     * Returns the [LocationMatch] that is the best connection to the [featureCollection]
     * based on the given [rawLocation] and the [previousLocationMatch].
     */
    @Suppress("ConvertTwoComparisonsToRangeCheck")
    public fun matchLocation(
        featureCollection: GeoJsonFeatureCollection,
        rawLocation: Location,
        previousLocationMatch: LocationMatch?,
        previousMatchedIndices: Set<Int>,
    ): LocationMatch {
        // Are we still on the route
        val wasEverOnRoute =
            previousLocationMatch?.onRoute == true || previousLocationMatch?.wasEverOnRouteBefore == true
        val wasOnRoute = previousLocationMatch?.onRoute == true
        val wasOnWrongDirection = previousLocationMatch?.wrongDirection == true
        // Snapshots the shared fields before they are overwritten at the end of this call, so the
        // early return and the fallbacks below use the previous call's values.
        val previousMatchedWayType = previousWayType
        val previousMatchedInputType = previousInputType

        // Collects every candidate feature with its plumb point; duplicates by featureIndex cannot
        // arise because the two windowed loops add disjoint indices.
        val previousMatches = mutableListOf<MatchCandidate>()

        if (
            previousLocationMatch != null &&
            previousLocationMatch.isMatch &&
            previousLocationMatch.featureIndex != null &&
            previousLocationMatch.locationIndex != null &&
            !previousLocationMatch.wrongDirection
        ) {
            // The search window reaches at least 50 m, or five seconds of travel at the current
            // speed: 20 m/s gives 100 m.
            val speedMatchDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            var guessedDistance = 0.0
            var featureIndex = previousLocationMatch.featureIndex!!
            // The forward scan starts at the previous feature, adds it and every following feature
            // as a candidate, and stops once the summed route length exceeds the window. Features
            // without a plumb are skipped without adding to that length.
            for (index in featureIndex until featureCollection.features.size) {
                val feature = featureCollection.features.getOrNull(index) ?: break
                val plumbLocation = calculatePlumb(feature, rawLocation) ?: continue
                val wayType = WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType
                val inputType = InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                previousMatches.add(
                    MatchCandidate(
                        featureIndex = index,
                        plumbLocation = plumbLocation,
                        wayType = wayType,
                        inputType = inputType
                    )
                )
                val length = if (previousLocationMatch.featureIndex == index) {
                    val locations = feature.joinedCoordinates()
                    // For the previous feature, only the part from the previously matched
                    // coordinate to the end counts towards the window.
                    val croppedLocations = locations.subList(previousLocationMatch.locationIndex!!, locations.size)
                    val geometry = LineString.builder().coordinates(croppedLocations).build()
                    GeoJsonUtils.length(geometry)
                } else {
                    GeoJsonUtils.length(feature)
                }
                guessedDistance += length
                if (guessedDistance > speedMatchDistance) break
            }

            val inverseSpeedMatchDistance = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            guessedDistance = 0.0
            featureIndex = previousLocationMatch.featureIndex!!
            // The backward scan mirrors the forward one, but the previous feature only contributes
            // the length of its part before the matched coordinate. It is not added as a candidate
            // again, since the forward scan already added it.
            for (index in featureIndex downTo 0) {
                val feature = featureCollection.features.getOrNull(index) ?: break
                val plumbLocation = calculatePlumb(feature, rawLocation) ?: continue
                val length = if (previousLocationMatch.featureIndex == index) {
                    val locations = feature.joinedCoordinates()
                    val croppedLocations = locations.subList(0, previousLocationMatch.locationIndex!!)
                    val geometry = LineString.builder().coordinates(croppedLocations).build()
                    GeoJsonUtils.length(geometry)
                } else {
                    val wayType = WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType
                    val inputType = InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                    previousMatches.add(
                        MatchCandidate(
                            featureIndex = index,
                            plumbLocation = plumbLocation,
                            wayType = wayType,
                            inputType = inputType
                        )
                    )
                    GeoJsonUtils.length(feature)
                }
                guessedDistance += length
                if (guessedDistance > inverseSpeedMatchDistance) break
            }
        } else {
            // Without a usable previous match, or after a wrong-direction match, every feature
            // with a plumb becomes a candidate.
            for (plumbLocation in featureCollection.features.mapIndexed { index, feature ->
                val plumb = calculatePlumb(feature, rawLocation) ?: return@mapIndexed null
                val wayType = WayType.from(feature.properties?.path("waytype")?.asText()) ?: previousWayType
                val inputType = InputType.from(feature.properties?.path("inputType")?.asText()) ?: previousInputType
                MatchCandidate(featureIndex = index, plumbLocation = plumb, wayType = wayType, inputType = inputType)
            }.filterNotNull()) {
                previousMatches.add(plumbLocation)
            }
        }

        // If no feature yields a plumb, the result is an unmatched LocationMatch that keeps the
        // raw location as matchedLocation, uses a distance of 0 and reuses the previous way type
        // and input type.
        val closestMatches =
            previousMatches.takeIf { it.isNotEmpty() } ?: return LocationMatch(
                featureIndex = null,
                locationIndex = null,
                distanceToRoute = 0.0f,
                rawLocation = rawLocation,
                matchedLocation = rawLocation,
                wasEverOnRouteBefore = wasEverOnRoute,
                previousMatchWasOnRoute = wasOnRoute,
                previousMatchWasWrongDirection = wasOnWrongDirection,
                wayType = previousMatchedWayType,
                inputType = previousMatchedInputType,
            )

        // When the plumb location is closer to candidate B than to candidate A, match the following feature.
        val fixedClosestMatches = closestMatches.map {
            // If the plumb lies nearer the end of its segment than the start, the candidate is
            // moved to the next feature. Its plumbLocation, including the coordinate index within
            // the original feature, is kept unchanged. The last feature is never moved.
            if (it.plumbLocation.distanceToCandidateA > it.plumbLocation.distanceToCandidateB && it.featureIndex < featureCollection.features.lastIndex) {
                MatchCandidate(
                    featureIndex = it.featureIndex + 1,
                    plumbLocation = it.plumbLocation,
                    wayType = it.wayType,
                    inputType = it.inputType
                )
            } else {
                it
            }
        }.toMutableList()

        // Sort the candidates so the best match comes first
        fixedClosestMatches.sortWith { left, right ->
            // When we don't have a previous match but we are "on route", then sort by the actual distance.
            if (previousLocationMatch?.featureIndex == null && wasEverOnRoute) {
                // With no previous feature index but an earlier on-route state, candidates are
                // ranked by plain plumb distance only.
                return@sortWith left.plumbLocation.distance.compareTo(right.plumbLocation.distance)
            }

            // When we have a previous match, we get the best matches either up or down the stream
            val previousMatchedFeatureIndex = previousLocationMatch?.featureIndex ?: 0

            // When we haven't matched the route before, but are currently at the last geometries, use a 3 times longer allowed match distance
            // so we won't arbitrarily match a random position on the route
            val leftIsFarAway = if (!wasEverOnRoute) left.featureIndex > featureCollection.features.size - 3 else false
            val rightIsFarAway = if (!wasEverOnRoute) right.featureIndex > featureCollection.features.size - 3 else false
            val leftWayType = left.wayType ?: previousMatchedWayType
            val rightWayType = right.wayType ?: previousMatchedWayType
            val leftInputType = left.inputType
            val rightInputType = right.inputType
            // A candidate is "good" when its plumb distance is within distanceToMatchOnRoute for
            // its way and input type. Before the route was ever joined, candidates among the final
            // two features (index > size-3, e.g. 8 and 9 of 10) are tested against three times
            // that distance.
            val leftFeatureIndexIsGood = left.plumbLocation.distance / (if (leftIsFarAway) 3 else 1) <= distanceToMatchOnRoute(
                left.plumbLocation.location,
                leftWayType,
                leftInputType
            )
            val rightFeatureIndexIsGood = (right.plumbLocation.distance / (if (rightIsFarAway) 3 else 1)) <= distanceToMatchOnRoute(
                right.plumbLocation.location,
                rightWayType,
                rightInputType
            )

            // Good candidates are ranked first; two good candidates are compared as described per
            // branch; when neither is good, the shorter plumb distance wins.
            if (leftFeatureIndexIsGood && rightFeatureIndexIsGood && !wasEverOnRoute) {
                // Not on the route yet: prefer the feature that comes first
                left.featureIndex - right.featureIndex
            } else if (leftFeatureIndexIsGood && rightFeatureIndexIsGood && wasEverOnRoute) {
                // If both features match the criteria, return the one that has the lowest number of steps
                val leftDistance = min(10, abs(left.featureIndex - previousMatchedFeatureIndex)).toFloat()
                // Step penalty: the index distance from the previous feature is capped at 10, and
                // the first 2 steps are free. For example, with previous feature 5 and candidate
                // 9, 4-2=2 gives a multiplier of 1.2. Candidate 3 gives 0 plus 1 for being behind,
                // so 1.1, or 1.32 if index 3 is in previousMatchedIndices.
                val rightDistance = min(10, abs(right.featureIndex - previousMatchedFeatureIndex)).toFloat()
                val leftDistanceMinusTwo = max(0.0f, leftDistance - 2.0f)
                val rightDistanceMinusTwo = max(0.0f, rightDistance - 2.0f)
                // Slightly penalize the ones before the current feature, so movement stays forward focused
                val leftDistanceBackwardsAdvantage = if (left.featureIndex < previousMatchedFeatureIndex) leftDistanceMinusTwo + 1.0f else leftDistanceMinusTwo
                val rightDistanceBackwardsAdvantage = if (right.featureIndex < previousMatchedFeatureIndex) rightDistanceMinusTwo + 1.0f else rightDistanceMinusTwo

                val leftStepsMultiplier = ((leftDistanceBackwardsAdvantage / 10.0f) + 1.0f)
                val rightStepsMultiplier = ((rightDistanceBackwardsAdvantage / 10.0f) + 1.0f)
                // Give those that have not been previously matched a small advantage to prevent back-and-forth matching
                val leftProhibitionMultiplier = if (previousMatchedIndices.contains(left.featureIndex)) 1.2f else 1.0f
                val rightProhibitionMultiplier = if (previousMatchedIndices.contains(right.featureIndex)) 1.2f else 1.0f

                (left.plumbLocation.distance * leftStepsMultiplier * leftProhibitionMultiplier).compareTo(
                    right.plumbLocation.distance * rightStepsMultiplier * rightProhibitionMultiplier
                )
            } else if (leftFeatureIndexIsGood) {
                // If just one of them matches the route then return the one that matches the route
                -1
            } else if (rightFeatureIndexIsGood) {
                1
            } else {
                // When there is no matching feature with a match distance below the allowed distance,
                // return the one with the lowest distance
                left.plumbLocation.distance.compareTo(right.plumbLocation.distance)
            }
        }

        // first() cannot throw here, because the empty case already returned above.
        val finalClosestMatch = fixedClosestMatches.first()
        val finalClosestMatchPlumbLocation = finalClosestMatch.plumbLocation

        // The matched location is the plumb point, and the distance to the route is the distance
        // from the raw location to that plumb.
        var newMatch = LocationMatch(
            featureIndex = finalClosestMatch.featureIndex,
            locationIndex = finalClosestMatchPlumbLocation.index,
            distanceToRoute = finalClosestMatchPlumbLocation.distance,
            rawLocation = rawLocation,
            matchedLocation = finalClosestMatchPlumbLocation.location,
            wasEverOnRouteBefore = wasEverOnRoute,
            previousMatchWasOnRoute = wasOnRoute,
            previousMatchWasWrongDirection = wasOnWrongDirection,
            wayType = finalClosestMatch.wayType ?: previousMatchedWayType,
            inputType = finalClosestMatch.inputType,
        )
        val now = System.currentTimeMillis()
        val onRouteSinceMillis: Long?
        val offRouteSinceMillis: Long?
        if (newMatch.isMatch) {
            // A continuing on-route streak keeps its start time. A streak starting right after
            // being off route starts now. With no previous timestamps at all, the start is
            // backdated by 5 seconds.
            onRouteSinceMillis = previousLocationMatch?.onRouteSinceMillis
                ?: if (previousLocationMatch?.offRouteSinceMillis != null) now else now - 5_000
            // onRoute is evaluated on a copy carrying the new onRouteSinceMillis; only if that
            // copy counts as on route is the off-route timestamp cleared.
            offRouteSinceMillis = if (newMatch.copy(onRouteSinceMillis = onRouteSinceMillis).onRoute) {
                null
            } else {
                previousLocationMatch?.offRouteSinceMillis
            }
        } else {
            onRouteSinceMillis = null
            // An off-route streak keeps its original start time and only starts now when none was
            // recorded.
            offRouteSinceMillis = previousLocationMatch?.offRouteSinceMillis ?: now
        }

        newMatch = newMatch.copy(
            onRouteSinceMillis = onRouteSinceMillis,
            offRouteSinceMillis = offRouteSinceMillis
        )

        // Runs after the timestamps are applied, because the wrong-direction check reads onRoute
        // of both the new and previous match.
        val wrongDirectionSinceMillis =
            calculateWrongDirectionSinceMillis(featureCollection, newMatch, previousLocationMatch)
        newMatch = newMatch.copy(wrongDirectionSinceMillis = wrongDirectionSinceMillis)

        val betweenFeatures = mutableListOf<GeoJsonFeature>()

        // Skipped route points are collected only when both matches have feature and coordinate
        // indices.
        if (
            newMatch.isMatch &&
            previousLocationMatch != null &&
            previousLocationMatch.isMatch &&
            previousLocationMatch.featureIndex != null &&
            newMatch.featureIndex != null &&
            previousLocationMatch.locationIndex != null &&
            newMatch.locationIndex != null
        ) {
            val targetFeatureCollection = featureCollection.features[newMatch.featureIndex!!]
            val previousFeatureCollection = featureCollection.features[previousLocationMatch.featureIndex!!]

            val allLocations: List<ApiLocation> =
                when {
                    // Same feature moving forward: takes the coordinates strictly between the two
                    // matched indices, so neither endpoint is included.
                    previousLocationMatch.featureIndex == newMatch.featureIndex &&
                        previousLocationMatch.locationIndex!! < newMatch.locationIndex!! -> {
                        targetFeatureCollection
                            .joinedCoordinates()
                            .subList(previousLocationMatch.locationIndex!! + 1, newMatch.locationIndex!!)
                    }

                    // Later feature: takes the rest of the previous feature after its matched
                    // index, then all coordinates of the features strictly in between, then the
                    // target feature's coordinates before the new index. Backward movement yields
                    // no points.
                    previousLocationMatch.featureIndex!! < newMatch.featureIndex!! -> {
                        val before = previousFeatureCollection
                            .joinedCoordinates()
                            .subList(
                                previousLocationMatch.locationIndex!! + 1,
                                previousFeatureCollection.joinedCoordinates().size
                            )
                        val betweenFeatures = featureCollection.features
                            .subList(previousLocationMatch.featureIndex!! + 1, newMatch.featureIndex!!)
                        val between = GeoJsonFeatureCollection.builder().features(betweenFeatures).build()
                            .joinedCoordinates()
                        val after = targetFeatureCollection.joinedCoordinates().subList(0, newMatch.locationIndex!!)

                        before + between + after
                    }

                    else -> emptyList()
                }

            // Uses the default way and input type, so with no speed or accuracy this is 20 m * 1.5
            // = 30 m. Points are kept only if they are this close to either the new or the
            // previous matched location.
            val maxDistance = distanceToMatchOnRoute(newMatch.location) * 1.5f
            val locations = allLocations.filter { location ->
                location.asLocation().distanceTo(newMatch.location) <= maxDistance ||
                    location.asLocation().distanceTo(previousLocationMatch.location) <= maxDistance
            }

            // Two or more points become a LineString, and a single point becomes a Point, each
            // wrapped as a feature.
            if (locations.count() > 1) {
                val geometry = LineString.builder().coordinates(locations).build()
                betweenFeatures.add(geometry.asFeature())
            } else if (locations.count() == 1) {
                val geometry = Point.builder().coordinates(locations.last()).build()
                betweenFeatures.add(geometry.asFeature())
            }
        }

        // Remember the last matching type
        previousWayType = if (newMatch.onRoute) {
            newMatch.wayType
        } else {
            null
        } ?: WayType.UNKNOWN

        // Leaving the route resets the remembered way type to UNKNOWN and the input type to null,
        // so later off-route candidates without their own properties fall back to neutral factors.
        previousInputType = if (newMatch.onRoute) {
            newMatch.inputType
        } else {
            null
        }

        // Append the list of features for the matched geometries
        return if (betweenFeatures.any()) newMatch.copy(skippedFeatures = betweenFeatures) else newMatch
    }

    /**
     * Returns a wrong-direction start time only when both matches are on route, the matched
     * location has a bearing and moves at least 1 m/s. The earlier start time is kept while the
     * condition holds, and null is returned otherwise.
     */
    private fun calculateWrongDirectionSinceMillis(
        featureCollection: GeoJsonFeatureCollection,
        newMatch: LocationMatch,
        previousLocationMatch: LocationMatch?
    ): Long? {
        return if (previousLocationMatch != null && newMatch.onRoute && previousLocationMatch.onRoute) {
            if (!newMatch.matchedLocation.hasBearing()) {
                return null
            }

            // Are we moving (too slowly to rely on the Bearing)?
            if (!newMatch.matchedLocation.hasSpeed() || newMatch.matchedLocation.speed < 1.0f) {
                return null
            }

            // With no next distinct route coordinate, for example at the end of the route, the
            // direction cannot be judged.
            val nextLocation = findNextLocation(featureCollection, newMatch) ?: return null

            val nextLocationBearing = newMatch.matchedLocation.bearingTo(nextLocation.asLocation())
                .toInt()

            val locationBearing = newMatch.matchedLocation.trueNorthBearing.toInt()

            // The bearing difference is wrapped into [-180, 180] before taking its magnitude. For
            // example, 10 minus -170 gives 180, which is wrong-way, while 170 minus -100 gives
            // 270, which wraps to -90 and is within limits.
            val differenceBetween = abs(trueNorthBearing((nextLocationBearing - locationBearing).toFloat())).toInt()

            // Is the difference between the bearings larger than 135°?
            if (differenceBetween > 135) {
                previousLocationMatch.wrongDirectionSinceMillis ?: System.currentTimeMillis()
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Returns the first route coordinate after the matched one that lies at a nonzero distance
     * from the matched location, searching the whole collection, or null at the route's end.
     */
    private fun findNextLocation(
        featureCollection: GeoJsonFeatureCollection,
        newMatch: LocationMatch
    ): ApiLocation? {
        val finalIndex = newMatch
            .locationIndex
            ?.let { locationIndex ->
                var finalIndex = locationIndex
                val featureIndex = newMatch.featureIndex
                    ?: return@let null
                // Adds the coordinate counts of all earlier features to turn the per-feature
                // locationIndex into a position in the collection-wide list.
                for (index in 0 until featureIndex) {
                    finalIndex += featureCollection.features[index].joinedCoordinates()
                        .size
                }
                val coordinates = featureCollection.joinedCoordinates()

                // Counts coordinates after finalIndex: with 20 coordinates and finalIndex 19 this
                // is 0, so the match is at the end. takeLast then yields exactly those
                // coordinates.
                val remainingDistance = (coordinates.count() - finalIndex - 1)
                if (remainingDistance <= 0) {
                    // We are at the end of the route
                    return@let null
                }

                // Skip coordinates identical to our matched location
                coordinates
                    .takeLast(remainingDistance)
                    .firstOrNull { it.asLocation().distanceTo(newMatch.matchedLocation) > 0.0f }
            }
        return finalIndex
    }

    /**
     * State is held in the singleton object, so every caller of matchLocation shares it and sees
     * the values written by the most recent call.
     */
    private var previousWayType: WayType = WayType.UNKNOWN
    private var previousInputType: InputType? = null

    /**
     * featureIndex may point one past the feature that plumbLocation.index refers to, after the
     * end-of-segment shift in matchLocation.
     */
    public class MatchCandidate(
        public val featureIndex: Int,
        public val plumbLocation: PlumbLocation,
        public val wayType: WayType? = null,
        public val inputType: InputType? = null
    )

    /**
     * index is the start coordinate of the closest segment. distance runs from the raw location to
     * the plumb, and distanceToCandidateA and distanceToCandidateB run from the plumb to that
     * segment's start and end coordinates.
     */
    public class PlumbLocation(
        public val index: Int,
        public val distance: Float,
        public val location: Location,
        public val distanceToCandidateA: Float,
        public val distanceToCandidateB: Float
    )

    /**
     * Returns null for an empty list. A single coordinate is its own plumb at index 0, with
     * distanceToCandidateB set to Float.MAX_VALUE.
     */
    public fun calculatePlumb(
        locations: List<Location>,
        rawLocation: Location
    ): PlumbLocation? {
        var minDistance = Float.MAX_VALUE
        var closestLocation: Location? = null
        var index = 0

        /**
         * Tries every consecutive pair as a segment; the strict comparison keeps the earliest
         * segment when distances tie.
         */
        val circlePlumb =
            if (locations.count() > 1) {
                var plumb: Location? = null
                var distance = Float.MAX_VALUE

                val last = locations.count() - 1
                for (i in (0 until last)) {
                    val candidateA = locations[i]
                    val candidateB = locations[i + 1]
                    val candidatePlumb = calculatePlumb(rawLocation, candidateA, candidateB)
                    val candidateDistance = rawLocation.distanceTo(candidatePlumb)

                    if (distance > candidateDistance) {
                        distance = candidateDistance
                        plumb = candidatePlumb
                        index = i
                    }
                }

                plumb
            } else if (locations.count() == 1) {
                val location = locations.first()
                index = 0
                minDistance = rawLocation.distanceTo(location)
                location
            } else {
                null
            }

        /**
         * Recomputes minDistance from the chosen plumb, which covers both the multi-point and
         * single-point cases.
         */
        if (circlePlumb != null) {
            minDistance = rawLocation.distanceTo(circlePlumb)
            closestLocation = circlePlumb
        }

        return closestLocation
            ?.let {
                PlumbLocation(
                    index = index,
                    distance = minDistance,
                    location = it,
                    distanceToCandidateA = it.distanceTo(locations[index]),
                    distanceToCandidateB = locations
                        .getOrNull(index + 1)
                        ?.let { nextLocation -> it.distanceTo(nextLocation) }
                        ?: Float.MAX_VALUE
                )
            }
    }

    /**
     * Converts ApiLocation values with asLocation and delegates to the Location overload.
     */
    public fun calculatePlumb(
        locations: List<ApiLocation>,
        rawLocation: ApiLocation
    ): PlumbLocation? {
        val convertedLocations: List<Location> = locations.map { it.asLocation() }
        return calculatePlumb(convertedLocations, rawLocation.asLocation())
    }

    /**
     * Wraps a bearing into [-180, 180] by whole turns. For example, 270 becomes -90 and -190
     * becomes 170, while exactly 180 and -180 stay unchanged.
     */
    public fun trueNorthBearing(bearing: Float): Float {
        var finalBearing = bearing
        while (finalBearing < -180) {
            finalBearing += 360
        }

        while (finalBearing > 180) {
            finalBearing -= 360
        }

        return finalBearing
    }

    // Projects p onto the segment from a to b, clamped to the segment's ends
    private fun calculatePlumb(p: Location, a: Location, b: Location): Location {
        // Coordinates are scaled by 1E6 and treated as flat x/y values, so the projection ignores
        // longitude shrinking with latitude.
        val aLatitude = a.latitude * 1E6
        val aLongitude = a.longitude * 1E6

        val bLatitude = b.latitude * 1E6
        val bLongitude = b.longitude * 1E6

        val pLatitude = p.latitude * 1E6
        val pLongitude = p.longitude * 1E6

        val l2 = (aLatitude - bLatitude).pow(2.0) + (aLongitude - bLongitude)
            .pow(2.0)
        // Segments of zero or under 1 m length collapse to their start point, which avoids
        // dividing by a zero or tiny l2.
        if (l2 == 0.0 || a.distanceTo(b) < 1.0f) {
            return a
        }
        // t is the projection parameter along a→b. For example, a=(0,0), b=(0,1000), p=(500,500)
        // in scaled units gives t = 500000/1e6 = 0.5, the segment's midpoint.
        val t = ((pLatitude - aLatitude) * (bLatitude - aLatitude) + (pLongitude - aLongitude) * (bLongitude - aLongitude)) / l2

        // Projections before the start or past the end clamp to a or b respectively, so the plumb
        // always lies on the segment.
        if (t < 0.0) {
            return a
        }

        if (t > 1.0) {
            return b
        }

        // Copying p through the Location copy constructor keeps p's other fields, such as speed,
        // bearing and time, so later speed and bearing checks see the raw fix's values.
        val plumbLocation = Location(p)
        plumbLocation.apply {
            // Latitude, longitude and altitude are interpolated with the same t, using the
            // unscaled degrees.
            latitude = a.latitude + t * (b.latitude - a.latitude)
            longitude = a.longitude + t * (b.longitude - a.longitude)
            altitude = a.altitude + t * (b.altitude - a.altitude)
        }
        return plumbLocation
    }

}

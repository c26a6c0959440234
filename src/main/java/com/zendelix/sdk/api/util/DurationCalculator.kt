package com.zendelix.sdk.api.util

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree

import kotlin.math.sqrt

/**
 * Estimates travel time along a path from a gradient-to-velocity table.
 */
class DurationCalculator {

    companion object {

        /**
         * Builds one line v = a * g + b between each pair of neighbouring points. Example: (0,
         * 1.0) and (0.1, 0.5) give a = -5, b = 1.0, so g = 0.05 gives 0.75.
         */
        private fun getVActivityFunction(gvFunction: List<GradientVelocityTuple>): List<VelocityActivity> {
            val result = mutableListOf<VelocityActivity>()

            for ((index, gvTuple) in gvFunction.withIndex()) {
                if (index < gvFunction.size - 1) {
                    val a = (gvFunction[index + 1].velocity - gvTuple.velocity) /
                        (gvFunction[index + 1].gradient - gvTuple.gradient)
                    val b = (gvFunction[index + 1].gradient * gvTuple.velocity - gvTuple.gradient * gvFunction[index + 1].velocity) /
                        (gvFunction[index + 1].gradient - gvTuple.gradient)
                    result.add(VelocityActivity(gvTuple.gradient, gvFunction[index + 1].gradient, a, b))
                }
            }
            return result
        }

        /**
         * Pieces are half-open [current, next); a gradient outside every piece is clamped to the
         * first or last table velocity.
         */
        private fun vActivityOf(
            gradient: Double,
            vActivityFunction: List<VelocityActivity>,
            gvFunction: List<GradientVelocityTuple>
        ): Double {
            vActivityFunction.forEach {
                if (gradient >= it.currentGradient && gradient < it.nextGradient) {
                    return it.a * gradient + it.b
                }
            }

            // if gradient<gvFunction[0] return velocity of gv-function for smallest gradient
            // otherwise return velocity of gv-function for largest gradient
            return when (gradient < gvFunction[0].gradient) {
                true -> gvFunction[0].velocity
                else -> gvFunction[gvFunction.size - 1].velocity
            }
        }

        /**
         * Calculate duration for a list of locations, taking elevations into account.
         * The gradient-velocity-map must be defined in Routing.gvFunction.
         *
         * @param segmentLocations A list of locations to calculate the duration for
         * @param categoryTreeRoot The top level category tree
         *
         * @return Estimated time [s]
         */
        @JvmStatic
        fun calculateDuration(segmentLocations: List<ApiLocation>, categoryTreeRoot: CategoryTree?): Double {
            // Returns 0 with no routing data, no gv string or no locations.
            val routing = categoryTreeRoot?.routing ?: return 0.0
            val gvString = routing.gvFunction ?: return 0.0
            if (segmentLocations.isEmpty()) {
                return 0.0
            }

            // split into tuples: ($TUPLE1, $TUPLE2, ...)
            val gvParts = gvString.split("], [")

            // gv function as list
            val gvFunction = mutableListOf<GradientVelocityTuple>()
            for (gv in gvParts) {
                // remove chars and split into (gradient,velocity)
                val fromToSeparated = gv.replace("[$\\[\\]]".toRegex(), "").split(", ")

                //add tuple to list if exactly two values were found
                if (fromToSeparated.size == 2) {
                    // A pair with a non-numeric part is dropped silently.
                    val gradient = fromToSeparated[0].toDoubleOrNull()
                    // 1 m/s equals 3.6 km/h, so 4 km/h becomes about 1.11 m/s.
                    val velocity = fromToSeparated[1].toDoubleOrNull()?.div(3.6) // [km/h] -> [m/s]
                    if (gradient != null && velocity != null) {
                        gvFunction.add(GradientVelocityTuple(gradient, velocity))
                    }
                }
            }

            if (gvFunction.isEmpty()) {
                return 0.0
            }

            var distanceFromSource = 0.0 // [m]

            // (elevation, distance from source) list
            val elevationDistanceFunction = mutableListOf<ElevationDistanceTuple>()

            // Distances are cumulative from the first location, which sits at 0 m.
            segmentLocations.forEachIndexed { i, location ->
                val elevation = location.altitude
                if (i > 0) {
                    val distance = location.distanceTo(segmentLocations[i - 1]) // [m]
                    distanceFromSource += distance
                }
                elevationDistanceFunction.add(ElevationDistanceTuple(elevation, distanceFromSource))
            }

            val vActivityFunction = getVActivityFunction(gvFunction)

            var duration = 0.0 // [s]

            elevationDistanceFunction.forEachIndexed { j, elevationDistance ->
                if (j != 0) {
                    // calculate average gradient and vActivity for edge
                    val distanceInc = elevationDistance.distance - elevationDistanceFunction[j - 1].distance // [m]

                    // skip edge if position is duplicate, no differences in elevation and distance and travel time
                    if (distanceInc <= 0) return@forEachIndexed

                    // A missing altitude at either end makes the edge count as flat.
                    val elevationInc = if (elevationDistance.elevation != null && elevationDistanceFunction[j - 1].elevation != null) {
                        elevationDistance.elevation - elevationDistanceFunction[j - 1].elevation!!
                    } else {
                        0.0
                    }
                    // Gradient is rise over run, in the same units as the table: 10 m up over 100
                    // m gives 0.1.
                    val gradientEdge = elevationInc / distanceInc
                    // Travel time uses the slope length. Example: 100 m with a 10 m rise at 1.0
                    // m/s takes about 100.5 s.
                    val vActivityEdge = vActivityOf(gradientEdge, vActivityFunction, gvFunction)

                    // calculate average absolute gradient for edge and surface distance (based on  right triangle)
                    val distanceTriangle = sqrt(distanceInc * distanceInc + elevationInc * elevationInc)

                    // calculate travel time for edge [s]
                    duration += distanceTriangle / vActivityEdge
                }
            }

            // Total in seconds; edges with no forward distance add nothing.
            return duration
        }
    }
}

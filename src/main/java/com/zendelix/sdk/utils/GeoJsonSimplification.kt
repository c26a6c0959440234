/*
 * Thins a list of locations using planar distance in degrees, treating latitude and longitude as x
 * and y and keeping the same location objects. simplify turns a tolerance in meters into squared
 * degrees. Unless highestQuality is set, a radial pass first drops points that lie close to the
 * last kept point. A recursive Douglas-Peucker pass then keeps only points farther than the
 * tolerance from the chord between kept neighbours. Both passes keep the first and last points and
 * preserve input order.
 */
package com.zendelix.sdk.utils

import android.graphics.PointF
import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.PI
import kotlin.math.cos

/**
 * A route simplification algorithm.
 * Does not remove any altitude information. Only simplifies XY coordinates (Lat./Lon.)
 */
internal object GeoJsonSimplification {

    /**
     * Square distance between 2 points
     */
    private fun getSqDist(p1: ApiLocation, p2: ApiLocation): Float {
        // Coordinates are narrowed to Float and no latitude scaling is applied, so the result is
        // in squared degrees and is comparable only with the squared tolerance built in simplify.
        val p1Lat = p1.latitude.toFloat()
        val p1Lng = p1.longitude.toFloat()
        val p2Lat = p2.latitude.toFloat()
        val p2Lng = p2.longitude.toFloat()
        val dx = p1Lat - p2Lat
        val dy = p1Lng - p2Lng
        return dx * dx + dy * dy
    }

    /**
     * Square distance from a point to a segment.
     */
    private fun getSQSegDist(p: ApiLocation, p1: ApiLocation, p2: ApiLocation): Float {
        val pointP = PointF(p.latitude.toFloat(), p.longitude.toFloat())
        val pointP1 = PointF(p1.latitude.toFloat(), p1.longitude.toFloat())
        val pointP2 = PointF(p2.latitude.toFloat(), p2.longitude.toFloat())

        return with(pointP1) {
            val dx = pointP2.x - x
            val dy = pointP2.y - y
            // These locals shadow the PointF fields so pointP1 is never moved. Inside the inner
            // with block below, bare x and y still resolve to these locals.
            var x = x
            var y = y

            if (dx != 0f || dy != 0f) {
                // t is the projection of p onto the line p1-p2 as a fraction of the segment. Above
                // 1 the nearest point is p2, between 0 and 1 it is interpolated, and at 0 or below
                // it stays p1. Example: p1 (0,0), p2 (2,0), p (1,1) gives t = 0.5, nearest (1,0),
                // result 1.
                val t = ((pointP.x - x) * dx + (pointP.y - y) * dy) / (dx * dx + dy * dy)
                when {
                    t > 1 -> {
                        x = pointP2.x
                        y = pointP2.y
                    }
                    t > 0 -> {
                        x += dx * t
                        y += dy * t
                    }
                }
            }
            with(pointP) {
                val dx2 = this.x - x
                val dy2 = this.y - y
                dx2 * dx2 + dy2 * dy2
            }
        }
    }

    private fun simplifyRadialDistance(
        points: List<ApiLocation>,
        sqTolerance: Float,
    ): List<ApiLocation> {
        var previousPoint = points.firstOrNull() ?: return points

        val newPoints = mutableListOf(previousPoint)
        var point = points[1] // satisfy compiler; will always be overwritten in for loop

        for (i in 1 until points.size) {
            point = points[i]

            if (getSqDist(point, previousPoint) > sqTolerance) {
                newPoints.add(point)
                previousPoint = point
            }
        }

        // Appends the final input point when it was dropped, so the route end always survives.
        if (previousPoint != point) {
            newPoints.add(point)
        }

        return newPoints
    }

    private fun simplifyDPStep(
        points: List<ApiLocation>,
        first: Int,
        last: Int,
        sqTolerance: Float,
        simplified: MutableList<ApiLocation>,
    ) {
        if (last - first <= 1) {
            return
        }

        // Starting at the tolerance means only points strictly beyond it are chosen. If none is,
        // index stays 0 and the check below adds nothing.
        var maxSqDist = sqTolerance
        var index = 0

        for (i in first + 1 until last) {
            val sqDist = getSQSegDist(points[i], points[first], points[last])

            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > sqTolerance) {
            // Recursing on the left half before adding points[index], and on the right half after,
            // keeps the output in input order.
            if (index - first > 1) {
                simplifyDPStep(points, first, index, sqTolerance, simplified)
            }
            simplified.add(points[index])
            if (last - index > 1) {
                simplifyDPStep(points, index, last, sqTolerance, simplified)
            }
        }
    }

    private fun simplifyDouglasPeucker(
        points: List<ApiLocation>,
        sqTolerance: Float,
    ): List<ApiLocation> {
        val last = points.size - 1
        val simplified = points.firstOrNull()?.let { mutableListOf(it) }
            ?: return points
        simplifyDPStep(points, 0, last, sqTolerance, simplified)
        simplified.add(points[last])
        return simplified
    }

    /**
     * Simplifies the given locations by removing nearby coordinates.
     *
     * @param points GeoJSON Locations
     * @param tolerance tolerance in meters
     * @param highestQuality skipRadialDistance
     * @return simplified
     */
    @JvmStatic
    @JvmOverloads
    fun simplify(
        points: List<ApiLocation>,
        tolerance: Double = 1.0,
        highestQuality: Boolean = false,
    ): List<ApiLocation> {
        if (points.size <= 2) {
            return points // Nothing to prune here
        }

        val firstPoint = points.first()
        // This is cos(latitude of the first point) × 111,000. At 60° that is 55,500, so a 1 m
        // tolerance becomes about 1.8e-5 degrees and sqTolerance about 3.2e-10.
        val degreePerMeter = cos(firstPoint.latitude * PI / 180.0) * 111.0 * 1000.0
        val toleranceInDegrees = (tolerance / degreePerMeter).toFloat()
        val sqTolerance = toleranceInDegrees * toleranceInDegrees

        // Unless highestQuality is requested, a radial distance pass runs before Douglas-Peucker
        val simplifiedPoints = if (highestQuality) {
            points
        } else {
            simplifyRadialDistance(points, sqTolerance)
        }

        return simplifyDouglasPeucker(simplifiedPoints, sqTolerance)
    }
}

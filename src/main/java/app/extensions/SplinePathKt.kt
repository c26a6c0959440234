@file:JvmName("SplinePathKt")
package app.extensions

import android.graphics.Path
import android.graphics.PointF

/**
 * Draws cubic segments through all points. tension scales the control-point offsets and is 1/3 by
 * default.
 */
fun Path.smoothPath(
    interpolationPoints: List<PointF>,
    maxY: Float? = null,
    minY: Float? = null,
    tension: Float = 1f / 3f
) {
    if (interpolationPoints.isEmpty()) return
    // With a single point the pen only moves, and the loop draws nothing.
    moveTo(interpolationPoints[0].x, interpolationPoints[0].y)
    for (i in 0 until interpolationPoints.size - 1) {
        val cur = interpolationPoints[i]
        // i stops at size - 2, so next never wraps. prev wraps to the last point only when i == 0,
        // where it is not used.
        val next = interpolationPoints[(i + 1) % interpolationPoints.size]
        val prev =
            interpolationPoints[if (i == 0) interpolationPoints.size - 1 else i - 1]

        // Handle the first (1) point differently
        val cp1 = if (i > 0) {
            val cp1x = cur.x + (next.x - prev.x) / 2 * tension
            val cp1y = cur.y + (next.y - prev.y) / 2 * tension
            PointF(cp1x, cp1y)
        } else {
            // The first segment has no predecessor, so its tangent runs from cur to next.
            val cp1x = cur.x + (next.x - cur.x) / 2 * tension
            val cp1y = cur.y + (next.y - cur.y) / 2 * tension
            PointF(cp1x, cp1y)
        }

        // You can't trim path to a point that is higher/lower than maxY/minY, so limit it
        if (maxY != null && cp1.y > maxY) {
            // do straight line to next
            lineTo(next.x, next.y)
            // A control point beyond the limits falls back to a straight segment, so the curve
            // cannot overshoot.
            continue
        } else if (minY != null && cp1.y < minY) {
            // do straight line to next
            lineTo(next.x, next.y)
            continue
        }

        // Second control point, mirrored around the next point
        val cp2 = with(interpolationPoints) {
            val next2 = this[(i + 2) % size]
            val next1 = this[(i + 1) % size]
            val curr1 = this[i]
            // On the last segment no point follows next, so the tangent runs from cur to next
            // only.
            if (i < size - 2) {
                val x = (next2.x - curr1.x) / 2 * tension
                val y = (next2.y - curr1.y) / 2 * tension

                PointF(
                    next1.x - x,
                    next1.y - y
                )
            } else {
                val x = (next1.x - curr1.x) / 2 * tension
                val y = (next1.y - curr1.y) / 2 * tension

                PointF(
                    next1.x - x,
                    next1.y - y
                )
            }
        }

        // The second control point gets the same limit check. Either one out of range gives a
        // straight line.
        if (maxY != null && cp2.y > maxY) {
            // do straight line to next
            lineTo(next.x, next.y)
            continue
        } else if (minY != null && cp2.y < minY) {
            // do straight line to next
            lineTo(next.x, next.y)
            continue
        }

        cubicTo(
            cp1.x, cp1.y,
            cp2.x, cp2.y,
            next.x, next.y
        )
    }
}

package app.geo.bounds

import com.google.gson.JsonObject
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point

/**
 * Clips GeoJSON geometries to a bounding box.
 */
internal class GeoJsonClipper(val bounds: BoundingBox) {

    /**
     * Edges are inclusive, so a point lying exactly on the boundary counts as inside.
     */
    fun contains(point: Point): Boolean {
        return point.longitude() >= bounds.west()
                && point.longitude() <= bounds.east()
                && point.latitude() >= bounds.south()
                && point.latitude() <= bounds.north()
    }

    /**
     * Returns null when nothing of the item lies in the bounds. Types other than LineString,
     * Point, Feature and FeatureCollection pass through unchanged.
     */
    fun clip(item: GeoJson, id: String?, color: String?): GeoJson? {
        when (item) {
            // Clip LineString
            is LineString -> {
                val original = item.coordinates()
                val lineSplit: List<List<Point>> = splitAtBounds(original)

                // Several separate parts cannot share one LineString, hence MultiLineString. The
                // bbox covers only the clipped points.
                if (lineSplit.isEmpty()) {
                    // completely outside
                    return null
                } else if (lineSplit.size == 1) {
                    // a single part inside the bounds
                    return LineString.fromLngLats(lineSplit.first(), boundsOf(lineSplit))
                } else {
                    // multiple parts after clipping, return MultiLineString
                    return MultiLineString.fromLngLats(lineSplit, boundsOf(lineSplit))
                }
            }

            // Clip Point
            is Point -> {
                return if (contains(item)) item else null
            }

            // Clip Feature
            is Feature -> {
                // A feature without geometry is kept unchanged; one whose geometry clips away
                // entirely is dropped.
                val geometry = item.geometry() ?: return item
                val clippedGeometry = clip(geometry, color, id) ?: return null
                if (clippedGeometry !is Geometry) return item // won't happen
                // A given color or id overwrites the feature's own property; a null one leaves it
                // untouched.
                val properties = item.properties() ?: JsonObject()
                if (color != null) {
                    properties.remove("color")
                    properties.addProperty("color", color)
                }
                if (id != null) {
                    properties.remove("id")
                    properties.addProperty("id", id)
                }
                // A non-null id also replaces the feature id; the bbox is taken from the clipped
                // geometry.
                return Feature.fromGeometry(clippedGeometry, properties, id ?: item.id(), clippedGeometry.bbox())
            }

            // Clip FeatureCollection
            is FeatureCollection -> {
                val features = item.features().orEmpty()
                // An empty collection is returned as is, keeping its own bbox.
                if (features.isEmpty()) return item

                val clippedFeatures: MutableList<Feature> = mutableListOf()
                val clippedFeatureBounds: MutableList<BoundingBox> = mutableListOf()
                // Features that clip away are dropped; the collection bbox is the union of the
                // remaining features' bboxes.
                for (feature in features) {
                    val clippedFeature = clip(feature, id, color)
                    if (clippedFeature is Feature) {
                        clippedFeatures.add(clippedFeature)
                        clippedFeature.bbox()?.also { clippedFeatureBounds.add(it) }
                    }
                }
                return FeatureCollection.fromFeatures(
                    clippedFeatures,
                    if (clippedFeatureBounds.isEmpty()) null else unionBounds(clippedFeatureBounds)
                )
            }

            // other types are returned unchanged
            else -> {

                return item
            }
        }
    }

    /**
     * Splits a path at the North, East, South and West edges of the bounding box.
     */
    private fun splitAtBounds(points: List<Point>): List<List<Point>> {
        // Each fragment is a run of consecutive inside points, framed by the edge crossings where
        // the path enters and leaves. The result is empty when no point lies inside and no step
        // crosses the box.
        val segments: List<List<Point>>
        var fragment: MutableList<Point> = mutableListOf()
        segments = mutableListOf<List<Point>>()

        // go through all the points
        var previousPoint: Point? = null
        for (point in points) {
            if (contains(point)) {
                // point is in bounding box

                // previous point is not in bounding box, split the two points at the boundary
                if (fragment.isEmpty() && previousPoint != null) {
                    // Entering the box: the crossing goes first so the fragment starts on the
                    // edge. A first point with no predecessor starts without one.
                    boundaryPoint(previousPoint, point)?.also { fragment.add(it) }
                }

                // add the point
                fragment.add(point)
            } else if (fragment.isNotEmpty()) {
                // point is outside bounding box, but we have a segment
                // previous point is in bounding box, split the two points at the boundary
                if (previousPoint != null) {
                    // Leaving the box: the exit crossing is appended before the fragment is
                    // closed.
                    boundaryPoint(point, previousPoint)?.also { fragment.add(it) }
                }

                // add segment
                segments.add(fragment)

                // start a new segment
                fragment = mutableListOf()
            } else if (previousPoint != null) {
                // point is outside bounding box, no segment, previous point also outside of the bounding box

                // 2nd approx. for an edge-case, splitting the segment at both boundaries
                val bdrPoint1 = boundaryPoint(previousPoint, point)
                // Both ends lie outside, but the step may still cut across the box. The entry and
                // exit crossings are kept as a two-point fragment only when both exist and the two
                // ends are not beyond the same edge.
                val bdrPoint2 = boundaryPoint(point, previousPoint)
                if (bdrPoint1 != null && bdrPoint2 != null && !beyondSameEdge(previousPoint, point)) {
                    fragment.add(bdrPoint1)
                    fragment.add(bdrPoint2)
                    segments.add(fragment)
                    fragment = mutableListOf()
                }
            }
            previousPoint = point
        }

        // add final segment
        if (fragment.isNotEmpty()) {
            // A path ending inside leaves an open fragment with no exit crossing.
            segments.add(fragment)
        }
        return segments
    }

    /**
     * Calculate a bounding box for the coordinates calculated by [splitAtBounds]
     */
    private fun boundsOf(lineSplit: List<List<Point>>): BoundingBox {
        // NaN marks a value as unset, so the first point seeds all four. Example: (1, 2) and (3,
        // -1) give west 1, south -1, east 3, north 2.
        var minLat = Double.NaN
        var maxLat = Double.NaN
        var minLon = Double.NaN
        var maxLon = Double.NaN

        for (segment in lineSplit) {
            for (point in segment) {
                if (minLon.isNaN() || point.longitude() < minLon) {
                    minLon = point.longitude()
                }
                if (maxLon.isNaN() || point.longitude() > maxLon) {
                    maxLon = point.longitude()
                }
                if (maxLat.isNaN() || point.latitude() > maxLat) {
                    maxLat = point.latitude()
                }
                if (minLat.isNaN() || point.latitude() < minLat) {
                    minLat = point.latitude()
                }
            }
        }
        // Argument order is west, south, east, north.
        return BoundingBox.fromLngLats(minLon, minLat, maxLon, maxLat)
    }

    private fun beyondSameEdge(a: Point, b: Point): Boolean {
        return (a.longitude() < bounds.west() && b.longitude() < bounds.west())
                || (a.longitude() > bounds.east() && b.longitude() > bounds.east())
                || (a.latitude() > bounds.north() && b.latitude() > bounds.north())
                || (a.latitude() < bounds.south() && b.latitude() < bounds.south())
    }

    private fun unionBounds(bounds: List<BoundingBox>): BoundingBox {
        // Same NaN seeding as boundsOf; an empty list leaves all four values NaN.
        var minLat = Double.NaN
        var maxLat = Double.NaN
        var minLon = Double.NaN
        var maxLon = Double.NaN
        for (bound in bounds) {
            if (minLon.isNaN() || bound.west() < minLon) {
                minLon = bound.west()
            }
            if (maxLon.isNaN() || bound.east() > maxLon) {
                maxLon = bound.east()
            }
            if (maxLat.isNaN() || bound.north() > maxLat) {
                maxLat = bound.north()
            }
            if (minLat.isNaN() || bound.south() < minLat) {
                minLat = bound.south()
            }
        }
        return BoundingBox.fromLngLats(minLon, minLat, maxLon, maxLat)
    }

    /**
     * Returns the point where the line from [outside] to [inside] crosses an edge (west, east, north, south)
     * of the bounding box, or null if none lies within the bounds.
     */
    fun boundaryPoint(outside: Point, inside: Point): Point? {
        // Edges are tried in the order west, east, north, south. A crossing whose other coordinate
        // falls outside the box, as near a corner, is rejected and the next edge is tried.
        if (outside.longitude() < bounds.west()) {
            val tempPoint = Point.fromLngLat(
                bounds.west(),
                interpolate(
                    outside.longitude(),
                    outside.latitude(),
                    inside.longitude(),
                    inside.latitude(),
                    bounds.west()
                )
            )
            if (contains(tempPoint)) {
                return tempPoint
            }
        }
        if (outside.longitude() > bounds.east()) {
            val tempPoint = Point.fromLngLat(
                bounds.east(),
                interpolate(
                    outside.longitude(),
                    outside.latitude(),
                    inside.longitude(),
                    inside.latitude(),
                    bounds.east()
                )
            )
            if (contains(tempPoint)) {
                return tempPoint
            }
        }
        // For north and south the roles swap: latitude is the known coordinate and longitude is
        // interpolated.
        if (outside.latitude() > bounds.north()) {
            val tempPoint = Point.fromLngLat(
                interpolate(
                    outside.latitude(),
                    outside.longitude(),
                    inside.latitude(),
                    inside.longitude(),
                    bounds.north()
                ),
                bounds.north()
            )
            if (contains(tempPoint)) {
                return tempPoint
            }
        }
        if (outside.latitude() < bounds.south()) {
            val tempPoint = Point.fromLngLat(
                interpolate(
                    outside.latitude(),
                    outside.longitude(),
                    inside.latitude(),
                    inside.longitude(),
                    bounds.south()
                ),
                bounds.south()
            )
            if (contains(tempPoint)) {
                return tempPoint
            }
        }
        return null
    }

    /**
     * Linear interpolation: the y value at x3 on the line through (x1, y1) and (x2, y2). Example:
     * (0, 0), (10, 20) and x3 = 5 give 10.
     */
    private fun interpolate(x1: Double, y1: Double, x2: Double, y2: Double, x3: Double): Double {
        // From boundaryPoint, x3 never equals x1. If x2 equals x1 the result is infinite or NaN,
        // which contains rejects.
        return (x3 - x1) * ((y2 - y1) / (x2 - x1)) + y1
    }
}

/*
 * Checks clipping of GeoJSON geometries and features to the box from (0, 0) to (10, 10) in
 * longitude and latitude. Crossing points are inserted where a line meets an edge. A line that
 * leaves and re-enters splits into a MultiLineString. Features outside the box are dropped.
 */
package app.geo.bounds

import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoJsonClipperTest {

    private val clipper = GeoJsonClipper(BoundingBox.fromLngLats(0.0, 0.0, 10.0, 10.0))

    private fun line(vararg points: Pair<Double, Double>) = LineString.fromLngLats(points.map { Point.fromLngLat(it.first, it.second) })

    private fun coords(points: List<Point>) = points.map { it.longitude() to it.latitude() }

    @Test
    fun lineEnteringTheBoxStartsOnTheEdge() {
        // The segment from x = -10 to 5 crosses x = 0 at y = 5, and that crossing replaces the
        // outside start.
        val clipped = clipper.clip(line(-10.0 to 5.0, 5.0 to 5.0), null, null) as LineString
        assertEquals(listOf(0.0 to 5.0, 5.0 to 5.0), coords(clipped.coordinates()))
    }

    @Test
    fun lineLeavingAndComingBackGivesTwoParts() {
        // The line leaves through x = 10 at y = 5 and comes back at y = 8. The outside points (15,
        // 5) and (15, 8) disappear, and the line becomes two parts.
        val clipped = clipper.clip(line(5.0 to 5.0, 15.0 to 5.0, 15.0 to 8.0, 5.0 to 8.0), null, null) as MultiLineString
        assertEquals(listOf(listOf(5.0 to 5.0, 10.0 to 5.0), listOf(10.0 to 8.0, 5.0 to 8.0)), clipped.coordinates().map { coords(it) })
    }

    @Test
    fun stepAcrossTheWholeBoxKeepsItsCrossings() {
        // Both ends are outside, yet the segment passes through, so both crossings become the
        // clipped line.
        val clipped = clipper.clip(line(-5.0 to 5.0, 15.0 to 5.0), null, null) as LineString
        assertEquals(listOf(0.0 to 5.0, 10.0 to 5.0), coords(clipped.coordinates()))
    }

    @Test
    fun featureOutsideIsDroppedAndInsideGetsTheId() {
        assertNull(clipper.clip(Feature.fromGeometry(Point.fromLngLat(20.0, 5.0)), "a", null))
        // A point on the corner counts as inside, so the edges are inclusive. The second and third
        // arguments become the feature's id and its "color" property.
        val kept = clipper.clip(Feature.fromGeometry(Point.fromLngLat(10.0, 10.0)), "a", "#ff0000") as Feature
        assertEquals("a", kept.id())
        assertEquals("#ff0000", kept.getStringProperty("color"))
        assertTrue(clipper.contains(Point.fromLngLat(0.0, 0.0)))
    }
}

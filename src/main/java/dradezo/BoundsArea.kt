package dradezo

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Polygon
import kotlin.math.abs
import kotlin.math.sin

/** The box as a closed polygon ring. */
fun BoundingBox.toGeometry(): Polygon {
    val sw = southWest
    val ne = northEast
    val ring = listOf(sw, ApiLocation(sw.latitude, ne.longitude), ne, ApiLocation(ne.latitude, sw.longitude), sw)
    return Polygon.builder().coordinates(listOf(ring)).build()
}

/** The area of the polygon's outer ring on the earth's sphere, in square meters. */
fun Polygon.area(): Double {
    val ring = coordinates?.firstOrNull() ?: return 0.0
    var sum = 0.0
    for (i in 0 until ring.size - 1) {
        val a = ring[i]
        val b = ring[i + 1]
        sum += Math.toRadians(b.longitude - a.longitude) * (2 + sin(Math.toRadians(a.latitude)) + sin(Math.toRadians(b.latitude)))
    }
    return abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2)
}

private const val EARTH_RADIUS = 6378137.0

/*
 * Checks how RouteMatcher snaps fixes onto a route, and RouteMatching's allowed distance from it.
 * A match carries onRoute, the distance to the route, whether an earlier fix on the same matcher
 * was on route, and a location that is either snapped or the raw fix.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouteMatcherTest {

    // A route 1.1 km due north in ten legs of 0.001° (about 111 m), one feature each as a navigation route has them.
    private val route = GeoJsonUtils.merge((0..9).map { i -> LineString.builder().coordinates(listOf(ApiLocation(47.0 + i * 0.001, 11.0), ApiLocation(47.001 + i * 0.001, 11.0))).build() })

    /**
     * Only position and time are set, so speed and accuracy stay unset.
     */
    private fun fix(lat: Double, lng: Double) = Location("gps").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }

    @Test
    fun aFixBesideTheRouteIsSnappedOntoIt() {
        val match = RouteMatcher(route).match(fix(47.0052, 11.0001))
        assertTrue(match.onRoute)
        // 0.0001° of longitude at 47°N is 111195 × cos 47° × 0.0001 ≈ 7.6 m.
        assertEquals(7.6f, match.distanceToRoute, 0.5f)
        assertEquals(11.0, match.location.longitude, 1e-6)
        // The snapped point moves only east-west, since the legs run due north.
        assertEquals(47.0052, match.location.latitude, 1e-5)
    }

    @Test
    fun aFarFixIsOffRouteAndKeepsItsRawPosition() {
        val matcher = RouteMatcher(route)
        // One matcher serves both fixes, because wasEverOnRouteBefore depends on this earlier
        // match.
        assertTrue(matcher.match(fix(47.0052, 11.0)).onRoute)
        val raw = fix(47.0053, 11.02)
        val match = matcher.match(raw)
        assertFalse(match.onRoute)
        assertTrue(match.wasEverOnRouteBefore)
        assertEquals(1517f, match.distanceToRoute, 5f)
        // Off the route, the very same Location object comes back, not a snapped copy.
        assertSame(raw, match.location)
    }

    @Test
    fun allowedDistanceGrowsWithSpeedAccuracyAndManualInput() {
        val fast = fix(47.0, 11.0).apply { speed = 9f; accuracy = 15f }
        // A fix with no speed or accuracy is allowed 20 m. A speed of 9 m/s, 15 m accuracy, a path
        // and manual input together raise that to 192 m.
        assertEquals(20f, RouteMatching.distanceToMatchOnRoute(fix(47.0, 11.0)), 0f)
        assertEquals(192f, RouteMatching.distanceToMatchOnRoute(fast, com.zendelix.sdk.objects.geojson.edit.WayType.PATH,
            com.zendelix.sdk.objects.geojson.edit.InputType.MANUAL), 0.01f)
    }
}

/*
 * Checks that RouteCourseManager matches each incoming fix against its route and reports a
 * RouteCourse to its listeners. In latestLocations a close fix is replaced by its snapped
 * position, while a far fix is kept as it came. The course arrives asynchronously, so feed waits
 * for it.
 */
package com.zendelix.navigation

import android.location.Location
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.tracking.TrackingState
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouteCourseManagerTest {

    private val courses = mutableListOf<RouteCourse>()
    private val manager = RouteCourseManager(RuntimeEnvironment.getApplication(), true, TrackingState()).apply {
        registerListener(object : RouteCourseManager.Listener {
            override fun onRouteChanged(previousRoute: GeoJson?, currentRoute: GeoJson?, finishReached: Boolean) {}
            override fun onRouteCourseUpdated(routeCourse: RouteCourse) { courses += routeCourse }
        })
        // The route is ten 0.001° legs running north from 47°N, 11°E, set directly as the
        // routeMatcher.
        routeMatcher = RouteMatcher(GeoJsonUtils.merge((0..9).map { i -> LineString.builder().coordinates(listOf(ApiLocation(47.0 + i * 0.001, 11.0), ApiLocation(47.001 + i * 0.001, 11.0))).build() }))
    }

    /**
     * Counts the courses so far and hands over one fix. It then pumps the main looper for up to
     * 200 rounds of 10 ms until a new course arrives, and fails otherwise.
     */
    private fun feed(lat: Double, lng: Double): RouteCourse {
        val before = courses.size
        manager.onLocationsUpdated(listOf(Location("gps").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }))
        repeat(200) {
            if (courses.size > before) return courses.last()
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("no route course")
    }

    @Test
    fun navigationFollowsTheRouteAndReportsAFarFixAsOffRoute() {
        // 0.0001° of longitude at 47° is about 7.6 m off the route, close enough to match.
        val onRoute = feed(47.0032, 11.0001)
        assertTrue(onRoute.onRoute)
        // The route is ten legs of about 111.2 m each.
        assertEquals(1112f, onRoute.routeDistance, 5f)
        // The recorded track gets the fix snapped onto the route.
        assertEquals(11.0, manager.latestLocations.last().longitude, 1e-9)

        // 0.02° east is about 1517 m off, while the earlier match keeps wasEverOnRouteBefore true.
        val off = feed(47.0042, 11.02)
        assertFalse(off.onRoute)
        assertTrue(off.wasEverOnRouteBefore)
        assertEquals(11.02, manager.latestLocations.last().longitude, 1e-9)
    }
}

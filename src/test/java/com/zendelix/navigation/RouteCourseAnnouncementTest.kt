/*
 * Checks RouteCourse's announcement timing, remaining distance and finish detection on a small
 * GeoJSON route parsed with the shared mapper. Each course is built from a RouteMatcher match of
 * one fix, the STARTED state and a data bundle whose current and average speeds are equal.
 */
package com.zendelix.navigation

import android.location.Location
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouteCourseAnnouncementTest {

    // 111 m north, a left turn, 114 m east to the finish, as the navigation server sends a route.
    private fun crossing(lng: Double, lat: Double, code: String) =
        """{"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{"type":"crossing","announcement":{"sign":{"code":"$code"},"outputChannels":["speech"]}}}"""

    private val route: GeoJsonFeatureCollection = ObjectMappers.getSharedMapper().readValue(
        """{"type":"FeatureCollection","features":[
        {"type":"Feature","geometry":{"type":"LineString","coordinates":[[11.0,47.0],[11.0,47.001]]},"properties":{}},
        ${crossing(11.0, 47.001, "left90")},
        {"type":"Feature","geometry":{"type":"LineString","coordinates":[[11.0,47.001],[11.0015,47.001]]},"properties":{}},
        ${crossing(11.0015, 47.001, "finish")}]}""", GeoJsonFeatureCollection::class.java)

    /**
     * Latitude comes before longitude here, while GeoJSON coordinates list longitude first.
     */
    private fun course(lat: Double, lng: Double, speed: Double) = RouteCourse(
        route, RouteMatcher(route).match(Location("gps").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }),
        TrackRecorder.RecorderState.STARTED, DataCollectorBundle().apply { currentSpeed = speed; averageSpeed = speed })

    @Test
    fun theTurnAheadIsAnnouncedElevenToSixteenSecondsBefore() {
        // 0.0004° of latitude is about 44.5 m, leaving 111.2 − 44.5 = 66.7 m to the turn. At 5 m/s
        // that takes 13.3 s.
        val course = course(47.0004, 11.0, 5.0)
        val next = course.nextCrossing(OutputChannel.SPEECH)!!
        assertEquals(Sign.Code.LEFT_90, next.crossing.announcement.sign.code)
        assertEquals(66.7f, next.distance, 1f)
        assertTrue(course.shouldAnnounceBeforeCrossing(next))
        assertFalse(course.shouldAnnounceAtCrossing(next))
        // The 66.7 m to the turn plus the east leg, 0.0015° × 111195 × cos 47° ≈ 113.7 m, gives
        // about 180.4 m.
        assertEquals(180.5f, course.remainingDistance, 2f)
        assertEquals(course.routeDistance - course.remainingDistance, course.coveredDistance, 0.01f)
        assertFalse(course.finishReached)
        // At half the speed the turn is 26 s away: too early.
        assertFalse(course(47.0004, 11.0, 2.5).let { it.shouldAnnounceBeforeCrossing(it.nextCrossing()!!) })
    }

    @Test
    fun withoutSpeedTheDistanceDecides() {
        // With zero speed no time can be worked out, so remainingTimeMillis is null. The 66.7 m
        // alone still calls for the announcement before the turn.
        val course = course(47.0004, 11.0, 0.0)
        val next = course.nextCrossing()!!
        assertTrue(course.shouldAnnounceBeforeCrossing(next))
        assertFalse(course.shouldAnnounceAtCrossing(next))
        assertEquals(null, course.remainingTimeMillis)
    }

    @Test
    fun closeToTheFinishItCountsAsReached() {
        // 0.0008° of longitude at 47° leaves about 60.7 m to the finish. At 12 m/s that is about 5
        // s and counts as reached; at 3 m/s it is about 20 s and does not.
        val course = course(47.001, 11.0007, 12.0)
        assertEquals(60f, course.remainingDistance, 2f)
        assertTrue(course.finishReached)
        assertFalse(course(47.001, 11.0007, 3.0).finishReached)
    }
}

/*
 * Checks that buildPayload turns a recorded tour path into a hiking exercise with distance,
 * elevation gain, speed and heart rate per segment. When no segment spans any time, the result is
 * null.
 */
package app.healthconnect

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HealthConnectPayloadBuilderTest {

    // A recorded segment: a line 0.01° north (1112 m), its fix times and heart rates.
    private fun segment(fromLat: Double, times: String, extra: String = "") = Segment.builder().from(
        ObjectMappers.getSharedMapper().readValue("""{"type":"FeatureCollection","features":[{"type":"Feature",
        "geometry":{"type":"LineString","coordinates":[[11.0,$fromLat,1000.0],[11.0,${fromLat + 0.01},1100.0]]},
        "properties":{"times":[$times]$extra}}]}""", GeoJsonFeatureCollection::class.java)).build()

    /**
     * extra is pasted into the JSON properties after times, so it must begin with a comma.
     */
    private fun build(vararg segments: Segment) =
        HealthConnectPayloadBuilder.buildPayload("t1", TourPath.builder().segments(segments.toList()).build(), RuntimeEnvironment.getApplication())

    @Test
    fun aFinishedTrackBecomesOneHikeWithItsSegments() {
        // The segment with a single time is dropped, leaving two. The exercise runs from the first
        // time, 1000, to the last, 1,300,000. The first segment's speed is 1112 m over (601,000 −
        // 1000) ms = 600 s. Only the 120 reading at 601,000 ms remains of its heart rates.
        val payload = build(
            segment(47.0, "1000,601000", ""","heartrates":[0.5,120.0]"""),
            segment(47.01, "650000"),
            segment(47.01, "700000,1300000"))!!
        assertEquals("t1", payload.localId)
        assertEquals(1000L, payload.exercise!!.start)
        assertEquals(1300000L, payload.exercise!!.end)
        assertEquals("hiking", payload.exercise!!.type)
        val first = payload.segments!![0]
        assertEquals(2, payload.segments!!.size)
        assertEquals(1112.0, first.distance!!, 1.0)
        assertEquals(100.0, first.elevationGain!!, 0.5)
        assertEquals(1112.0 / 600, first.speed!![0].speed, 0.01)
        assertEquals(listOf(601000L to 120.0), first.heartRate!!.map { it.time to it.heartrate })
        // The segment given without heart rates has none in the payload.
        assertNull(payload.segments!![1].heartRate)
    }

    @Test
    fun withoutATimeSpanThereIsNothingToExport() {
        // One segment has a single time and the other starts and ends at 5000, so no time passes
        // and nothing is exported.
        assertNull(build(segment(47.0, "1000"), segment(47.0, "5000,5000")))
    }
}

/*
 * Checks elevation statistics and resampling on a three-point track heading north whose last point
 * has a NaN altitude.
 */
package app.geo

import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElevationCalculatorTest {

    // Three points 0.01° of latitude (about 1112 m) apart, climbing and descending.
    private val track = listOf(ApiLocation(47.0, 11.0, 1000.0), ApiLocation(47.01, 11.0, 1200.0), ApiLocation(47.02, 11.0, Double.NaN))

    @Test
    fun statsTakeAltitudesAndLengthFromTheTrack() {
        // The NaN altitude is left out of the minimum and maximum. Distances start at 0 and add
        // about 1112 m per point. A point with no altitude at all gives no minimum.
        val stats = ElevationCalculator.stats(track, null)
        assertEquals(1000.0, stats.getMinAltitude(), 0.0)
        assertEquals(1200.0, stats.getMaxAltitude(), 0.0)
        assertEquals(2224.0, stats.getDistance(), 2.0)
        assertEquals(listOf(0.0, 1112.0, 2224.0), stats.getDistances().map { Math.round(it).toDouble() })
        assertFalse(ElevationCalculator.stats(listOf(ApiLocation(47.0, 11.0)), null).hasMinAltitude())
    }

    @Test
    fun resampleSpacesPointsEvenlyAndKeepsTheEnds() {
        // resample(points, count, minimum step): 5 points over 1112 m lie about 278 m apart. The
        // second point sits a quarter of the way along, at 47.0025° and 1000 + 200/4 = 1050 m.
        val points = ElevationCalculator.resample(track.take(2), 5, 1)
        assertEquals(5, points.size)
        assertEquals(47.0025, points[1].latitude, 1e-9)
        assertEquals(1050.0, points[1].altitude, 1e-6)
        assertEquals(47.01, points.last().latitude, 1e-9)
        // A minimum step longer than the track's spacing thins the points out (0, 500, 1000 m and the end).
        assertEquals(4, ElevationCalculator.resample(track.take(2), 5, 500).size)
        // A single point is returned as it is.
        assertTrue(ElevationCalculator.resample(track.take(1), 5, 1).size == 1)
    }
}

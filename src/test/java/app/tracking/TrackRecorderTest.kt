/*
 * Drives TrackRecorder through start, pause and stop while feeding simulated GPS fixes into the
 * Robolectric LocationManager. Each fix is preceded by ten seconds of idle main-looper time, so
 * fix times and the looper clock advance together. The listener keeps only the newest state list,
 * data bundle and location list, and the asserts read those. Location permission must be granted
 * before start, or the recorder stays stopped.
 */
package app.tracking

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import com.zendelix.datacollector.DataCollectorBundle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackRecorderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the new state of each change is kept, in the order the changes happen.
     */
    private val states = mutableListOf<TrackRecorder.RecorderState>()
    private var data = DataCollectorBundle()
    private var points = listOf<Location>()

    /**
     * Each call builds a fresh recorder on a new TrackingState with the capturing listener
     * attached.
     */
    private fun recorder() = TrackRecorder(app, TrackingState()).apply {
        addListener(object : TrackRecorder.TrackingListener {
            override fun onStateChanged(previousState: TrackRecorder.RecorderState, currentState: TrackRecorder.RecorderState) { states += currentState }
            override fun onDataUpdated(data: DataCollectorBundle) { this@TrackRecorderTest.data = data }
            override fun onLocationsUpdated(locations: List<Location>) { points = locations.toList() }
            override fun onTrackingThresholdCrossed(lowSpeed: Boolean) {}
            override fun onGPSSignalStateChanged(isGPSSignalLost: Boolean, gpsProviderEnabled: Boolean) {}
        })
    }

    // Fixes 50 m apart heading north, 10 s apart, each 10 m higher.
    private fun gps(i: Int, start: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // At 111195 m per degree of latitude, i * 50 / 111195 is a 50 m step north per fix.
            latitude = 47.0 + i * 50 / 111195.0; longitude = 11.0; altitude = 1000.0 + 10 * i
            accuracy = 5f; speed = 5f; time = start + i * 10_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // Runs the queued location callbacks so the recorder sees this fix before the next one
        // arrives.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordingSumsDistanceAndAscentOfTheGpsFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val recorder = recorder()
        recorder.start()
        // Fix times start from here and grow by 10 s per fix.
        val start = System.currentTimeMillis()
        (0..5).forEach { gps(it, start) }
        // The altitude passes a moving average (1000, 1005, ... 1025); the recount sums every rise.
        recorder.calculateElevationTotals()
        // The fix sent while paused counts neither toward the distance nor toward the locations.
        recorder.pause()
        gps(6, start)
        // Six fixes make five 50 m legs, so 5 × 50 = 250 m.
        assertEquals(250.0, data.totalDistance, 1.0)
        assertEquals(25.0, data.totalAscent, 0.01)
        assertEquals(0.0, data.totalDescent, 0.0)
        // The filtered altitude rises 5 m every 10 s, and the smoothed climb rate reaches its 30 m per minute.
        assertEquals(30.0, data.climbRate, 1.5)
        recorder.stop()
        // start, pause and stop each report one change, three in all.
        assertEquals(listOf(TrackRecorder.RecorderState.STARTED, TrackRecorder.RecorderState.PAUSED, TrackRecorder.RecorderState.STOPPED), states)
        assertEquals(250.0, data.totalDistance, 1.0)
        // The last location is fix 5, at 250 m north, not the fix sent while paused.
        assertEquals(47.0 + 250 / 111195.0, points.last().latitude, 1e-6)
    }

    @Test
    fun withoutLocationPermissionNothingStarts() {
        val recorder = recorder()
        recorder.start()
        // Without the permission, start reports no change and the state stays STOPPED.
        assertEquals(TrackRecorder.RecorderState.STOPPED, recorder.state)
    }
}

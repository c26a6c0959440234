/*
 * Shows a track recorder's running figures as plain text in a scrolling view. While started, the
 * fragment binds to the recorder service, registers itself as its listener once connected, and
 * unregisters and unbinds in onStop. State, point count and GPS loss are stored from their own
 * callbacks and appear only when the next data update rewrites the whole text.
 */
package debug

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/** The recorder's live figures as plain text, for checking a recording in the field. */
class DebugFragment : MapModuleFragment(), TrackRecorder.TrackingListener {

    private var textView: TextView? = null
    private var service: TrackRecorderService? = null
    private var state: TrackRecorder.RecorderState? = null
    private var points = 0
    private var gpsLost = false

    /**
     * The binder is cast to the service's local binder, so the service must run in this process;
     * the fragment registers as listener only after this connection arrives.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as TrackRecorderService.LocalBinder).service.also { it.registerCoordinatorListener(this@DebugFragment) }
        }

        // Only drops the reference; the unbind still happens in onStop.
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    /**
     * The text view is kept in a field so data updates can write to it; it stays empty until the
     * first update.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply { addView(TextView(context).also { textView = it; it.setPadding(32, 32, 32, 32) }) }

    override fun onStart() {
        super.onStart()
        requireContext().bindService(Intent(requireContext(), TrackRecorderService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unregisters before unbinding so the service no longer calls back into a stopped fragment;
     * when the connection never came up, service is null and only the unbind runs.
     */
    override fun onStop() {
        service?.unregisterCoordinatorListener(this)
        service = null
        requireContext().unbindService(connection)
        super.onStop()
    }

    /**
     * Only stored; it reaches the screen with the next onDataUpdated.
     */
    override fun onStateChanged(previousState: TrackRecorder.RecorderState, currentState: TrackRecorder.RecorderState) {
        state = currentState
    }

    /**
     * Rebuilds the whole text as one "label: value" line per figure; a null value prints as null.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        textView?.text = listOf(
            "state" to state, "points" to points, "gps lost" to gpsLost, "distance m" to data.totalDistance,
            "moved m" to data.movedDistance, "ascent m" to data.totalAscent, "descent m" to data.totalDescent,
            "altitude m" to data.currentAltitude, "speed m/s" to data.currentSpeed, "average m/s" to data.averageSpeed,
            "recorded ms" to data.recordedMilliseconds, "moved ms" to data.movedMilliseconds, "paused ms" to data.pausedMilliseconds,
            "accuracy m" to data.gpsAccuracy, "signal" to data.gpsSignalStrength, "position" to "${data.latitude}, ${data.longitude}"
        ).joinToString("\n") { "${it.first}: ${it.second}" }
    }

    /**
     * Only the number of locations is kept, shown as points.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        points = locations.size
    }

    override fun onTrackingThresholdCrossed(lowSpeed: Boolean) {}

    override fun onGPSSignalStateChanged(isGPSSignalLost: Boolean, gpsProviderEnabled: Boolean) {
        gpsLost = isGPSSignalLost
    }
}

/*
 * Connects wearable requests to a locally bound TrackRecorderService. buildPayload binds the
 * service lazily. The service then pushes its recorder state, data bundle and location list into
 * this handler through listener callbacks, and buildPayload turns those cached values into a JSON
 * status with validity and refresh timings. Start, pause and stop requests are posted to the main
 * looper. If a request arrives before the service is bound, it is parked in pendingPackage and
 * pendingHandler and replayed from onServiceConnected. Track points are synced by timestamp, and a
 * tracking-results LiveData is observed to keep the current track.
 */
package app.wear.sync

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.tracking.TrackRecorder
import app.tracking.TrackRecorder.RecorderState
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.trackrecorder.RecorderTemplates.TrackingResults
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import app.permissions.PermissionHelper
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject
import app.location.LocationHelper
import app.extensions.observeForeverOnce
import app.livedata.UserProfileLoader

/**
 * Acts as recorder listener and route listener at once, so every value it serves comes from
 * callbacks the bound service makes.
 */
class WearTrackHandler : BaseWearHandler("track_recorder"),
    TrackRecorder.TrackingListener,
    RouteCourseManager.Listener {
    private var handler: Handler? = null
    /**
     * Saved by bindTrackService so onServiceConnected has a context for replaying a parked
     * request; null until the first bind.
     */
    private var context: Context? = null
    private var service: TrackRecorderService? = null
    /**
     * Latest values reported by the service; each stays null until its callback first fires, and
     * buildPayload falls back to an idle payload while bundle or recordingState is null.
     */
    private var locations: List<Location>? = null
    private var bundle: DataCollectorBundle? = null
    private var recordingState: RecorderState? = null
    private var track: Track? = null
    private var stateLiveData: LiveData<TrackingResults?>? = null

    /**
     * Holds a request received while no service was bound; handleRequest sets it to null once it
     * runs against a live service.
     */
    var pendingPackage: DataPackage? = null
        private set
    var pendingHandler: RequestHandler? = null
        private set

    /**
     * Builds one of two payload shapes: full recording data with short validity while STARTED or
     * PAUSED, or an idle flag pair with long validity otherwise; returns null only if JSON
     * building throws.
     */
    override fun buildPayload(context: Context): ByteArray? {
        // Make sure the bind was performed.
        if (service == null) {
            // Binding completes asynchronously, so this call still answers from whatever is
            // cached, usually the idle payload.
            bindTrackService(context)
        }
        try {
            val json = JSONObject()
            json.put("modelId", modelId)
            val isRecording: Boolean
            val isPaused: Boolean
            val bundle = bundle
            if (bundle != null && recordingState != null) {
                json.put("duration", bundle.trackedMilliseconds)
                isRecording = recordingState == RecorderState.STARTED
                isPaused = recordingState == RecorderState.PAUSED
                // Only the two active states take this branch and return early; STOPPED or any
                // other state falls through to the idle defaults below.
                if (isRecording || isPaused) {
                    json.put("recording", isRecording)
                    json.put("paused", isPaused)
                    json.put("valid", 20000)
                    json.put("valid_ambient", 90000)
                    json.put("update_after", 5000)
                    json.put("length", bundle.totalDistance)
                    // JSONObject rejects NaN numbers with a JSONException, so an unknown ascent is
                    // sent as 0 instead of failing the whole payload.
                    if (!bundle.totalAscent.isNaN()) {
                        json.put("height_gain", bundle.totalAscent)
                    } else {
                        json.put("height_gain", 0)
                    }
                    if (!bundle.totalDescent.isNaN()) {
                        json.put("height_loss", bundle.totalDescent)
                    } else {
                        json.put("height_loss", 0)
                    }

                    // Add track point information if available.
                    val trackPoints = locations
                    if (trackPoints != null) {
                        json.put("track_point_count", trackPoints.size)
                        // If the location list is not empty, add the start and end time of the track.
                        if (!trackPoints.isEmpty()) {
                            // The list is taken as chronological, so its first and last elements
                            // give the start and end times.
                            val first = trackPoints[0]
                            json.put("track_start_time", first.time)
                            val last = trackPoints[trackPoints.size - 1]
                            json.put("track_end_time", last.time)
                        }
                    }

                    return json.toString().toByteArray()
                } else {
                    json.put("recording", false)
                    json.put("paused", false)
                }
            } else {
                // Cannot give proper data yet.
                json.put("recording", false)
                json.put("paused", false)
            }
            // Default validity values when nothing is being recorded.
            json.put("valid", 10 * 60 * 1000)
            json.put("valid_ambient", 10 * 60 * 1000)
            json.put("update_after", 5 * 60 * 1000)
            return json.toString().toByteArray()
        } catch (e: JSONException) {
            // On a JSON error the method falls through and returns null.
            e.printStackTrace()
        }
        return null
    }

    private fun handleRequest(
        requestPackage: DataPackage,
        context: Context,
        requestHandler: RequestHandler
    ) {
        val _service = service
        // Without a bound service the request is parked; onServiceConnected replays it later
        // through handleRequestOnMain.
        if (_service == null) {
            pendingPackage = requestPackage
            pendingHandler = requestHandler
            return
        }

        pendingPackage = null
        val payload = StringPayload(requestPackage.payload)

        // A payload string other than these three sends no response at all.
        when (payload.string) {
            "start" -> {
                // Registers the profile loader, then takes a single profile value and unregisters
                // inside the callback, so the start reply waits for that value.
                UserProfileLoader.getInstance(context.applicationContext as Application).register()
                UserProfileLoader.getInstance(context.applicationContext as Application)
                    .observeForeverOnce { profile: User? ->
                        UserProfileLoader.getInstance(context.applicationContext as Application).unregister()
                        if (profile != null) {
                            // First check if location permission is granted and location services enabled.
                            if (PermissionHelper.hasLocationPermission(context) && LocationHelper.isLocationEnabled(context)) {
                                _service.startRouteCourse()
                                requestHandler.sendResponse(requestPackage, StringPayload("OK"))
                            } else {
                                /* Location permission is not granted or location services are not enabled.
                                   Cannot start recording
                                 */
                                requestHandler.sendResponse(requestPackage, StringPayload("ERROR"))
                            }
                        } else {
                            // No user logged in. Cannot start.
                            requestHandler.sendResponse(
                                requestPackage,
                                StringPayload("LOGIN_REQUIRED")
                            )
                        }
                    }
            }
            "pause" -> {
                _service.pauseRouteCourse()
                requestHandler.sendResponse(requestPackage, StringPayload("OK"))
            }
            "stop" -> {
                _service.stopRouteCourse()
                requestHandler.sendResponse(requestPackage, StringPayload("OK"))
            }
        }
    }

    /**
     * startService before bindService keeps the service alive after unbinding; BIND_AUTO_CREATE
     * creates it if it is not yet running.
     */
    fun bindTrackService(context: Context) {
        // Bind the TrackService here.
        handler = Handler(Looper.getMainLooper())
        this.context = context
        val intent = Intent(context, TrackRecorderService::class.java)
        context.startService(intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStateChanged(
        previousRecorderState: RecorderState,
        recorderState: RecorderState
    ) {
        recordingState = recorderState
        // Only the STOPPED to STARTED transition marks a new track, so only then is the results
        // LiveData re-observed; pause and resume keep the current observer.
        if (previousRecorderState === RecorderState.STOPPED && recorderState === RecorderState.STARTED) {
            // A new track was started; observe its state.
            observeStateOnMain()
        }
        notifyDataChanged()
    }

    /**
     * Unneeded listener callbacks are left empty.
     */
    override fun onTrackingThresholdCrossed(thresholdCrossed: Boolean) {}
    override fun onDataUpdated(data: DataCollectorBundle) {
        bundle = data
    }

    /**
     * The list is stored as passed; later reads in buildPayload and sendTrackPoints see this
     * reference.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        this.locations = locations
    }

    override fun onGPSSignalStateChanged(lost: Boolean, previouslyLost: Boolean) {}

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        routeWasResumed: Boolean
    ) {
        notifyDataChanged()
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {}

    /**
     * The request payload must be a decimal millisecond timestamp. A null string fails at !! and a
     * non-numeric one fails in toLong, both by throwing.
     */
    fun sendTrackPoints(requestPackage: DataPackage, requestHandler: RequestHandler) {
        val lastSyncString = StringPayload(requestPackage.payload).string
        val since = lastSyncString!!.toLong()

        // Start observing the track state if no track is known yet.
        if (track == null) {
            observeStateOnMain()
        }

        // With no locations reported yet, the method returns without sending any response.
        val trackPoints = locations ?: return  // No location data fetched yet
        val syncPoints: MutableList<TrackSyncRequest.TrackSyncPointPayload> = ArrayList()
        for (point in trackPoints) {
            // Only send points that were added after the given time stamp.
            if (point.time > since) {
                val payload = TrackSyncRequest.TrackSyncPointPayload(point.time)
                payload.lat = point.latitude
                payload.lon = point.longitude
                payload.timestamp = point.time
                syncPoints.add(payload)
            }
        }
        val syncPayload = TrackSyncRequest.TrackSyncPayload(syncPoints)
        requestHandler.sendResponse(requestPackage, syncPayload)
    }

    /**
     * A single observer instance lets removeObserver detach exactly what observeForever attached
     * earlier.
     */
    private val stateObserver = Observer { state: TrackingResults? -> onStateUpdated(state) }

    private fun onStateUpdated(state: TrackingResults?) {
        track = state?.track
    }

    fun observeStateOnMain() {
        // LiveData.observeForever and removeObserver must run on the main thread, so the
        // re-subscription is posted there.
        Handler(Looper.getMainLooper()).post { observeStateLiveData() }
    }

    /**
     * The old subscription is dropped and track is reset before attaching, so a stale track never
     * outlives a new results stream; if service is null, nothing is observed.
     */
    private fun observeStateLiveData() {
        stateLiveData?.removeObserver(stateObserver)
        track = null
        stateLiveData = service?.getTrackingResults()
        stateLiveData?.observeForever(stateObserver)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder is cast to the service's LocalBinder to reach the service object
            // directly.
            this@WearTrackHandler.service = (service as TrackRecorderService.LocalBinder).service
            this@WearTrackHandler.service?.registerCoordinatorListener(this@WearTrackHandler)
            this@WearTrackHandler.service?.registerRouteListener(this@WearTrackHandler)

            // Handle pending request.
            val _pendingPackage = pendingPackage
            val _context = context
            // A parked request is replayed only if bindTrackService has already stored a context.
            if (_pendingPackage != null && _context != null) {
                handleRequestOnMain(_pendingPackage, _context, pendingHandler!!)
            }
        }

        // Listeners are removed and the field is set to null, so requests arriving after a
        // disconnect are parked again until the next connection.
        override fun onServiceDisconnected(className: ComponentName) {
            service?.unregisterCoordinatorListener(this@WearTrackHandler)
            service?.unregisterRouteListener(this@WearTrackHandler)
            service = null
        }
    }

    /**
     * Routes every request through the main looper, so handleRequest and the LiveData calls it
     * reaches run on the main thread.
     */
    fun handleRequestOnMain(
        requestPackage: DataPackage,
        context: Context,
        requestHandler: RequestHandler
    ) {
        Handler(Looper.getMainLooper()).post { handleRequest(requestPackage, context, requestHandler) }
    }

}

package app.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.units.ConverterFactory
import com.zendelix.datacollector.DataCollectorBundle
import app.location.HighPriorityLocationLiveData
import app.location.LocationHelper
import app.location.MediumPriorityLocationLiveData
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Records a track from location updates.
 *
 * Every second the collected data is summed up and the listeners are notified.
 *
 * Listener interface is notified when the tracker's state changes, or when it has new data available.
 */
class TrackRecorder(
  val context: Context,
  private val config: TrackingState,
) : Observer<Location?> {

  /**
   * Client listener for tracking state changes
   */
  interface TrackingListener {
    fun onStateChanged(previousState: RecorderState, currentState: RecorderState)

    /**
     * Called when data for the current session has been updated, such as speed.
     * Used to display UI updates.
     */
    fun onDataUpdated(data: DataCollectorBundle)

    /**
     * Called when a new track point has been added. Used for map lines.
     */
    fun onLocationsUpdated(locations: List<Location>)

    /**
     * Called when the low speed threshold was crossed.
     * @param lowSpeed True when the smoothed speed fell below the slow speed threshold
     */
    fun onTrackingThresholdCrossed(lowSpeed: Boolean)

    /**
     * Called when the GPS signal is lost or found again
     */
    fun onGPSSignalStateChanged(isGPSSignalLost: Boolean, gpsProviderEnabled: Boolean)
  }

  /**
   * Checks if we're started or paused.
   */
  val isActive: Boolean
    get() = state == RecorderState.STARTED || state == RecorderState.PAUSED

  // Builds a bundle of the current data
  val dataBundle: DataCollectorBundle
    get() = buildBundle()

  // Data collector fields
  var gpsSignalLost = false

  var totalAscent = 0.0
  var totalDescent = 0.0
  var totalDistance = 0.0
  var movedDistance = 0.0

  var minAltitude = 0.0
  var maxAltitude = 0.0

  var currentAltitude = 0.0
  private var cachedAltitude: Double? = null

  var currentSpeed = 0.0
  var maxSpeed = 0.0
  var averageSpeed = 0.0
  var totalAverageSpeed = 0.0

  var acceleration = 0.0

  var minutesPerMeter = 0.0
  var averageMinutesPerMeter = 0.0
  var metersPerMinute = 0.0
  var averageMetersPerMinute = 0.0

  var climbRate = 0.0

  var bearing = 0.0f

  // Time in milliseconds
  var recordedMilliseconds = 0L
  var trackedMilliseconds = 0L
  var movedMilliseconds = 0L
  var pausedMilliseconds = 0L

  // GPS signal accuracy in meters
  var gpsAccuracy = 0.0f
  var gpsSignalStrength = 0

  private var heartRateCount = 0
  var maxHeartRate = Double.NaN
  var averageHeartRate = Double.NaN

  // Used to filter out bad altitude reads
  private var altitudeFilter = MovingAverage(MAX_ALTITUDE_TAPS)
  private var speedFilter = MovingAverage(MAX_SPEED_TAPS)

  // Listener for updates
  private val listeners = ArrayList<TrackingListener>()
  var state: RecorderState = RecorderState.STOPPED
    private set

  enum class UpdatePriority {
    HIGH,    // Observe the high priority location source
    MEDIUM,  // Observe the medium priority location source
    NONE     // Observe no location source
  }

  enum class RecorderState {
    STARTED,
    PAUSED,
    STOPPED,
  }

  // Updates every second
  private val handler = Handler(Looper.getMainLooper())
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
  private var updateTask: Runnable? = null

  private var lastLocation: Location? = null
  private var lastAltitudeLocation: Location? = null
  private var lastTickTime = 0L
  private var lastFixTime = 0L

  private var pauseStartTime = 0L

  private var filter: TrackWriter? = null
  private val recentLocations = ArrayList<Location>()
  private var elevationCalculated = false
  private var lastElevationTime = 0L
  private var lowSpeed = true
  private var moving = false


  // Track points
  private val trackPoints = ArrayList<Location>()

  fun removeListener(listener: TrackingListener) {
    listeners.remove(listener)
  }

  /**
   * A new listener immediately gets the current data, points and speed state. Duplicate adds are
   * ignored.
   */
  fun addListener(listener: TrackingListener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener)
      listener.onDataUpdated(dataBundle)
      listener.onLocationsUpdated(trackPoints)
      listener.onTrackingThresholdCrossed(lowSpeed)
    }
  }

  private fun notifyDataUpdated() {
    val bundle = buildBundle()
    listeners.forEach { it.onDataUpdated(bundle) }
  }

  private fun notifyLocationsUpdated() {
    val locations = trackPoints
    listeners.forEach { it.onLocationsUpdated(locations) }
  }

  /**
   * Restores a previously recorded session and continues it in the given state
   * @param data Data to restore
   * @param locations Locations to restore to the track point list
   * @param state State to reset to
   */
  fun restore(data: DataCollectorBundle, locations: List<Location>, state: RecorderState) {
    // stop resets only when not already stopped, so reset is also called directly to clear the
    // fields.
    stop()
    reset()

    trackPoints.addAll(locations)

    totalAscent = data.totalAscent
    totalDescent = data.totalDescent
    totalDistance = data.totalDistance
    movedDistance = data.movedDistance

    minAltitude = data.minAltitude
    maxAltitude = data.maxAltitude

    currentAltitude = data.currentAltitude

    currentSpeed = data.currentSpeed
    maxSpeed = data.maxSpeed
    averageSpeed = data.averageSpeed
    totalAverageSpeed = data.totalAverageSpeed

    acceleration = data.acceleration

    minutesPerMeter = data.minutesPerMeter
    averageMinutesPerMeter = data.averageMinutesPerMeter
    metersPerMinute = data.metersPerMinute
    averageMetersPerMinute = data.averageMetersPerMinute

    climbRate = data.climbRate

    bearing = data.bearing

    trackedMilliseconds = data.trackedMilliseconds
    recordedMilliseconds = data.recordedMilliseconds
    movedMilliseconds = data.movedMilliseconds
    pausedMilliseconds = data.pausedMilliseconds

    gpsAccuracy = data.gpsAccuracy
    gpsSignalStrength = data.gpsSignalStrength

    averageHeartRate = data.averageHeartRate
    maxHeartRate = data.maxHeartRate

    // Refill the altitude filter from the latest track points
    altitudeFilter = MovingAverage(MAX_ALTITUDE_TAPS).apply {
      // Newest points are added first, until the filter holds up to 20 altitudes.
      for (loc in locations.asReversed()) {
        add(loc.altitude.toFloat())
        if (isFull()) break
      }
    }

    // Restart the state
    when (state) {
      RecorderState.STARTED -> {
        start()
      }
      // Going through start keeps the permission check and tick loop. If start returns early,
      // pause does nothing because the state is not STARTED.
      RecorderState.PAUSED -> {
        start()
        pause()
      }
      else -> { }
    }
  }

  /**
   * Fully reset all the fields and data to the default state.
   */
  private fun reset() {
    filter = null

    trackPoints.clear()

    lastLocation = null
    lastAltitudeLocation = null
    lastTickTime = 0
    lastFixTime = 0

    pauseStartTime = 0

    recentLocations.clear()
    elevationCalculated = false
    lowSpeed = true
    moving = false
    gpsSignalLost = false

    totalAscent = 0.0
    totalDescent = 0.0
    totalDistance = 0.0
    movedDistance = 0.0
    minAltitude = 0.0
    maxAltitude = 0.0
    currentAltitude = 0.0
    cachedAltitude = null
    currentSpeed = 0.0
    maxSpeed = 0.0
    averageSpeed = 0.0
    totalAverageSpeed = 0.0
    acceleration = 0.0
    minutesPerMeter = 0.0
    averageMinutesPerMeter = 0.0
    metersPerMinute = 0.0
    averageMetersPerMinute = 0.0
    climbRate = 0.0
    bearing = 0.0f
    recordedMilliseconds = 0L
    trackedMilliseconds = 0L
    movedMilliseconds = 0L
    pausedMilliseconds = 0L
    gpsAccuracy = 0.0f
    gpsSignalStrength = 0

    // Clear the filters
    altitudeFilter.reset()
    speedFilter.reset()

    maxHeartRate = Double.NaN
    averageHeartRate = Double.NaN
    heartRateCount = 0

    // NaN makes the next altitude only seed the baseline.
    previousAltitude = Double.NaN
  }

  /**
   * We update events like state changes and calculations in intervals of
   * seconds to keep from overloading the system and feedback.
   */
  fun tick() {
    val currentTime = System.currentTimeMillis()
    // start sets lastTickTime, so the first tick after starting or resuming adds almost no time.
    val elapsedMs = currentTime - lastTickTime
    lastTickTime = currentTime

    // While paused, elapsed time goes only into pausedMilliseconds, and no statistics are
    // recomputed.
    if (state == RecorderState.PAUSED) {
      pausedMilliseconds += elapsedMs
      notifyDataUpdated()

      return
    }

    // Once started, record time
    recordedMilliseconds += elapsedMs

    // First update recent locations list
    var altitude = 0.0
    var speed = 0.0
    var oldAltitude = 0.0
    var currentTimestamp = 0L
    var oldTime = 0L
    var distanceExternal = 0.0
    var distance15sec = 0.0
    var dtSpeed = 0.0

    // Fixes older than 15 s are pruned from the front, so the list stays in arrival order.
    while (recentLocations.size > 0) {
      // Find a time that is newer than 15 seconds (15000ms) ago
      oldTime = recentLocations[0].time
      if (oldTime > currentTime - 15000.0) break

      // One too old, remove it
      recentLocations.removeAt(0)
    }

    // Next, calculate some stats to use from our recent list of locations
    if (recentLocations.size >= 2) {
      // Use the last object for the current location
      val currentLocation = recentLocations[recentLocations.size - 1]
      currentTimestamp = currentLocation.time
      altitude = currentLocation.altitude
      speed = if (currentLocation.hasSpeed()) currentLocation.speed.toDouble() else 0.0

      // Loop through all values to calculate some fields
      for (i in recentLocations.size - 2 downTo 0) {
        val item = recentLocations[i]
        val itemTime = item.time

        if (itemTime >= currentTimestamp - 2000.0) {
          // Speed and distance of the points just before the current one
          dtSpeed = if (item.hasSpeed()) item.speed.toDouble() else 0.0
          distanceExternal += item.distanceTo(recentLocations[i + 1])
        }
        if (itemTime >= currentTimestamp - 15000.0) {
          // Altitude, time and distance of the older points
          oldAltitude = item.altitude
          oldTime = itemTime
          distance15sec += item.distanceTo(recentLocations[i + 1])
        }
      }
    }

    // Now some quick calculations while we have the data
    acceleration = if (distanceExternal != 0.0 && speed != dtSpeed) {
      // (v^2 - v0^2) / (2s)
      val rawAcceleration = (speed.pow(2) - dtSpeed.pow(2)) / (2 * distanceExternal)

      // The new value is weighted 60% against 40% for the previous one. For example, v = 5 m/s, v0
      // = 4 m/s and s = 9 m give (25 - 16) / 18 = 0.5, and with a previous 0.2 the result is 0.3 +
      // 0.08 = 0.38. Changes of 0.01 or less keep the previous value.
      if (abs(rawAcceleration) > 0.01) {
        rawAcceleration * 0.6 + acceleration * 0.4
      } else {
        acceleration
      }
    } else 0.0

    climbRate = if (abs(altitude - oldAltitude) > 0.25 && currentTimestamp - oldTime > 1) {
      ((altitude - oldAltitude) / ((currentTimestamp - oldTime) / 60000.0)) * 0.1 + climbRate * 0.9
    } else 0.0

    if (currentSpeed > 0) {
      if (movedMilliseconds > 0) {
        val rawAverage = movedDistance / (movedMilliseconds / 1000.0)
        averageSpeed = if (rawAverage < 0 || rawAverage > 1000) 0.0 else rawAverage
      }

      if (distance15sec > 0) {
        val minutes = (currentTimestamp - oldTime) / 60000.0
        // Pace is smoothed with 10% of the new value. metersPerMinute is its reciprocal.
        minutesPerMeter = (minutes / distance15sec) * 0.1 + minutesPerMeter * 0.9
        metersPerMinute = 1 / minutesPerMeter
      }
    } else {
      currentSpeed = 0.0
      minutesPerMeter = 0.0
      metersPerMinute = 0.0

      acceleration = 0.0
      climbRate = 0.0
    }

    // Averages over the whole tracked time
    if (trackedMilliseconds > 0 && totalDistance > 0) {
      // For example, 1200 m in 600000 ms gives 2 m/s and 10 / 1200 minutes per meter.
      totalAverageSpeed = totalDistance / (trackedMilliseconds / 1000.0)
      averageMinutesPerMeter = (trackedMilliseconds / 60000.0) / totalDistance
      averageMetersPerMinute = 1 / averageMinutesPerMeter
    }
    // Don't set max speed until ten seconds and 50 meters are tracked
    if (trackedMilliseconds > 10000 && totalDistance > 50) {
      maxSpeed = max(maxSpeed, currentSpeed)
    }
    // Calculate altitude climbing and loss every 2 minutes once we have two points
    if (trackedMilliseconds > 0 && lastElevationTime < currentTime - 120000) {
      // Calculate totals once per tick
      if (!elevationCalculated) {
        // The flag stops a second recount within the same window. lastElevationTime starts at 0,
        // so the first tick with tracked time triggers a recount.
        calculateElevationTotals()
        elevationCalculated = true
        lastElevationTime = currentTime
      }
    } else {
      elevationCalculated = false
    }

    notifyDataUpdated()
    updateGpsSignalState()
  }

  /**
   * Uses the Location Manager to check if the GPS signal is still active or lost.
   * Notifies the tracking listeners.
   */
  private fun updateGpsSignalState() {
    StringBuilder().append("checkGPSSignalState(). state: ").append(state)

    // The signal is checked only while STARTED and with location permission.
    if (state != RecorderState.STARTED || !LocationHelper.hasLocationPermission(context)) {
      return
    }

    val gpsProviderEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    val gpsSignalLost = !gpsProviderEnabled || (lastLocation?.time
            ?: lastFixTime).let { it > lastFixTime } && (System.currentTimeMillis() - (lastLocation?.time
            ?: lastFixTime)) > TimeUnit.MINUTES.toMillis(1)

    // Listeners are called only when the lost flag changes.
    if (gpsSignalLost != this.gpsSignalLost) {
      this.gpsSignalLost = gpsSignalLost
      listeners.forEach {
        it.onGPSSignalStateChanged(this.gpsSignalLost, gpsProviderEnabled)
      }
    }
  }

  private fun buildBundle(): DataCollectorBundle {
    return DataCollectorBundle().apply {
      this.totalAscent = this@TrackRecorder.totalAscent
      this.totalDescent = this@TrackRecorder.totalDescent
      this.totalDistance = this@TrackRecorder.totalDistance
      this.movedDistance = this@TrackRecorder.movedDistance

      this.minAltitude = this@TrackRecorder.minAltitude
      this.maxAltitude = this@TrackRecorder.maxAltitude

      this.currentAltitude = this@TrackRecorder.currentAltitude

      this.currentSpeed = this@TrackRecorder.currentSpeed
      this.maxSpeed = this@TrackRecorder.maxSpeed
      this.averageSpeed = this@TrackRecorder.averageSpeed
      this.totalAverageSpeed = this@TrackRecorder.totalAverageSpeed

      this.acceleration = this@TrackRecorder.acceleration

      this.minutesPerMeter = this@TrackRecorder.minutesPerMeter
      this.averageMinutesPerMeter = this@TrackRecorder.averageMinutesPerMeter
      this.metersPerMinute = this@TrackRecorder.metersPerMinute
      this.averageMetersPerMinute = this@TrackRecorder.averageMetersPerMinute

      this.climbRate = this@TrackRecorder.climbRate

      this.bearing = this@TrackRecorder.bearing

      this.trackedMilliseconds = this@TrackRecorder.trackedMilliseconds
      this.recordedMilliseconds = this@TrackRecorder.recordedMilliseconds
      this.movedMilliseconds = this@TrackRecorder.movedMilliseconds
      this.pausedMilliseconds = this@TrackRecorder.pausedMilliseconds
      // The length of the current pause, separate from the accumulated pausedMilliseconds.
      this.pausedSinceMilliseconds = if (this@TrackRecorder.state == RecorderState.PAUSED) {
        System.currentTimeMillis() - pauseStartTime
      } else 0L

      this.gpsAccuracy = this@TrackRecorder.gpsAccuracy
      this.gpsSignalStrength = this@TrackRecorder.gpsSignalStrength

      this.averageHeartRate = this@TrackRecorder.averageHeartRate
      this.maxHeartRate = this@TrackRecorder.maxHeartRate

      // Coordinates are 0.0 when there are no track points.
      this.latitude = if (trackPoints.size <= 0) 0.0 else trackPoints[trackPoints.size - 1].latitude
      this.longitude = if (trackPoints.size <= 0) 0.0 else trackPoints[trackPoints.size - 1].longitude

      this.isLowSpeed = this@TrackRecorder.lowSpeed
      this.isMoving = this@TrackRecorder.moving
    }
  }

  /**
   * Changes the tracking state to paused. Adds the pause time
   * on each interval, to be subtracted from the total tracked time.
   */
  fun pause() {
    // pause has an effect only from STARTED.
    if (state == RecorderState.STARTED) {
      setState(RecorderState.PAUSED)
      moving = false
      pauseStartTime = System.currentTimeMillis()

      // Keep receiving location updates at a lower priority
      setUpdatePriority(UpdatePriority.MEDIUM)
      notifyDataUpdated()
    }
  }

  /**
   * Ends the recorder, clearing the list of track points and resetting values and variables.
   */
  fun stop() {
    // Listeners get the final data and points before reset zeroes them.
    if (state != RecorderState.STOPPED) {
      setState(RecorderState.STOPPED)
      setUpdatePriority(UpdatePriority.NONE)

      updateTask?.let {
        handler.removeCallbacks(it)
      }

      notifyDataUpdated()
      notifyLocationsUpdated()

      reset()
    }
  }

  fun stopLocationUpdates() {
    this.setUpdatePriority(UpdatePriority.NONE)
  }

  // Stops observing every location source
  fun releaseLocationUpdates() {
    this.setUpdatePriority(UpdatePriority.NONE)
  }

  /**
   * Updates the current state for any listeners to know
   */
  private fun setState(newState: RecorderState) {
    val oldState = state
    if (oldState != newState) {
      state = newState

      listeners.forEach {
        it.onStateChanged(oldState, state)
      }
    }
  }

  /**
   * Resumes the recorder from a paused state, or starts a new track.
   */
  fun start() {
    StringBuilder().append("start() called. Previous State: ").append(state)

    // Either fine or coarse location permission is enough. Without both, the state stays
    // unchanged.
    if (state != RecorderState.STARTED) {
      // Safety check for ensuring the location permission is granted
      if (ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        return
      }

      // Create a new filter to save to if we don't have one yet
      if (filter == null && config.enabled) {
        // One writer is kept for the whole session, including pause and resume. It is created only
        // when the config enables it.
        filter = TrackWriter(context)
      }

      setUpdatePriority(UpdatePriority.HIGH)

      // Setting lastFixTime here makes fixes stamped before the start fail the moving check in
      // onChanged.
      lastTickTime = System.currentTimeMillis()
      lastFixTime = System.currentTimeMillis()

      // Any earlier runnable is removed, so only one tick loop runs on the main looper.
      updateTask?.let { handler.removeCallbacks(it) }
      updateTask = object : Runnable {
        override fun run() {
          tick()

          // The task reposts itself every second until stop removes it.
          handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
        }
      }.also { handler.post(it) }

      setState(RecorderState.STARTED)
      notifyDataUpdated()
    }
  }

  /**
   * Sets the location update priority.
   *
   * @param priority The priority for the LocationProvider.
   */
  private fun setUpdatePriority(priority: UpdatePriority) {
    // With a configured source, any priority other than HIGH removes the observer, so pausing
    // stops updates entirely there.
    val liveConfigLocation = config.location
    if (liveConfigLocation != null) {
      if (priority == UpdatePriority.HIGH) {
        liveConfigLocation.observeForever(this)
      } else {
        liveConfigLocation.removeObserver(this)
      }
    } else {
      when (priority) {
        UpdatePriority.HIGH -> {
          // The other source is removed first, so this observer is never registered on both.
          MediumPriorityLocationLiveData.getInstance(context)
            .removeObserver(this)
          HighPriorityLocationLiveData.getInstance(context)
            .observeForever(this)
        }
        UpdatePriority.MEDIUM -> {
          MediumPriorityLocationLiveData.getInstance(context)
            .observeForever(this)
          HighPriorityLocationLiveData.getInstance(context)
            .removeObserver(this)
        }
        UpdatePriority.NONE -> {
          MediumPriorityLocationLiveData.getInstance(context)
            .removeObserver(this)
          HighPriorityLocationLiveData.getInstance(context)
            .removeObserver(this)
        }
      }
    }
  }

  /**
   * Callback from LiveData location provider at set intervals
   */
  override fun onChanged(newLocation: Location?) {
    if (newLocation == null) return

    if (state != RecorderState.STARTED) return
    // Fixes older than the last track point are dropped. An equal timestamp is still accepted.
    if (newLocation.time - (trackPoints.lastOrNull()?.time
        ?: 0L) < 0
    ) return

    // An unusable fix also clears the altitude filter, so the next altitude jump check waits until
    // it fills again.
    if (!newLocation.hasAccuracy() || newLocation.accuracy > MAX_ACCURACY) {
      altitudeFilter.reset()
      return
    }

    // Pass the unfiltered location to the writer
    filter?.appendLocation(newLocation, trackPoints, altitudeFilter.average())

    // Save GPS signal strength
    gpsSignalStrength = when {
      // Smaller accuracy values mean a tighter fix, in meters.
      newLocation.accuracy < 11 -> 4 // Super strong signal
      newLocation.accuracy < 26 -> 3 // Strong signal
      newLocation.accuracy < 51 -> 2 // Good signal
      newLocation.accuracy < 100 -> 1 // OK signal
      else -> 0
    }

    // Don't track locations that we still have low, unless it's after a few seconds
    if (gpsSignalStrength < 3 && recordedMilliseconds < 4000) return

    // Skip fixes that report an altitude of exactly zero
    if (newLocation.hasAltitude()) {
      // Such a fix is skipped entirely. It neither updates lastLocation nor becomes a track point.
      if (newLocation.altitude == 0.0) {
        return
      }
    }

    // The first fix after a reset only seeds lastLocation. No time or distance is added for it.
    lastLocation?.let { lastLocation ->
      // Calculate the distance between these two locations
      val distance = lastLocation.distanceTo(newLocation)

      // Update the total tracked time in milliseconds
      val elapsedMs = newLocation.time - lastLocation.time
      // Out-of-order timestamps add no time. Distance and speed are still computed, with speed 0
      // when seconds is not positive.
      if (elapsedMs > 0) {
        trackedMilliseconds += elapsedMs
      }

      val seconds = ConverterFactory.timeConverter().millisToSeconds(elapsedMs)
      val speed = if (seconds > 0) (distance / seconds) else 0.0

      // Only jumps over 100 m in under 30 s are checked. While maxSpeed or averageSpeed is still
      // 0, every such jump is dropped.
      if (distance > 100 && elapsedMs < 30000) {
        // Filters out outside of 5x average speed and 2x max speed
        var invalid = newLocation.hasBearing() && newLocation.bearing == -1.0f
        invalid = invalid || speed.isNaN()
        invalid = invalid || speed > (maxSpeed * 2)
        invalid = invalid || speed > (averageSpeed * 5)
        if (invalid) {
          return
        }
      }

      // Altitude change is counted twice. For example, 10 m flat with a 3 m climb gives 16 m,
      // which only feeds the moving test, not the distance totals.
      var distanceChange = distance  // 2D Distance traveled
      if (lastLocation.hasAltitude() && newLocation.hasAltitude()) {
        // Include the altitude difference twice
        distanceChange += abs(lastLocation.altitude - newLocation.altitude).toFloat() * 2
      }

      // Then calculate the speed from the new distance
      val accurateSpeed = if (seconds > 0) (distanceChange / seconds) else 0.0

      // Check that our last update is still newer than the last fix form the provider
      // then ensure we have a decent speed, then set them as moving
      if (lastLocation.time > lastFixTime && newLocation.hasSpeed() && accurateSpeed > 0.3) {
        moving = true
        movedMilliseconds += elapsedMs

        // Sync moved milliseconds up to total tracked time
        if (movedMilliseconds > trackedMilliseconds + elapsedMs) {
          movedMilliseconds = trackedMilliseconds + elapsedMs
        }

        movedDistance += distance

        // Moved distance is likewise capped at total distance plus the current step.
        if (movedDistance > totalDistance + distance) {
          movedDistance = totalDistance + distance
        }
      } else {
        moving = false
      }
    }

    // Save our current location
    lastLocation = newLocation

    // Get current GPS fields
    bearing = newLocation.bearing
    currentSpeed = if (newLocation.hasSpeed())
      newLocation.speed.toDouble()
    else 0.0

    // Keep the fix for the short-term statistics
    recentLocations.add(newLocation)

    // Save the accuracy of the current fix
    gpsAccuracy = newLocation.accuracy

    // Add a new track point if we don't have any locations yet, or it's far enough way
    if (trackPoints.size == 0 || newLocation.distanceTo(trackPoints.last()) > config.minAccuracy) {
      // Add it and update the distance and altitude fields
      addTrackPoint(newLocation)

      // Get the track point that was just added
      val last = trackPoints[trackPoints.size - 1]
      // Returning here skips notifyDataUpdated for this fix. addTrackPoint has already notified
      // the locations.
      if (!last.hasAccuracy() || last.accuracy < 0 || !last.hasAltitude()) {
        return
      }

      // Don't use bad altitudes for max or min
      if (last.accuracy <= MAX_ACCURACY) {
        currentAltitude = last.altitude
        // 0.0 counts as unset, so the first accepted altitude seeds the minimum.
        minAltitude = if (minAltitude != 0.0) {
          min(minAltitude, currentAltitude)
        } else currentAltitude
        maxAltitude = max(maxAltitude, currentAltitude)
      }

      // Add to the total ascent and descent fields
      accumulateAltitude(currentAltitude)
    }

    notifyDataUpdated()
  }

  /**
   * Normalize bearing angles, returning between -180 and +180
   */
  private fun normalizeAngle(angle: Double): Double {
    var result = angle
    // For example, 270 becomes -90 and -190 becomes 170.
    while (result > 180) {
      result -= 360
    }
    while (result < -180) {
      result += 360
    }

    return result
  }

  /**
   * Handles adding a new track point location to the list. Handles adding the distance value.
   * @param p Location to add
   */
  private fun addTrackPoint(p: Location) {
    // A reading is replaced only if it is far from the full filter's average and from the last
    // accepted altitude, and it arrives within 5 s of that altitude. If any of these fails, the
    // reading is accepted as the new reference.
    if (p.hasAltitude()) {
      val lastAltitudeLocation = this.lastAltitudeLocation
      // Check altitude for jumps against the filter and the last known altitude
      if (lastAltitudeLocation != null && altitudeFilter.isFull() &&
        abs(p.altitude - altitudeFilter.average()) > ALTITUDE_JUMP_MAX &&
        abs(p.altitude - lastAltitudeLocation.altitude) > ALTITUDE_CUR_JUMP_MAX &&
        p.time - lastAltitudeLocation.time <= ALTITUDE_CUR_JUMP_MAX_PERIOD
      ) {
        // Set the altitude to the last read by the filter
        p.altitude = altitudeFilter.average().toDouble()
      } else {
        this.lastAltitudeLocation = p
      }

      // Add the filter item and use the average value
      p.altitude = altitudeFilter.add(p.altitude.toFloat()).toDouble()
    } else {
      // Until the filter is full, a fix without altitude borrows the newest earlier point that has
      // one. Once the filter is full, it uses the filter average.
      if (!altitudeFilter.isFull()) {
        // Check for a past altitude, using an old one from the current set
        val lastAltitude = trackPoints.lastOrNull { it.hasAltitude() }
        lastAltitude?.let { point ->
          p.altitude = point.altitude
        }
      } else {
        p.altitude = altitudeFilter.average().toDouble()
      }
    }
    trackPoints.add(p)

    // Four points are needed because the else branch reads the point three back from p.
    if (trackPoints.size >= 4) {
      val previousTotal = totalDistance
      val lastAddedPos = trackPoints[trackPoints.size - 2]
      val twoBack = trackPoints[trackPoints.size - 3]
      val aBearing = lastAddedPos.bearingTo(p).toDouble()
      var pastBearing = twoBack.bearingTo(lastAddedPos).toDouble()
      val bd = normalizeAngle(aBearing - pastBearing)
      val aDist = lastAddedPos.distanceTo(p)
      val bDist = twoBack.distanceTo(p)

      var dd = previousTotal + aDist

      // The 5 m floor keeps the merge radius at 5 m when the speed is near zero.
      val maxDist = max(5.0, currentSpeed * 5.0) // 18kph * 5s = 25m
      // For example, 10 m/s gives 150 m, and the 200 m cap applies from about 13.3 m/s.
      val maxBearDist = min(200.0, currentSpeed * 15.0) // 200m
      if (bDist < maxDist || (abs(aBearing) < 10 && bDist < maxBearDist)) {
        // The middle point is dropped, so the 1 -> 2 -> 3 leg becomes 1 -> 3. previousTotal
        // already holds the 1 -> 2 leg, so the total becomes 100 + 4 - 4 - 4 + 3 = 99 when 1 -> 2
        // is 4 m, 2 -> 3 is 4 m and 1 -> 3 is 3 m.
        trackPoints.removeAt(trackPoints.size - 2) // Remove the two point middle effect, going from 1 -> 2 -> 3, straight to here as 1 -> 3
        dd = dd - aDist - twoBack.distanceTo(lastAddedPos) + bDist
      } else {
        pastBearing = twoBack.bearingTo(lastAddedPos).toDouble()
        val threeBackPos = trackPoints[trackPoints.size - 4]
        val fourBack = threeBackPos.bearingTo(twoBack).toDouble()
        val lap = normalizeAngle(pastBearing - fourBack)
        val bearingSum = bd + lap
        val cDist = min(20.0, currentSpeed * 10.0)
        if (p.distanceTo(threeBackPos) < cDist && abs(bearingSum / 2.0) < 10 && abs(aBearing) < 30 && abs(pastBearing) < 30 && abs(bearingSum) < 10) {
          // If a v -> check for short lines
          if ((bd < 0 && lap > 0) || (bd > 0 && lap < 0)) {
            // This check ensures both bearings are halving each other out instead of making a drastic turn, negative or positive on both ends
            trackPoints.removeAt(trackPoints.size - 2) // Remove the two point curve from last
            trackPoints.removeAt(trackPoints.size - 2)
            // Both middle points of a shallow V are dropped, and their two legs are replaced by
            // the straight threeBack -> p distance.
            dd = dd - aDist - twoBack.distanceTo(lastAddedPos) - threeBackPos.distanceTo(twoBack) + threeBackPos.distanceTo(p)
          }
        }
      }

      // Set the distance
      totalDistance = if (dd < 0) 0.0 else dd
    } else if (trackPoints.size >= 2) {
      // Less than 4 items, assume last two are good
      val lastPos = trackPoints[trackPoints.size - 2]

      var last = trackPoints[trackPoints.size - 1].distanceTo(lastPos).toDouble()
      // With fewer than four points there is no smoothing, so a single leg over 600 m is counted
      // as 0.
      if (last < 0 || last > 600) {
        last = 0.0 // Set the distance to zero, if it's unbelievable
      }

      // Add the distance to the total
      totalDistance += last
    }

    // Smooth the speed and check the tracking thresholds
    if (p.hasSpeed()) {
      val smoothSpeed = speedFilter.add(p.speed)
      if (!smoothSpeed.isNaN()) {
        // Speed was averaged, check the statuses
        val avgSpeed = smoothSpeed.toDouble()
        // Two separate thresholds give hysteresis, so a speed between them never flips lowSpeed
        // back and forth. Listeners hear only the crossings.
        if (avgSpeed > FAST_SPEED_THRESHOLD && lowSpeed) {
          listeners.forEach { it.onTrackingThresholdCrossed(false) }

          lowSpeed = false
        } else if (avgSpeed < SLOW_SPEED_THRESHOLD && !lowSpeed) {
          listeners.forEach { it.onTrackingThresholdCrossed(true) }

          lowSpeed = true
        }
      }
    }

    updateHeartRate(p)
    notifyLocationsUpdated()
  }

  /**
   * Adds the current location heart rate (if available) top the average heart tracking field
   */
  private fun updateHeartRate(location: Location) {
    // Calculate the new average heart rate
    val ex = location.extras
    if (ex == null) return

    val heartrate = ex.getDouble("heartrate", Double.NaN)
    if (!heartrate.isNaN()) {
      heartRateCount++

      // Calculate the running average
      averageHeartRate = if (!averageHeartRate.isNaN()) {
        ((1 / heartRateCount.toDouble()) * heartrate) + ((1 - (1 / heartRateCount.toDouble())) * averageHeartRate)
      } else {
        // The first heart rate value is hit
        heartrate
      }

      // Also update max heart rate if it's higher
      maxHeartRate = if (!maxHeartRate.isNaN()) max(heartrate, maxHeartRate) else heartrate
    }
  }

  private var previousAltitude = Double.NaN

  /**
   * Adds a new altitude to the total ascent and descent fields by calculating if it's above or
   * below the last altitude. Updates the last altitude too.
   *
   * @param newAltitude New altitude from the last known position
   */
  private fun accumulateAltitude(newAltitude: Double) {
    if ((newAltitude - previousAltitude).isNaN()) {
      previousAltitude = newAltitude
    } else {
      // Changes of up to one meter are ignored
      val aChange = newAltitude - previousAltitude
      // The baseline moves only when a change exceeds 1 m. Slow drift adds up: two 0.6 m rises
      // count as 1.2 m.
      if (aChange > 1) {
        totalAscent += aChange
        previousAltitude = newAltitude
      } else if (aChange < -1) {
        totalDescent += -aChange
        previousAltitude = newAltitude
      }
    }
  }

  /**
   * Recalculates the total ascent and descent from the track points
   */
  fun calculateElevationTotals() {
    // The result replaces totalAscent and totalDescent rather than adding to them. With fewer than
    // two points the previous totals stay as they are.
    if (trackPoints.size < 2) {
      return
    }
    var altitude: Double
    var lastLowPoint: Double
    var lastLowPointSum = 0.0
    var lastHighPoint: Double
    var lastHighPointSum = 0.0
    var lowPointSum = 0.0
    var highPointSum = 0.0
    lastLowPoint = lastLowPointSum
    lastHighPoint = lastHighPointSum
    val trackingPoints = trackPoints
    for (i in 1 until trackingPoints.size) {
      if (trackingPoints[i].hasAltitude() && trackingPoints[i - 1].hasAltitude()) {
        altitude = trackingPoints[i].altitude
        lowPointSum += altitude - trackingPoints[i - 1].altitude
        // The loop applies a 30 m hysteresis to turning points. While climbing, each rise is
        // committed to the ascent sum at once, but a drop is held in lowPointSum until it reaches
        // -30 m. After a descent is committed, drops commit at once and a rise must reach +30 m.
        // Reaching the recorded maxAltitude or minAltitude commits the pending change without
        // waiting for the 30 m.
        if (lowPointSum >= lastHighPoint || altitude == maxAltitude) {
          highPointSum += lowPointSum
          lastLowPoint = -30.0
          lowPointSum = 0.0
          lastHighPoint = 0.0
        } else if (lowPointSum > lastLowPoint && altitude != minAltitude) {
          continue
        } else {
          lastLowPointSum += abs(lowPointSum)
          lastHighPoint = 30.0
          lowPointSum = 0.0
          lastLowPoint = 0.0
        }
      }
    }
    // A change still pending at the end of the track is counted in the direction it points, even
    // if it is under 30 m.
    if (lowPointSum > 0) {
      highPointSum += lowPointSum
    }
    if (lowPointSum < 0) {
      lastLowPointSum += abs(lowPointSum)
    }
    totalAscent = highPointSum
    totalDescent = lastLowPointSum
    // This makes the next accumulateAltitude call only seed the baseline, so changes already
    // covered by this recount are not added again.
    previousAltitude = Double.NaN

    notifyDataUpdated()
  }

  companion object {
    private val FAST_SPEED_THRESHOLD = ConverterFactory.speedConverter().kmhToMs(14.0)
    private val SLOW_SPEED_THRESHOLD = ConverterFactory.speedConverter().kmhToMs(7.0)

    private const val MAX_ALTITUDE_TAPS = 20
    private const val MAX_SPEED_TAPS = 10

    private const val ALTITUDE_JUMP_MAX = 30.0
    private const val ALTITUDE_CUR_JUMP_MAX = 10.0
    /**
     * In milliseconds, compared against fix timestamps.
     */
    private const val ALTITUDE_CUR_JUMP_MAX_PERIOD = 5000

    /**
     * Fixes with accuracy above this many meters are rejected.
     */
    private const val MAX_ACCURACY = 250
  }
}

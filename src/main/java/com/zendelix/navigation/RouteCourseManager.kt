/*
 * Turns a TrackRecorder's callbacks into location lists and route progress. initialize registers
 * the manager with the recorder. From then on, each recorder callback is forwarded to the
 * manager's own tracking listeners. Two lists are kept: every newest raw location, and a latest
 * list that holds matched positions while a RouteMatcher is set and raw ones otherwise. With a
 * matcher set, a raw location starts a RouteCourseUpdateTask unless one is running. Its result is
 * appended, pushed to tracking listeners and route course Listeners, and clears the matcher once
 * the finish is reached. release detaches from the recorder and empties both lists.
 */
package com.zendelix.navigation

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.geojson.GeoJson
import kotlin.properties.Delegates
import app.tracking.TrackRecorder
import app.tracking.TrackingState

/**
 * isRouteMatchingEnabled only chooses which list listeners and latestLocations get; matching
 * itself runs whenever routeMatcher is non-null.
 */
class RouteCourseManager(
        val context: Context,
        private val isRouteMatchingEnabled: Boolean,
        dataCollectorConfig: TrackingState) : TrackRecorder.TrackingListener {

    /**
     * A new match starts only when this task's status is not RUNNING, so raw locations that arrive
     * while a match runs are never matched.
     */
    private var routeCourseUpdateTask: RouteCourseUpdateTask? = null
    /**
     * Last result from the update task; set back to null whenever cancelRouteCourseUpdate runs,
     * which happens on a matcher change and on STOPPED.
     */
    var routeCourse: RouteCourse? = null
    private val dataCollector: TrackRecorder = TrackRecorder(context, dataCollectorConfig)
    private val dataCollectorListeners = mutableListOf<TrackRecorder.TrackingListener>()

    /**
     * List of latest updated [Location]s within a tracking session
     */
    private val _latestLocations = mutableListOf<Location>()

    /**
     * List of original recorded [Location]s
     */
    private val _originalLocations = mutableListOf<Location>()

    /**
     * Setting a different matcher, null included, cancels the pending update and then notifies
     * route course listeners. finishReached is read first because cancelRouteCourseUpdate sets
     * routeCourse to null. Assigning the same matcher again does nothing.
     */
    var routeMatcher: RouteMatcher? by Delegates.observable(null as RouteMatcher?)
    { _, oldValue, newValue ->
        if (oldValue != newValue) {
            val finishReached = routeCourse?.finishReached ?: false
            cancelRouteCourseUpdate()
            routeCourseListeners.forEach {
                it.onRouteChanged(oldValue?.route, newValue?.route, finishReached)
            }
        }
    }

    val latestData: DataCollectorBundle
        get() = dataCollector.dataBundle

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    val latestLocations: List<Location>
        get() = (if (isRouteMatchingEnabled) _latestLocations else _originalLocations).toList()

    /**
     * List of original recorded [Location]s
     */
    val originalLocations: List<Location>
        get() = _originalLocations.toList()

    val state: TrackRecorder.RecorderState get() = dataCollector.state

    fun isActive(): Boolean = dataCollector.isActive

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataCollectorListeners.forEach { it.onDataUpdated(data) }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onGPSSignalStateChanged(). gpsSignalMissing: $gpsSignalMissing, gpsEnabled: $gpsEnabled")
        dataCollectorListeners.forEach { it.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled) }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onLocationsUpdated(). Locations: $locations")
        // Only the newest location of a batch is used, and an empty batch changes nothing; for a
        // batch of three locations, just the third is added.
        val lastLocation = locations.lastOrNull() ?: return
        _originalLocations.add(lastLocation)
        val matcher = routeMatcher
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onLocationsUpdated(). Matcher != null: ${matcher != null}")

        if (matcher != null) {
            // don't clobber existing matching runs
            if (routeCourseUpdateTask?.status == AsyncTask.Status.RUNNING) return

            // The recorder state read here, not at completion, goes into the resulting
            // RouteCourse.
            routeCourseUpdateTask = RouteCourseUpdateTask(matcher, dataCollector.state, dataCollector.dataBundle) { latestRouteCourse ->
                latestRouteCourse.locationMatch.skippedFeatures.forEach {
                    // Coordinates of features the matcher skipped are added first, so they come
                    // before the matched location in the latest list.
                    _latestLocations.addAll(it.joinedCoordinates().map { it.asLocation() })
                }
                _latestLocations.add(latestRouteCourse.locationMatch.location)
                if (isRouteMatchingEnabled) {
                    dataCollectorListeners.forEach { it.onLocationsUpdated(_latestLocations) }
                } else {
                    dataCollectorListeners.forEach { it.onLocationsUpdated(_originalLocations) }
                }
                // Tracking listeners get the list before routeCourse changes and route course
                // listeners are called.
                routeCourse = latestRouteCourse
                routeCourseListeners.forEach { it.onRouteCourseUpdated(latestRouteCourse) }
                // Clearing the matcher goes through its observer: onRouteChanged reports
                // finishReached as true, and routeCourse is set back to null right after listeners
                // received it.
                if (routeCourse?.finishReached == true) {
                    routeMatcher = null
                }
            }
            // execute runs the match off the main thread; the lambda above runs afterwards in
            // onPostExecute.
            routeCourseUpdateTask!!.execute(lastLocation)
        } else {
            // Without a matcher the raw location also goes into the latest list, so both lists
            // grow together.
            _latestLocations.add(lastLocation)
            if (isRouteMatchingEnabled) {
                dataCollectorListeners.forEach { it.onLocationsUpdated(_latestLocations) }
            } else {
                dataCollectorListeners.forEach { it.onLocationsUpdated(_originalLocations) }
            }
        }
    }

    override fun onStateChanged(previous: TrackRecorder.RecorderState, current: TrackRecorder.RecorderState) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStateChanged(). Previous: $previous, current: $current")
        // Clearing the matcher already cancels the update when the matcher was non-null; the
        // explicit cancel also covers a matcher that was already null.
        if (current == TrackRecorder.RecorderState.STOPPED) {
            routeMatcher = null
            cancelRouteCourseUpdate()
        }
        dataCollectorListeners.forEach { it.onStateChanged(previous, current) }
    }

    override fun onTrackingThresholdCrossed(lowSpeed: Boolean) {
        dataCollectorListeners.forEach { it.onTrackingThresholdCrossed(lowSpeed) }
    }

    /**
     * Call before start, or the manager receives no recorder callbacks.
     */
    fun initialize() {
        dataCollector.stopLocationUpdates()
        dataCollector.addListener(this)
    }

    fun pause() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "pause() called")
        dataCollector.pause()
    }

    /**
     * Replaces both lists rather than merging, then hands the raw list, data bundle and state to
     * the recorder; no listener of this manager is called here.
     */
    fun recoverState(
            data: DataCollectorBundle,
            locations: List<Location>,
            originalLocations: List<Location>,
            state: TrackRecorder.RecorderState) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "recoverState() called. State: $state, originalLocations: ${originalLocations.size}, dataBundle: $data")
        _latestLocations.clear()
        _latestLocations.addAll(locations)
        _originalLocations.clear()
        _originalLocations.addAll(originalLocations)

        dataCollector.restore(data, originalLocations, state)
    }

    /**
     * A new listener at once receives the current data bundle, location list and low-speed flag
     * instead of waiting for the next recorder event; registering the same listener twice does
     * nothing.
     */
    fun registerListener(listener: TrackRecorder.TrackingListener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "registerListener()")
        if (!dataCollectorListeners.contains(listener)) {
            dataCollectorListeners.add(listener)

            val dataBundle = dataCollector.dataBundle
            listener.onDataUpdated(dataBundle)
            if (isRouteMatchingEnabled) {
                listener.onLocationsUpdated(_latestLocations)
            } else {
                listener.onLocationsUpdated(_originalLocations)
            }
            listener.onTrackingThresholdCrossed(dataBundle.isLowSpeed)
        }
    }

    fun release() {
        dataCollector.removeListener(this)
        dataCollector.releaseLocationUpdates()
        cancelRouteCourseUpdate()
        _latestLocations.clear()
        _originalLocations.clear()
    }

    fun start() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "start() called")
        dataCollector.start()
    }

    /**
     * Empties both lists but leaves routeMatcher set; it is cleared only in onStateChanged when
     * the state becomes STOPPED.
     */
    fun stop() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "stop() called")
        dataCollector.stop()
        _latestLocations.clear()
        _originalLocations.clear()
    }

    fun unregisterListener(listener: TrackRecorder.TrackingListener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "unregisterListener()")
        dataCollectorListeners.remove(listener)
    }

    /**
     * cancel(false) lets a running match finish its background work, but a cancelled AsyncTask
     * skips onPostExecute, so the result is dropped.
     */
    private fun cancelRouteCourseUpdate() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "cancelRouteCourseUpdate()")
        this.routeCourse = null
        routeCourseUpdateTask?.cancel(false)
    }

    internal val routeCourseListeners = mutableListOf<Listener>()
    fun unregisterListener(listener: RouteCourseManager.Listener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "registerListener()")
        routeCourseListeners.remove(listener)
    }

    /**
     * A new listener immediately gets the current routeCourse if there is one; duplicates are
     * ignored.
     */
    fun registerListener(listener: RouteCourseManager.Listener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "registerListener()")
        if (!routeCourseListeners.contains(listener)) {
            routeCourseListeners.add(listener)
            routeCourse?.let { listener.onRouteCourseUpdated(it) }
        }
    }

    interface Listener {

        fun onRouteChanged(previousRoute: GeoJson?, currentRoute: GeoJson?, finishReached: Boolean)

        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }
}

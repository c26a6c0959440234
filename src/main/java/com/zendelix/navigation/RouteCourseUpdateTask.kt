/*
 * Matches a single location against a RouteMatcher on an AsyncTask background thread, then passes
 * the resulting RouteCourse to a callback in onPostExecute. The recorder state and data bundle
 * come from construction, not from the time of matching.
 */
package com.zendelix.navigation

import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import app.tracking.TrackRecorder

class RouteCourseUpdateTask(
        private val routeMatcher: RouteMatcher,
        private val state: TrackRecorder.RecorderState,
        private val dataCollectorBundle: DataCollectorBundle,
        private val callback: (RouteCourse) -> Unit) : AsyncTask<Location, Void, RouteCourse>() {

    /**
     * Set in onPreExecute, before doInBackground starts, to time the task.
     */
    private var startMillis: Long = 0

    override fun onPreExecute() {
        super.onPreExecute()
        startMillis = System.currentTimeMillis()
    }

    override fun doInBackground(vararg locations: Location): RouteCourse {
        // Only the first location is matched; starting the task with none throws.
        val location = locations.firstOrNull() ?: throw IllegalArgumentException("Invalid argument: task must be started with a plumb")
        val locationMatch = routeMatcher.match(location)
        return RouteCourse(routeMatcher.route, locationMatch, state, dataCollectorBundle)
    }

    override fun onPostExecute(result: RouteCourse) {
        super.onPostExecute(result)
        callback(result)
        "Updating route course in background took ${System.currentTimeMillis() - startMillis} millis"
    }

}

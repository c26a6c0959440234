/*
 * Abstract base that keeps the current route, its coordinates, a change counter and the latest
 * route course from recorder callbacks for subclasses. Only a route change calls
 * notifyDataChanged. Course, data and state updates are stored silently and show up only when a
 * subclass next reads them.
 */
package app.wear.sync

import android.location.Location
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

abstract class RouteTrackingModel(modelId: String) : TrackingModelBase(modelId) {
	private var routeCollection: GeoJsonFeatureCollection? = null
	private var coordinates: List<ApiLocation>? = null
	/**
	 * Bumped on every route change, clearing included; subclasses can read it but only
	 * onRouteChanged sets it.
	 */
	var routeVersion = 0
		private set
	var routeCourse: RouteCourse? = null
		private set

	override fun onRouteChanged(
		oldRoute: GeoJson?,
		newRoute: GeoJson?,
		manualNavigation: Boolean,
	) {
		// A cleared or non-collection route also drops the route course, which the next
		// onRouteCourseUpdated sets again.
		if (newRoute == null || newRoute !is GeoJsonFeatureCollection) {
			routeCollection = null
			coordinates = null
			routeCourse = null
			routeVersion++
		} else {
			routeVersion++
			routeCollection = newRoute
			coordinates = newRoute.joinedCoordinates()
		}
		notifyDataChanged()
	}

	override fun onLocationsUpdated(locations: List<Location>) {

	}

	override fun onGPSSignalStateChanged(locked: Boolean, permissionsGranted: Boolean) {

	}

	override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
		this.routeCourse = routeCourse
	}

	override fun onTrackingThresholdCrossed(reached: Boolean) {

	}

	override fun onDataUpdated(data: DataCollectorBundle) {
		dataBundle = data
	}

	override fun onStateChanged(oldState: TrackRecorder.RecorderState, newState: TrackRecorder.RecorderState) {
		trackingState = newState
	}
}

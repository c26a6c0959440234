/*
 * Turns track recorder callbacks into the JSON payload that describes navigation for the watch.
 * The first buildPayload call with no recorder service binds to it, and the connection then
 * registers this object as coordinator and route listener so that the callbacks fill the fields.
 * Payload building only reads those fields, so it always reflects the latest callbacks.
 * onRouteChanged bumps routeVersion, which sendRouteSync hands out along with the route.
 * refreshDashboard runs on each route course update and rebuilds wearState, but leaves a dashboard
 * text alone while it still has display time left.
 */
package app.wear.sync

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import de.geomobile.tourinfo.R
import org.json.JSONException
import org.json.JSONObject

class NavigationWearModel : BaseWearHandler("navigation"), RouteCourseManager.Listener,
	TrackRecorder.TrackingListener {

	/**
	 * Set only while the service is bound; null again after a disconnect, so the next buildPayload
	 * binds anew.
	 */
	private var recorderService: TrackRecorderService? = null
	/**
	 * Set by bindRecorderService; refreshDashboard does nothing until it is set.
	 */
	private var appContext: Context? = null
	private var dataBundle: DataCollectorBundle? = null
	private var trackingState: TrackRecorder.RecorderState? = null
	private var routeCourse: RouteCourse? = null
	private var handler: Handler? = null
	private var routeCollection: GeoJsonFeatureCollection? = null
	private var coordinates: List<ApiLocation>? = null
	private var wearState: WearNavigationState? = null
	/**
	 * Incremented on every route change, including when the route is cleared, so the watch can see
	 * any change by comparing counters.
	 */
	private var routeVersion = 0

	private val serviceConnection: ServiceConnectionImpl = ServiceConnectionImpl()

	/**
	 * Example: if showUntil is the current time plus 3000, the check below fails and nothing is
	 * rebuilt until that time has passed. A new state is built only when context, data, tracking
	 * state, route course, coordinates and route are all known.
	 */
	fun refreshDashboard() {
		val dataBundle = dataBundle
		val wearState = wearState
		val dashboardTexts = wearState?.dashboardTexts
		val routeCourse = routeCourse
		val coordinates = coordinates
		val routeCollection = routeCollection
		val context = appContext

		// a dashboard text that is still to be shown is not replaced
		if (wearState == null || wearState.id == 0 || dashboardTexts == null
			|| dashboardTexts.showUntil <= 0
			|| System.currentTimeMillis() >= dashboardTexts.showUntil
		) {
			if (context != null && dataBundle != null && trackingState != null
				&& routeCourse != null && coordinates != null && routeCollection != null
			) {
				this.wearState = WearNavigationState(context, routeCourse)
				// Compares the old id, captured before the assignment, with the new one; a missing
				// old state counts as a change.
				if (wearState == null || wearState.id != this.wearState?.id) {
					notifyDataChanged()
				}
			}
		}
	}

	inner class ServiceConnectionImpl : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			recorderService = (service as TrackRecorderService.LocalBinder).service
			recorderService?.registerCoordinatorListener(this@NavigationWearModel)
			recorderService?.registerRouteListener(this@NavigationWearModel)
		}

		override fun onServiceDisconnected(name: ComponentName) {
			recorderService?.unregisterCoordinatorListener(this@NavigationWearModel)
			recorderService?.unregisterRouteListener(this@NavigationWearModel)
			recorderService = null
		}
	}

	override fun onRouteChanged(
		oldRoute: GeoJson?,
		newRoute: GeoJson?,
		manualNavigation: Boolean,
	) {
		// Clearing also drops routeCourse, while a new route keeps the old course until the next
		// onRouteCourseUpdated.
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

	override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
		this.routeCourse = routeCourse
		refreshDashboard()
	}

	override fun onStateChanged(oldState: TrackRecorder.RecorderState, newState: TrackRecorder.RecorderState) {
		trackingState = newState
		notifyDataChanged()
	}

	/**
	 * Stored without a change notice; the next payload picks it up.
	 */
	override fun onDataUpdated(data: DataCollectorBundle) {
		dataBundle = data
	}

	override fun onLocationsUpdated(locations: List<Location>) {

	}

	override fun onGPSSignalStateChanged(locked: Boolean, permissionsGranted: Boolean) {

	}

	override fun onTrackingThresholdCrossed(reached: Boolean) {

	}

	/**
	 * The bind is started here, but the fields stay empty until the connection callback and the
	 * listeners fill them, so early calls report not navigating.
	 */
	override fun buildPayload(context: Context): ByteArray? {

		if (recorderService == null) {
			bindRecorderService(context)
		}

		var navigating = false

		try {
			val payload = JSONObject()
			payload.put("modelId", modelId)
			val dataBundle = dataBundle
			val trackingState = trackingState
			val routeCourse = routeCourse
			val coordinates = coordinates
			val routeCollection = routeCollection
			val wearState = wearState

			if (dataBundle != null && coordinates != null && routeCollection != null
				&& trackingState != null
			) {
				// Route data alone is not enough: only a STARTED or PAUSED recorder counts as
				// navigating.
				if (trackingState == TrackRecorder.RecorderState.STARTED
					|| trackingState == TrackRecorder.RecorderState.PAUSED
				) {
					// These navigating values are smaller than the idle ones set below when
					// navigating is false.
					payload.put("valid", 20000)
					payload.put("valid_ambient", 90000)
					payload.put("update_after", 5000)

					navigating = true
					payload.put("navigating", true)
					// With no route course yet, the distance and time fields fall back to -1,
					// finishReached to false and distanceToRoute to 0.
					payload.put("remainingDistance", routeCourse?.remainingDistance ?: -1)
					payload.put("routeDistance", routeCourse?.routeDistance ?: -1)
					payload.put("coveredDistance", routeCourse?.coveredDistance ?: -1)
					payload.put("finishReached", routeCourse?.finishReached ?: false)
					payload.put("remainingTime", routeCourse?.remainingTimeMillis ?: -1L)
					payload.put(
						"distanceToRoute",
						routeCourse?.locationMatch?.distanceToRoute ?: 0
					)
					payload.put("routeChangedCounter", routeVersion)

					val dashboardTexts: WearNavigationState.DashboardTexts?
					if (wearState != null && routeCourse != null) {
						// navistate is 0 when there is no state or course, the same value
						// refreshDashboard treats as needing a rebuild.
						payload.put("navistate", wearState.id)
						dashboardTexts = wearState.dashboardTexts
					} else {
						payload.put("navistate", 0)
						dashboardTexts = null
					}

					if (dashboardTexts != null && routeCourse != null) {
						// Updates the texts held by the shared wearState in place, from the next
						// crossing for the watch output channel and the current distances.
						dashboardTexts.update(
							routeCourse.nextCrossing(OutputChannel.WATCH),
							routeCourse.remainingDistance,
							routeCourse.locationMatch.distanceToRoute
						)
						payload.put(
							"dashboardUpperText",
							dashboardTexts.upperText ?: ""
						)
						payload.put(
							"dashboardLowerText",
							dashboardTexts.lowerText ?: ""
						)
						payload.put(
							"dashboardImage",
							dashboardTexts.image ?: ""
						)
						payload.put(
							"dashboardColor",
							dashboardTexts.color
						)
					} else {
						// With no texts, the watch shows only the wait message and a color of 0.
						payload.put("dashboardUpperText", "")
						payload.put(
							"dashboardLowerText",
							context.getString(R.string.pleaseWait)
						)
						payload.put("dashboardImage", "")
						payload.put("dashboardColor", 0)
					}
					payload.put("userLat", dataBundle.latitude)
					payload.put("userLon", dataBundle.longitude)
				} else {
					payload.put("navigating", false)
				}
			} else {
				payload.put("navigating", false)
			}
			// Covers both cases that are not navigating: missing data and a recorder that is
			// neither started nor paused.
			if (!navigating) {
				payload.put("valid", 600000)
				payload.put("valid_ambient", 600000)
				payload.put("update_after", 300000)
			}

			return payload.toString().toByteArray()
		} catch (e: JSONException) {
			e.printStackTrace()
		}
		return null
	}

	fun bindRecorderService(context: Context) {
		// Keeps the application context rather than the caller's, so the model does not hold on to
		// a shorter-lived context.
		handler = Handler(Looper.getMainLooper())
		appContext = context.applicationContext
		val intent = Intent(context, TrackRecorderService::class.java)
		// Started as well as bound, so the service keeps running once it is unbound;
		// BIND_AUTO_CREATE creates it if needed.
		context.startService(intent)
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
	}

	/**
	 * Responds with null when there is no route, so the request is still answered.
	 */
	fun sendRouteSync(requestPackage: DataPackage, requestHandler: RequestHandler) {
		val routeCollection = routeCollection
		if (routeCollection != null) {
			requestHandler.sendResponse(
				requestPackage,
				RouteSyncRequest.RouteSyncPayload(routeCollection, routeVersion)
			)
		} else {
			requestHandler.sendResponse(requestPackage, null)
		}
	}
}

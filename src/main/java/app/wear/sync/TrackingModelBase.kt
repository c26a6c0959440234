/*
 * Abstract base for wear models that connect to the track recorder service. bindRecorder starts
 * and binds the service. When it connects, this object registers as coordinator and route
 * listener, seeds trackingState from the service and then calls onRecorderConnected. On disconnect
 * it unregisters and clears the service reference. trackLiveData is an observer that keeps the
 * latest recorded track once something attaches it to a data source.
 */
package app.wear.sync

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Observer
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.trackrecorder.RecorderTemplates
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/** Base for models that connect with the [TrackRecorderService] and listen to its updates.
 */
abstract class TrackingModelBase(modelId: String) : BaseWearHandler(modelId),
	RouteCourseManager.Listener, TrackRecorder.TrackingListener {

	/**
	 * Non-null only between connect and disconnect.
	 */
	var recorderService: TrackRecorderService? = null
	var dataBundle: DataCollectorBundle? = null
	/**
	 * Seeded on connect from getRouteCourseState and afterwards set by subclass callbacks.
	 */
	var trackingState: TrackRecorder.RecorderState? = null
	private var track: Track? = null
	/**
	 * A null update also clears the stored track.
	 */
	val trackLiveData = Observer<RecorderTemplates.TrackingResults?> { trackUpdate ->
		updateTrack(trackUpdate)
	}

	private fun updateTrack(trackUpdate: RecorderTemplates.TrackingResults?) {
		track = trackUpdate?.track
	}

	val serviceConnection: ServiceConnectionImpl = ServiceConnectionImpl()

	/** start the recorder service and bind to it.
	 */
	fun bindRecorder(context: Context) {
		val intent = Intent(context, TrackRecorderService::class.java)
		context.startService(intent)
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
	}

	/**
	 * Runs after the listeners are registered and trackingState is seeded, so subclasses can read
	 * both here.
	 */
	abstract fun onRecorderConnected()

	inner class ServiceConnectionImpl : ServiceConnection {
		override fun onServiceConnected(name: ComponentName, service: IBinder) {
			recorderService = (service as TrackRecorderService.LocalBinder).service
			recorderService?.registerCoordinatorListener(this@TrackingModelBase)
			recorderService?.registerRouteListener(this@TrackingModelBase)
			// Seeds the state right away, so it is known before the first state change callback
			// arrives.
			trackingState = recorderService?.getRouteCourseState()
			onRecorderConnected()
		}

		override fun onServiceDisconnected(name: ComponentName) {
			recorderService?.unregisterCoordinatorListener(this@TrackingModelBase)
			recorderService?.unregisterRouteListener(this@TrackingModelBase)
			recorderService = null
		}
	}
}

/*
 * Bridges the platform LocationManager into LiveData. It registers for GPS updates when the
 * LiveData becomes active, unregisters when it turns inactive, and publishes each fix as the
 * value. The two subclasses here only fix the interval and each keep one lazily created instance,
 * so all observers of one class share a single registration.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.LiveData

/** GPS fixes from the system's location manager while observed, at the given interval. */
open class PriorityLocationLiveData(context: Context, private val intervalMillis: Long) : LiveData<Location>(), LocationListener {
    /**
     * The application context is kept, so a long-lived instance holds no activity.
     */
    private val context = context.applicationContext
    private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    @SuppressLint("MissingPermission")
    override fun onActive() {
        // Without the permission no request is made and nothing retries. Updates start only when
        // onActive runs again; LocationProvider.clear forces that.
        if (!LocationHelper.hasLocationPermission(context)) return
        try {
            // A minimum distance of 0 means only the interval paces updates. Delivery on the main
            // looper is what allows the plain value assignment in onLocationChanged.
            manager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0f, this, Looper.getMainLooper())
        } catch (e: RuntimeException) {
            // no GPS provider on this device
        }
    }

    override fun onInactive() {
        manager?.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        value = location
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
}

/** Location updates every second, for recording. */
class HighPriorityLocationLiveData private constructor(context: Context) : PriorityLocationLiveData(context, 1000L) {
    companion object {
        private var instance: HighPriorityLocationLiveData? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance ?: HighPriorityLocationLiveData(context).also { instance = it }
    }
}

/** Location updates every ten seconds, while a recording is paused. */
class MediumPriorityLocationLiveData private constructor(context: Context) : PriorityLocationLiveData(context, 10000L) {
    companion object {
        private var instance: MediumPriorityLocationLiveData? = null

        /**
         * The 10000 ms interval is fixed in the constructor call, and each priority class has its
         * own instance, so the classes never share one registration.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance ?: MediumPriorityLocationLiveData(context).also { instance = it }
    }
}

package app.location

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData

/** The device's location while observed, every five seconds; each fix also goes to [LocationCache] and [LocationBuffer]. */
class LocationProvider private constructor(context: Context) : PriorityLocationLiveData(context, 5000L) {
    private val context = context.applicationContext

    override fun onLocationChanged(location: Location) {
        LocationCache.forContext(context).location = location
        LocationBuffer.forContext(context).add(location)
        super.onLocationChanged(location)
    }

    /** Drops the last fix and asks the location manager again (e.g. once the permission is granted). */
    fun clear() {
        value = null
        if (hasActiveObservers()) {
            onInactive()
            onActive()
        }
    }

    companion object {
        private var instance: LocationProvider? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance ?: LocationProvider(context).also { instance = it }

        @JvmStatic
        fun forContext(context: Context) = getInstance(context)

        @JvmStatic
        fun locationLiveData(context: Context): LiveData<Location> = getInstance(context)
    }
}

/** The last fix, or the location manager's last known one until a fix arrives. */
class LocationCache private constructor(private val context: Context) {
    var location: Location? = null
        get() = field ?: LocationHelper.getLastLocation(context)

    fun clear() {
        location = null
    }

    companion object {
        private var instance: LocationCache? = null

        @JvmStatic
        @Synchronized
        fun forContext(context: Context) = instance ?: LocationCache(context.applicationContext).also { instance = it }
    }
}

/** The latest fixes, at most [SIZE]. */
class LocationBuffer private constructor() {
    private val fixes = ArrayDeque<Location>()
    val locations: List<Location> @Synchronized get() = fixes.toList()

    @Synchronized
    fun add(location: Location) {
        if (fixes.size == SIZE) fixes.removeFirst()
        fixes.addLast(location)
    }

    @Synchronized
    fun clear() = fixes.clear()

    companion object {
        const val SIZE = 20
        private var instance: LocationBuffer? = null

        @JvmStatic
        @Synchronized
        fun forContext(context: Context) = instance ?: LocationBuffer().also { instance = it }
    }
}

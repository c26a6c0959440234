package app.location

import android.content.Context

/** Fixes every second while the map follows the location. */
class TrackingLocationData private constructor(context: Context) : PriorityLocationLiveData(context, 1000L) {
    companion object HOLDER {
        private var instance: TrackingLocationData? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: TrackingLocationData(context).also { instance = it }
    }
}

/** Fixes every two seconds while the map is shown without following. */
class ForegroundLocationData private constructor(context: Context) : PriorityLocationLiveData(context, 2000L) {
    companion object HOLDER {
        private var instance: ForegroundLocationData? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: ForegroundLocationData(context).also { instance = it }
    }
}

package app.location

import android.content.Context
import app.util.PlayerHolder

/** Fixes every second while the map follows the location. */
class TrackingLocationData private constructor(context: Context) : PriorityLocationLiveData(context, 1000L) {
    companion object HOLDER : PlayerHolder<TrackingLocationData, Context>(::TrackingLocationData)
}

/** Fixes every two seconds while the map is shown without following. */
class ForegroundLocationData private constructor(context: Context) : PriorityLocationLiveData(context, 2000L) {
    companion object HOLDER : PlayerHolder<ForegroundLocationData, Context>(::ForegroundLocationData)
}

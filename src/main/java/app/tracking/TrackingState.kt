package app.tracking

import android.location.Location

import androidx.lifecycle.LiveData

/**
 * Holds the last received location and other values of the location tracking
 */
class TrackingState {

    /**
     * The last location.
     */
    val location: LiveData<Location>? = null

    val minAccuracy = 2.0

    /**
     * Starts false, so tracking stays off until something sets it.
     */
    var enabled = false
}

package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition

/**
 * This view model retains a map of camera positions by a unique id that can be used in looked up again upon next return.
 */
class CameraPositionCache(application: Application) : AndroidViewModel(application) {

    /**
     * Positions live as long as this view model. Entries are never removed, and a later put
     * replaces an earlier one for the same key.
     */
    private val positions = mutableMapOf<String, CameraPosition>()

    /**
     * Return the cached camera position for the given [key] or null.
     */
    fun getCameraPosition(key: String): CameraPosition? = positions[key]

    /**
     * Put the the given [cameraPosition] into the cache with the given [key].
     */
    fun putCameraPosition(key: String, cameraPosition: CameraPosition) {
        positions[key] = cameraPosition
    }
}

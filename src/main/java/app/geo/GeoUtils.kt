/*
 * Measures a bounding box as one distance: Location.distanceBetween writes into a one-element
 * float array, which is read back as a double.
 */
package app.geo

import android.location.Location
import com.zendelix.sdk.objects.BoundingBox

object GeoUtils {

    /** The length of the box's diagonal in meters. */
    @JvmStatic
    fun getDistance(box: BoundingBox): Double {
        val result = FloatArray(1)
        Location.distanceBetween(box.southWest.latitude, box.southWest.longitude, box.northEast.latitude, box.northEast.longitude, result)
        return result[0].toDouble()
    }
}

/*
 * Turns an app box into GeoBounds whose corners are made as Android locations, passing north,
 * south, west and east latitudes and longitudes in that order.
 */
package geo

import android.location.Location
import com.zendelix.sdk.objects.BoundingBox
import geo.location.GeoBounds
import geo.location.LocationFactory

/** The app's boxes as corners for distance and area measures. */
object BoundingBoxBounds {

    @JvmStatic
    fun toBounds(box: BoundingBox): GeoBounds = GeoBounds(object : LocationFactory {
        // The provider name only labels the locations made.
        override fun create(latitude: Double, longitude: Double) = Location("bounds").also { it.latitude = latitude; it.longitude = longitude }
    }, box.northEast.latitude, box.southWest.latitude, box.southWest.longitude, box.northEast.longitude)
}

package geo

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import geo.location.GeoBounds
import geo.location.LocationFactory

/** Conversions between the map's bounds and the app's boxes. */
object BoundsUtils {

    /** The box of the map's visible bounds. */
    @JvmStatic
    fun fromVisibleBounds(bounds: LatLngBounds): BoundingBox = BoundingBox.builder()
        .southWest(ApiLocation.builder().latitude(bounds.latSouth).longitude(bounds.lonWest).build())
        .northEast(ApiLocation.builder().latitude(bounds.latNorth).longitude(bounds.lonEast).build())
        .build()

    /** The bounds as corners for distance and area measures. */
    @JvmStatic
    fun toGeometry(bounds: LatLngBounds): GeoBounds = GeoBounds(object : LocationFactory {
        override fun create(latitude: Double, longitude: Double) = Location("bounds").also { it.latitude = latitude; it.longitude = longitude }
    }, bounds.latNorth, bounds.latSouth, bounds.lonWest, bounds.lonEast)
}

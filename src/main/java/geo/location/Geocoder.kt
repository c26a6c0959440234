package geo.location

import android.location.Location

/** Asks its reverse geocoders in the order they were added; the first address found wins. */
class Geocoder private constructor() : ReverseGeocoder {

    private val geocoders = mutableListOf<ReverseGeocoder>()

    fun add(geocoder: ReverseGeocoder): Geocoder = apply { geocoders.add(geocoder) }

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? =
        geocoders.firstNotNullOfOrNull { it.reverseGeocode(location, count) }

    fun reverseGeocode(location: Location): GeoAddress? = reverseGeocode(location, 1)

    companion object {
        @JvmStatic
        fun create(): Geocoder = Geocoder()
    }
}

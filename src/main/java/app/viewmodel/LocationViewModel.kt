package app.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toApiLocation
import app.extensions.toCoordinateItems
import app.extensions.toLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.location.LocationProvider
import app.network.NetworkUtils
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import de.geomobile.tourinfo.R
import geo.location.GeoAddress
import geo.location.NominatimGeocoder
import geo.location.ValidatingGeocoder

/**
 * ViewModel for LiveData Locations.
 */
class LocationViewModel(application: Application) : AndroidViewModel(application) {

    private var locationProvider: LocationProvider? = null

    private var locationState: BroadcastLiveData<LocationState>? = null

    override fun onCleared() {

        // Unregister before super.onCleared so the composite source is detached while the
        // ViewModel is still intact.
        locationState?.unregister()

        super.onCleared()
    }

    /**
     * Holder object
     */
    class LocationState(
        val location: Location,
        val coordinates: List<CoordinatesItem>,
        val geocodeResult: GeoAddress?
    )

    /**
     * @return A `LiveData<LocationState>` with the location, its coordinates and its reverse geocoded address
     */
    fun observeLocationState(): LiveData<LocationState> {

        /**
         * Built once per ViewModel, and later calls share the same instance and source wiring.
         */
        locationState?.let { return it }

        val locationState = CompositeLiveData<LocationState>(getApplication<Application>())

        locationState.addSource(observeLocation()) { location ->

            if (location == null) {

                // A null location clears the state, so observers must handle a null value.
                locationState.value = null

                return@addSource
            }

            val cachedLocation = locationState.value?.location

            // Check if the location has changed
            if (cachedLocation != null && cachedLocation.distanceTo(location) < 1f) {
                // Moves under one metre keep the current state and skip both the conversion
                // request and reverse geocoding.
                return@addSource
            }

            val coordinates = location.toCoordinateItems(locationState.application).toMutableList()

            // The W3W entry only carries a placeholder value here. A real value can only come from
            // the conversion result.
            coordinates.add(
                CoordinatesItem.builder()
                    .type(CoordinatesItem.Type.W3W)
                    .title(locationState.application.getString(R.string.coordinates_w3w))
                    .value(locationState.application.getString(R.string.no_value_hyphen))
                    .build()
            )

            // Sort the coordinates in the order of the previous state
            val sortOrder = locationState.value?.coordinates?.map { it.type }
                ?: listOf<CoordinatesItem.Type>()

            // indexOf gives -1 for types missing from the previous order, so new types sort first.
            // The stable sort keeps their relative order. Example: previous [A, B], new [B, C, A]
            // sorts to [C, A, B].
            if (sortOrder.isNotEmpty() && coordinates.size > 1) {
                coordinates.sortWith { a, b ->
                    sortOrder.indexOf(a.type).compareTo(sortOrder.indexOf(b.type))
                }
            }

            // Immediately update with the locally computed coordinates
            locationState.value = LocationState(
                location, coordinates, locationState.value?.geocodeResult
            )

            // We can't do conversions if offline
            if (!NetworkUtils.isOnline(locationState.application)) {
                return@addSource
            }

            // Query the new values
            locationState.oax.platformData().convertCoordinate(location.toApiLocation()).async { converted ->

                val latestState = locationState.value

                // On a null result, this callback writes back its own local coordinates only
                // while its own location is still the current one.
                if (converted != null && latestState != null) {

                    // Set the converted coordinates
                    locationState.value = LocationState(
                        latestState.location, converted, latestState.geocodeResult
                    )

                } else if (latestState != null && latestState.location === location) {

                    // Reset to the initial coordinates
                    locationState.value = LocationState(
                        location, coordinates, locationState.value?.geocodeResult
                    )
                }

            }

            // Don't reverse geocode again if the distance is small
            val cachedGeocode = locationState.value?.geocodeResult

            // This reads the address carried over from the previous state. Within 100 metres of
            // it, the old address is kept and no lookup is made.
            if (cachedGeocode != null &&
                cachedGeocode.toLocation().distanceTo(location) < 100f) {
                return@addSource
            }

            // Reverse geocode
            val geocoder = geo.location.Geocoder.create()
                .add(NominatimGeocoder(locationState.application))
                .add(ValidatingGeocoder())

            // The address is applied to whatever state is current when it arrives, so converted
            // coordinates set in the meantime survive.
            locationState.oax.util().block { geocoder.reverseGeocode(location) }
                .async { address ->

                    if (address == null) {
                        // A failed lookup leaves the previous address in place.
                        return@async
                    }

                    // Trigger a new update with the last state
                    val latestState = locationState.value ?: return@async

                    locationState.value = LocationState(
                        latestState.location, latestState.coordinates, address
                    )
                }
        }

        /**
         * Cached before register so repeat calls reuse this instance.
         */
        this.locationState = locationState

        locationState.register()

        return locationState
    }

    fun observeLocation(): LiveData<Location> {

        // Holds the shared provider instance. It is cached only so repeat calls return the same
        // object.
        locationProvider?.let { return it }

        val locationProvider = LocationProvider.getInstance(getApplication<Application>())
            .also {
                this.locationProvider = it
            }

        return locationProvider
    }

}

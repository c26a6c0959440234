package app.livedata

import android.app.Application
import app.extensions.toApiLocation
import app.extensions.toLocation
import app.format2.FormatterFactory
import app.location.LocationProvider
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.OAApplication
import de.geomobile.tourinfo.R
import geo.location.Geocoder
import geo.location.NominatimGeocoder
import geo.location.ValidatingGeocoder

/**
 * The value is always the concatenation of region, primary region and location suggestions, in
 * that order.
 */
class SuggestionLiveData(
    application: Application,
    includeCurrentLocation: Boolean = false,
    includingSuggestionTypes: List<Suggestion.Type> = Suggestion.Type.values().toList()
) : CompositeLiveData<List<Suggestion>>(application) {

    /** A cached region list, based on user's favourite regions. */
    private val regionSuggestions = mutableListOf<OoiSuggestion>()

    /** A cached region list, based on user's primary region. */
    private val primaryRegionSuggestions = mutableListOf<OoiSuggestion>()

    /** A cached location address list, with the current location. */
    private val locationSuggestions = mutableListOf<Suggestion>()

    /** Suggestions are generated in an async process, update [loading] during the process. */
    private var loading = false

    /** Counts region loads; only the result of the latest load is applied. */
    private var regionRequest = 0

    init {
        /** Only add [UserProfileLoader] when [Suggestion.Type.REGION] is needed. */
        if (includingSuggestionTypes.contains(Suggestion.Type.REGION)) {
            // Region caches are rebuilt only when the user's regions actually change, not on every
            // user emission.
            addSource(UserProfileLoader.getInstance(application)) { source ->
                if (source == null) {
                    // Without a user the region caches are cleared.
                    regionRequest++
                    primaryRegionSuggestions.clear()
                    regionSuggestions.clear()
                    // Update the value
                    value = regionSuggestions + primaryRegionSuggestions +
                        locationSuggestions
                } else {
                    // Only check on the primary region suggestions
                    val isPrimaryRegionCached = primaryRegionSuggestions.firstOrNull()?.id == source.primaryRegion?.id
                    // Create the primary region suggestion - user must be set
                    if (!isPrimaryRegionCached) {
                        // Compared by id only. With no primary region and an empty cache, both ids
                        // are null, so nothing is rebuilt.
                        primaryRegionSuggestions.clear()
                        source.primaryRegion?.run {
                            primaryRegionSuggestions.add(
                                OoiSuggestion.builder()
                                    .type(Suggestion.Type.REGION)
                                    .id(id)
                                    .title(title).build()
                            )
                        }
                        // Update the value
                        value = regionSuggestions + primaryRegionSuggestions +
                            locationSuggestions

                    }

                    // Reload only if the ids of [source.regions] differ from the cached region ids.
                    val favoriteIds = source.regions?.map { it.id }
                    val cachedFavoriteIds = regionSuggestions.map { it.id }
                    // List equality depends on order: the same ids in another order trigger a
                    // reload. A null region list never equals the cached list, so this runs on
                    // every user update.
                    if (favoriteIds != cachedFavoriteIds) {
                        // The old regions are cleared and published before the async load, so they
                        // do not show while new ones load.
                        regionSuggestions.clear()
                        value = regionSuggestions + primaryRegionSuggestions +
                            locationSuggestions

                        val request = ++regionRequest
                        source.regions?.run {
                            // Loaded snippets are appended in [onRegionsLoaded] in the order the
                            // call returns them.
                            oax.contents().loadRegionSnippets(map { it.id }).async(ResultListener { regions ->
                                if (request == regionRequest) onRegionsLoaded(regions)
                            })
                        }
                    }
                }
            }
        }
        /** Location LiveData feeds the current location into the composite live data. */
        addSource(LocationProvider.locationLiveData(application)) { source ->
            if (locationSuggestions.isNotEmpty() || loading) return@addSource
            // The lookup runs only once. Later locations are ignored while a lookup is running or
            // after location suggestions exist.
            if (source != null) {
                val mapBoundingBox = OAApplication.getComponents(application)?.boundingBox
                val mapCenterLocation = OAApplication.getComponents(application)?.center?.toLocation()
                /** If current location is outside of the map's viewing range use the map's center instead. */
                val locationForLookup = mapBoundingBox?.let {
                    // Falls back to the map center only if the map box is known, the location lies
                    // outside it, and a center exists.
                    if (!it.contains(source.toApiLocation()) && mapCenterLocation != null) {
                        mapCenterLocation
                    } else {
                        source
                    }
                } ?: source

                // Set before the async call, so location updates arriving meanwhile are skipped.
                loading = true
                val geocoder = Geocoder.create().add(NominatimGeocoder(application)).add(ValidatingGeocoder())
                oax.util().block {
                    geocoder.reverseGeocode(locationForLookup)
                }.async(ResultListener { geoAddress ->
                    locationSuggestions.clear()
                    // Cleared even when no address is found, so a failed lookup allows a retry on
                    // the next location.
                    loading = false

                    // Adds state, county and town in that order, skipping empty parts.
                    if (geoAddress != null && includingSuggestionTypes.contains(Suggestion.Type.SEARCH)) {
                        if (!geoAddress.state.isNullOrEmpty()) {
                            locationSuggestions.add(
                                SearchSuggestion.builder()
                                    .title(geoAddress.state)
                                    .build()
                            )
                        }
                        if (!geoAddress.county.isNullOrEmpty()) {
                            locationSuggestions.add(
                                SearchSuggestion.builder()
                                    .title(geoAddress.county)
                                    .build()
                            )
                        }
                        if (!geoAddress.city.isNullOrEmpty()) {
                            locationSuggestions.add(
                                SearchSuggestion.builder()
                                    .title(geoAddress.city)
                                    .build()
                            )
                        }
                    }

                    if (includeCurrentLocation && includingSuggestionTypes.contains(Suggestion.Type.LOCATION)) {
                        // Uses the device location, not the lookup location. It is added only when
                        // inside the map box or when no box is known.
                        if (mapBoundingBox == null || mapBoundingBox.contains(source.toApiLocation())) {
                            val apiLocation = ApiLocation.builder()
                                .latitude(source.latitude)
                                .longitude(source.longitude).build()

                            // If current location suggestion is allowed in the list - add it.
                            locationSuggestions.add(LocationSuggestion.builder()
                                .title(application.resources.getString(R.string.current_location))
                                .point(apiLocation)
                                .subtitle(
                                    FormatterFactory.create(application)
                                        .createCoordinateFormatter()
                                        .setCoordinates(source.latitude, source.longitude).formatDefault())
                                .build())
                        }
                    }
                    // Update the value
                    value = regionSuggestions + primaryRegionSuggestions +
                        locationSuggestions

                }) // End of async.
            } // End of null wrap %source%.
        } // End of location source handling.
    }

    /**
     * A null result adds nothing but still republishes the value.
     */
    private fun onRegionsLoaded(regions: List<RegionSnippet>?) {
        regions?.onEach { snippet ->
            regionSuggestions.add(OoiSuggestion.builder()
                .type(Suggestion.Type.REGION)
                .id(snippet.id)
                .title(snippet.title).build())
        }
        value = regionSuggestions + primaryRegionSuggestions +
            locationSuggestions
    }
}

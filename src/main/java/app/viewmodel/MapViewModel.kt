/*
 * Holds three lazily created LiveData loaders for a map screen: map content, user locations and
 * search results. Each is built on its first request and returned unchanged on later requests. The
 * forwarding methods pass camera moves, map readiness, search terms and refresh requests to the
 * map-content loader, and each does nothing until getMapItems has created it; refreshLocations
 * likewise needs getLocationItems to have run first.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.basemap.LocationItems
import app.basemap.OfflineMapConfig2
import app.extensions.toBoundingBox
import app.geo.bounds.MapItems
import app.livedata.MapContentViewModel
import app.livedata.SensorLiveData
import app.livedata.UserMapsLiveData
import app.map.features.MapSelection
import app.map.features.SearchResult
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

class MapViewModel(application: Application) : AndroidViewModel(application) {

    private var mapDataLoader: MapContentViewModel? = null
    private var locationLoader: UserMapsLiveData? = null
    private var searchLoader: SensorLiveData? = null

    override fun onCleared() {
        super.onCleared()

        // The null-safe calls unregister only the loaders that were created.
        mapDataLoader?.unregister()
        locationLoader?.unregister()
    }

    fun getSearchResults(): LiveData<SearchResult> {
        if (searchLoader != null) {
            return searchLoader as SensorLiveData
        }

        val loader = SensorLiveData.create(getApplication())
        searchLoader = loader
        return loader
    }

    fun getMapItems(): LiveData<MapItems> {
        if (mapDataLoader != null) {
            return mapDataLoader as MapContentViewModel
        }

        val loader = MapContentViewModel.create(getApplication())
        loader.register()

        mapDataLoader = loader

        return loader
    }

    fun getLocationItems(): LiveData<LocationItems> {
        if (locationLoader != null) {
            return locationLoader as UserMapsLiveData
        }

        val loader = UserMapsLiveData.create(getApplication())
        loader.register()

        locationLoader = loader

        return loader
    }

    fun refreshLocations() {
        val loader = locationLoader ?: return
        // Calling onUpdate reloads the location items; it returns silently if getLocationItems has
        // not run yet.
        loader.onUpdate()
    }

    fun updateBounds(zoom: Double, bounds: LatLngBounds) {
        // The Mapbox bounds are converted with toBoundingBox before they reach the loader.
        mapDataLoader?.onMapMoved(zoom, bounds.toBoundingBox())
    }

    fun updateMap(selectedMap: OfflineMapConfig2, mapboxMap: MapboxMap) {
        mapDataLoader?.onMapReady(selectedMap, mapboxMap)
    }

    fun search(term: String?) {
        mapDataLoader?.setSelectedSnippetId(term)
    }

    /**
     * Returns an empty list until getMapItems has created the map-content loader.
     */
    fun getSelectedItems(): List<MapSelection.MapSelectionItem> = mapDataLoader?.getOfflineMaps() ?: emptyList()

    fun refreshMap() {
        mapDataLoader?.onUpdate()
    }

}

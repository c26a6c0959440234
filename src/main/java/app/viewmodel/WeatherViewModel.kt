/*
 * Serves a weather screen: it keeps one forecast live data per id and creates a new
 * reverse-geocoded address live data for each loadLocationForecast call, and it unregisters all of
 * them in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toLocation
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import geo.location.GeoAddress
import geo.location.Geocoder
import geo.location.NominatimGeocoder
import geo.location.ValidatingGeocoder

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    /**
     * Geocoders are added in order: Nominatim first, then the validating one.
     */
    private val apiClient: Geocoder = (Geocoder.create()
        .add(NominatimGeocoder(application))
        .add(ValidatingGeocoder()))

    private var forecastLiveData: BroadcastLiveData<WeatherForecast>? = null
    private var lastId: String? = null
    /**
     * Grows by one per loadLocationForecast call and is emptied only in onCleared, so repeated
     * calls keep every earlier live data registered.
     */
    private val locationLiveDataList = mutableListOf<BroadcastLiveData<GeoAddress>>()

    fun loadLocationForecast(location: ApiLocation): LiveData<GeoAddress> {
        val forecastLocationLiveData = object : BroadcastLiveData<GeoAddress>(getApplication(), null) {
            override fun onUpdate() {
                // Cancels through oax before each new reverse geocode starts.
                oax.cancel()

                oax.util().block {
                    // reverseGeocode runs inside oax.util().block, and its result becomes the
                    // value in the async callback.
                    apiClient.reverseGeocode(location.toLocation())
                }.async {
                    value = it
                }
            }
        }.also {
            locationLiveDataList.add(it)
            it.register()
        }

        return forecastLocationLiveData
    }

    fun loadForecast(id: String): LiveData<WeatherForecast> {
        if (forecastLiveData != null && id == lastId) {
            return forecastLiveData!!
        }

        // A different id unregisters the old live data before the new one replaces it.
        forecastLiveData?.unregister()
        lastId = id

        return WeatherForecastLiveData(id, getApplication()).also {
            forecastLiveData = it
            it.register()
        }
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        forecastLiveData?.unregister()
        locationLiveDataList.forEach { it.unregister() }
        locationLiveDataList.clear()
    }

    /**
     * Calls refresh, which reloads the forecast with the UPDATE caching policy.
     */
    fun cancelForecast() {
        forecastLiveData?.refresh()
    }

    fun refresh() {
        forecastLiveData?.onUpdate()
    }
}

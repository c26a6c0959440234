/*
 * Loads the weather forecast for one id and publishes it as its value: onUpdate uses the default
 * caching, and refresh reloads with the UPDATE caching policy.
 */
package app.viewmodel

import android.app.Application
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.weather.WeatherForecast

class WeatherForecastLiveData(private val id: String, application: Application) :
    BroadcastLiveData<WeatherForecast>(application, null) {

    override fun onUpdate() {
        oax.weather().loadForecast(id)
            .async {
                value = it
            }
    }

    /**
     * WeatherViewModel.cancelForecast calls this.
     */
    override fun refresh() {
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .build()

        oax.weather().loadForecast(id, cachingOptions)
            .async {
                value = it
            }
    }
}

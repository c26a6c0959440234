package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * loadForecast is overloaded on ApiLocation and on String. In the String form, the parameter is
 * named location but is documented as an id.
 */
public interface WeatherModule : BaseModule {

    /**
     * Loads a weather forecast for an [ApiLocation].
     */
    public fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast?>

    /**
     * Loads a weather forecast for an [ApiLocation].

     * @param cachingOptions The caching options to use.
     */
    public fun loadForecast(
        location: ApiLocation,
        cachingOptions: CachingOptions?
    ): BaseRequest<WeatherForecast?>

    /**
     * Loads a weather forecast for the given id.
     */
    public fun loadForecast(location: String): BaseRequest<WeatherForecast?>

    /**
     * Loads a weather forecast for the given id.

     * @param cachingOptions The caching options to use.
     */
    public fun loadForecast(
        location: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<WeatherForecast?>

    /**
     * Inside this interface, DataSource names the nested type itself. Only the id-based forecast
     * is covered, and CachingOptions is required.
     */
    public interface DataSource {

        public fun loadForecast(dataSource: WeatherModule.DataSource?, id: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast?>
    }
}

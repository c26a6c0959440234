/*
 * Builds weather forecast requests against the SDK's base URI, either by point-of-interest id or
 * by coordinates. A coordinate lookup goes straight to the HTTP endpoint. An id lookup first asks
 * the optional configured data source, handing it the inner RemoteDataSource so it can delegate.
 * If the configured source gives nothing usable, the lookup falls back to that remote source.
 */
package com.zendelix.sdk.api.weather

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import okhttp3.Request

class WeatherApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    WeatherModule {

    private val remoteDataSource = RemoteDataSource()

    private fun createWeatherRequest(ooiId: String): Request {
        val url = getBaseUriBuilder()
            .appendPath("weather")
            .appendPath(ooiId)

        return createHttpGet(url)
    }

    /**
     * Produces a GET such as weather/location?lat=47.5&lng=11.2, with the coordinates written
     * through Double.toString.
     */
    private fun createWeatherRequest(location: ApiLocation): Request {
        val url = getBaseUriBuilder()
            .appendPath("weather")
            .appendPath("location")
            .appendQueryParameter("lat", location.latitude.toString())
            .appendQueryParameter("lng", location.longitude.toString())

        return createHttpGet(url)
    }

    override fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast?> {
        return loadForecast(location, null)
    }

    override fun loadForecast(ooiId: String): BaseRequest<WeatherForecast?> {
        return loadForecast(ooiId, null)
    }

    override fun loadForecast(
        location: ApiLocation,
        options: CachingOptions?
    ): BaseRequest<WeatherForecast?> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createWeatherRequest(location), object : TypeReference<Response<WeatherForecast>>() {}, options)
        )
    }

    override fun loadForecast(
        ooiId: String,
        options: CachingOptions?
    ): BaseRequest<WeatherForecast?> {
        // Without a configured weatherDataSource, the elvis branch below calls the remote source
        // directly.
        return configuration.weatherDataSource?.loadForecast(remoteDataSource, ooiId, options)
            ?.chainOptional {
                // A non-null value from the configured source is used only if RequestFactory can
                // wrap it; otherwise the remote source is queried.
                if (it != null) {
                    val resultRequest = RequestFactory.createResultRequest(it)
                    if (resultRequest != null) {
                        return@chainOptional resultRequest
                    }
                }

                remoteDataSource.loadForecast(null, ooiId, options)
            } ?: remoteDataSource.loadForecast(null, ooiId, options)
    }

    /**
     * Builds a new CachingOptions instance on each access rather than storing one.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    /**
     * Passed as the source argument to the configured data source; its own source parameter is
     * ignored.
     */
    inner class RemoteDataSource : WeatherModule.DataSource {

        override fun loadForecast(
            source: WeatherModule.DataSource?,
            ooiId: String,
            options: CachingOptions?
        ): BaseRequest<WeatherForecast?> {
            // matches needs the whole id to be digits: "12345" starts a request, while "abc12" or
            // an empty id returns a request holding null with no network call.
            if (ooiId.matches(Regex("[0-9]+"))) {
                return RequestFactory.createSingleResultRequest(
                    createBaseRequest(createWeatherRequest(ooiId), object : TypeReference<Response<WeatherForecast>>() {}, options)
                )
            }

            return ResultRequest(null)
        }
    }
}

/*
 * Builds OkHttp clients from a Configuration and a cache directory, and reuses them. getHttpClient
 * turns the settings into an HttpClientConfig value. The synchronized get looks that value up in a
 * shared map and builds a client only the first time it sees those settings. Equal configs
 * therefore share one client, and each client runs the default-header interceptor before the
 * caching interceptor.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helper for creating [OkHttpClient]s with caching and default headers if needed.
 */
internal object HttpClientHelper {
    // 25MB
    private const val DEFAULT_DISK_CACHE_SIZE_BYTES: Long = 25 * 1024 * 1024

    /**
     * Key for the client map: a client is reused only when every field is equal, and a null
     * timeout leaves OkHttp's default in place.
     */
    data class HttpClientConfig(
        val writeTimeout: Long?,
        val readTimeout: Long?,
        val connectTimeout: Long?,
        val deviceLocales: List<Locale>,
        val userAgent: String?,
        val cacheDir: File?,
        val cacheSize: Long?,
        val credentials: String?,
    )

    private fun httpClientConfig(configuration: Configuration, cacheDir: File): HttpClientConfig {
        return HttpClientConfig(
            configuration.writeTimeout,
            configuration.readTimeout,
            configuration.connectTimeout,
            configuration.deviceLocales,
            configuration.userAgent,
            cacheDir,
            DEFAULT_DISK_CACHE_SIZE_BYTES,
            configuration.credentials
        )
    }

    /**
     * Only touched inside the synchronized get, and entries are never removed.
     */
    private val httpClientCache = mutableMapOf<HttpClientConfig, OkHttpClient>()

    private fun createHttpClient(httpClientConfig: HttpClientConfig): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()

        val cacheDir = httpClientConfig.cacheDir
        // With no cache directory, no disk cache is attached; a null cacheSize falls back to 25MB.
        if (cacheDir != null) {
            httpClientBuilder.cache(
                Cache(
                    cacheDir,
                    httpClientConfig.cacheSize ?: DEFAULT_DISK_CACHE_SIZE_BYTES
                )
            )
        }

        // Timeouts are taken as milliseconds, so 10000 gives a ten-second limit.
        httpClientConfig.connectTimeout?.let {
            httpClientBuilder.connectTimeout(it, TimeUnit.MILLISECONDS)
        }

        httpClientConfig.readTimeout?.let {
            httpClientBuilder.readTimeout(it, TimeUnit.MILLISECONDS)
        }

        httpClientConfig.writeTimeout?.let {
            httpClientBuilder.writeTimeout(it, TimeUnit.MILLISECONDS)
        }

        httpClientBuilder.addInterceptor(
            DefaultHeaderInterceptor(
                deviceLocales = httpClientConfig.deviceLocales,
                userAgent = httpClientConfig.userAgent,
                credentials = httpClientConfig.credentials,
            )
        )

        httpClientBuilder.addInterceptor(CachingInterceptor())

        return httpClientBuilder.build()
    }

    @Synchronized
    private operator fun get(httpClientConfig: HttpClientConfig): OkHttpClient {
        return httpClientCache.getOrPut(httpClientConfig) {
            createHttpClient(httpClientConfig)
        }
    }

    @JvmStatic
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient {
        return get(httpClientConfig(configuration, cacheDir))
    }
}

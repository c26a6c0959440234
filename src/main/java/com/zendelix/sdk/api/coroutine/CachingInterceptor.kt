/*
 * Applies a per-request caching policy on top of OkHttp's HTTP cache by rewriting each request's
 * Cache-Control before passing it down the chain. The policy comes from a CachingOptions tag, and
 * the RequestOperation default tag is needed only to re-run a request as a background update. A
 * stale cached response is recognised by its HTTP 110 "stale" Warning header together with its
 * local age. Update callbacks are posted to the main dispatcher and background refreshes are
 * launched in GlobalScope, so both finish after intercept has returned.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions.Policy
import com.zendelix.sdk.api.coroutine.CachingOptions.UpdateCallback
import com.zendelix.sdk.api.coroutine.CachingOptions.UpdateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

internal class CachingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()

        // A default tag of any other type makes this cast throw ClassCastException.
        val operation = originalRequest.tag() as RequestOperation<*>?

        // Get caching options from request tag
        val cachingOptions = if (originalRequest.cacheControl.noCache) null
        else originalRequest.tag(CachingOptions::class.java)

        // Every policy branch assigns this, except the UPDATE_BACKGROUND cache-miss path, which
        // returns early.
        val response: Response

        // With no options, or when the caller sent no-cache, the request passes through unchanged.
        if (cachingOptions != null) {
            when (cachingOptions.policy!!) {

                Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING)
                        println("Found cachingOption with UPDATE policy for request with url " + originalRequest.url)

                    // -1 means unset. Otherwise the Cache-Control header is replaced with only
                    // max-stale, which drops the caller's other directives. For example, 3600 lets
                    // the cache serve an entry up to an hour past its expiry.
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING)
                            println("cachingOption has maxStale for request with url " + originalRequest.url)

                        originalRequest = originalRequest.newBuilder()
                            .cacheControl(
                                CacheControl.Builder()
                                    .maxStale(cachingOptions.maxStale, TimeUnit.SECONDS)
                                    .build()
                            )
                            .build()
                    } else if (OABase.LOG_HTTP_CACHING) {
                        println("cachingOption has no maxStale for request with url " + originalRequest.url)
                    }

                    response = chain.proceed(originalRequest)

                    // If cachingOptions do not allow stale data -> check if the response is stale
                    // and fail the request if so
                    if (!cachingOptions.allowStaleDataBeforeFailing) {
                        // With maxStale -1, any age of 0 or more exceeds it, so every response
                        // carrying the stale warning fails here. With maxStale 60 and an age of 61
                        // s, it fails.
                        if (isStaleResponse(response) && getAgeInSeconds(response) > cachingOptions.maxStale) {
                            // The body is closed before throwing so that the underlying stream is
                            // released, since the caller never receives this response.
                            response.body?.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    }

                    // If we have an update callback hand over update info
                    if (cachingOptions.updateCallback != null && response.isSuccessful && response.networkResponse != null) {
                        // A non-null network response means the server was contacted. A 304 means
                        // the cached body was revalidated and reused.
                        val result = if (response.networkResponse!!.code == HttpURLConnection.HTTP_NOT_MODIFIED)
                            UpdateResult.NOT_MODIFIED
                        else
                            UpdateResult.UPDATED

                        // The callback receives the rewritten request, including any max-stale
                        // header.
                        notifyUpdateCallback(cachingOptions.updateCallback, result, originalRequest)
                    }
                }

                // FORCE_CACHE never hits the network. OkHttp answers a cache miss with a 504, so
                // isSuccessful is false.
                Policy.UPDATE_BACKGROUND -> {
                    if (OABase.LOG_HTTP_CACHING)
                        println("Found cachingOption with UPDATE_BACKGROUND policy for request with url " + originalRequest.url)

                    // Try to get a cached version independent from max stale
                    response = chain.proceed(
                        originalRequest.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )

                    // If we didn't get a cache response ...
                    if (!response.isSuccessful) {
                        if (OABase.LOG_HTTP_CACHING)
                            println("No cached response found for request with url " + originalRequest.url)

                        // Request a response but don't restrict by maxAge
                        val ttlResponse = chain.proceed(originalRequest)

                        // And return the new response as is
                        if (ttlResponse.isSuccessful && cachingOptions.updateCallback != null) {
                            // Only UPDATED is reported here, because there was no cached entry to
                            // be revalidated.
                            notifyUpdateCallback(cachingOptions.updateCallback, UpdateResult.UPDATED, originalRequest)
                        }

                        // The network response is returned directly, skipping the staleness check
                        // below.
                        return ttlResponse
                    }

                    // Return the cached response. It may be stale!
                    if (isStaleResponse(response) && getAgeInSeconds(response) > cachingOptions.maxStale) {
                        // If cached response is stale and cachingOptions allow stale data -> Silently update in background
                        if (cachingOptions.allowStaleDataBeforeFailing) {
                            if (OABase.LOG_HTTP_CACHING)
                                println("Cached response is stale -> requires background update for request with url " + originalRequest.url)

                            if (operation != null) {
                                // Without an operation tag, no refresh happens and the stale
                                // response is still returned.
                                makeSilentUpdateRequest(operation)
                            }
                        } else {
                            response.body?.close()
                            // The cached body is closed first, as in the UPDATE branch, so its
                            // stream is not leaked.
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    } else {
                        if (OABase.LOG_HTTP_CACHING)
                            println("Cached response is not stale -> no background update needed for request with url " + originalRequest.url)
                    }
                }

                // There is no network fallback: a cache miss returns OkHttp's 504 to the caller
                // unchanged.
                Policy.USE_CACHED_VALUE -> {
                    response = chain.proceed(
                        originalRequest.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )
                }

                // The cache is never read, so the server is always contacted.
                Policy.DONT_CACHE -> {
                    response = chain.proceed(
                        originalRequest.newBuilder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()
                    )
                }
            }
        } else {
            response = chain.proceed(originalRequest)
        }

        return response
    }

    /**
     * Copies the operation with policy UPDATE and maxStale -1, then runs it on the IO dispatcher
     * without waiting for it. The refreshed result is used only for logging; its effect is
     * whatever execute stores. A null response is logged as a failure.
     */
    private fun <T> makeSilentUpdateRequest(operation: RequestOperation<T>) {
        val newOperation = RequestOperation(
            operation.httpClient,
            operation.requestDelegate,
            operation.request,
            operation.cachingOptions.newBuilder()
                .maxStale(-1)
                .policy(Policy.UPDATE)
                .build(),
            operation.objectParser
        )

        GlobalScope.launch {
            val response = withContext(Dispatchers.IO) { newOperation.execute() }

            if (response != null) {
                if (OABase.LOG_HTTP_CACHING)
                    println("Background update successful for request: " + newOperation.request.url)
            } else {
                if (OABase.LOG_HTTP_CACHING)
                    println("Background update failed for request: " + operation.request.url)
            }
        }
    }

    private fun notifyUpdateCallback(
        updateCallback: UpdateCallback?,
        updateResult: UpdateResult,
        request: Request
    ) {
        if (updateCallback != null) {

            // The callback runs later on the main thread, not on the OkHttp thread that handled
            // the request.
            GlobalScope.launch(Dispatchers.Main) { updateCallback.onUpdate(updateResult, request) }
        }
    }

    companion object {

        private fun isStaleResponse(response: Response): Boolean {
            // Only the 110 stale warning counts. A header must contain both the code and the word
            // "stale" to match.
            for (v in response.headers("Warning")) {
                if (v.contains("110") && v.contains("stale")) return true
            }

            return false
        }

        /**
         * Evicts the first cache entry whose URL string equals the request URL exactly, through
         * the iterator's remove. The method returns quietly when the client has no cache, and it
         * prints IOExceptions instead of throwing them.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val requestUrl = request.url.toString()
                val cache = httpClient.cache ?: return

                val iterator = cache.urls()
                while (iterator.hasNext()) {
                    val entryUrl = iterator.next()
                    if (entryUrl == requestUrl) {
                        iterator.remove()
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        private fun getAgeInSeconds(response: Response): Long {
            // Measured from when this client received the response, not from the server's Date
            // header. Integer division truncates the result, so 2500 ms counts as 2 seconds.
            return (System.currentTimeMillis() - response.receivedResponseAtMillis) / 1000
        }
    }
}

/*
 * Runs one HTTP request and parses its body. execute first offers the request to the delegate,
 * with a handler that leads back to the private request method. If there is no delegate or no
 * body, it calls request directly. request tags the call with this operation and its
 * CachingOptions, and stores the Call so cancel can abort it. It also turns cancelled or
 * unsuccessful responses into IOExceptions.
 */
package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class RequestOperation<T>(
    internal val httpClient: OkHttpClient,
    internal val requestDelegate: RequestDelegate?,
    internal val request: Request,
    internal val cachingOptions: CachingOptions,
    internal val objectParser: ObjectParser<T>,
) {
    @Volatile
    private var canceled = false
    @Volatile
    private var call: Call? = null

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun execute(): T? {
        // If cancelled before starting, no network call is made.
        if (canceled) return null

        var stream: InputStream?
        try {
            stream = requestDelegate?.request(createRequestHandler(), request, cachingOptions)?.body?.byteStream()

            if (stream == null) {
                stream = request(
                    request,
                    cachingOptions
                ).body?.byteStream()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        try {
            var result: T? = objectParser.parse(stream)
            // A body that parses to null has its cached response removed through
            // CachingInterceptor.
            if (result == null && stream != null) {
                println("RequestOperation: failed to parse response of $request")
                CachingInterceptor.removeCachedResponse(httpClient, request)
            }

            return result
        } catch (e: IOException) {
            e.printStackTrace()
            closeStream(stream)
            return null
        }
    }

    @Throws(IOException::class)
    private fun request(request: Request, options: CachingOptions): Response {
        // Tag the request with this operation and its caching options
        val newRequest = request.newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, options)
            .build()

        val newCall = httpClient.newCall(newRequest)
        // Stored before execute so a cancel from another thread can abort the call while it is
        // running.
        call = newCall
        val response = newCall.execute()

        // Catches a cancel that did not interrupt execute, and closes the response so it is not
        // returned to the caller.
        if (canceled) {
            response.close()
            throw IOException("Request was cancelled")
        }
        if (!response.isSuccessful) {
            response.close()
            throw IOException(response.toString())
        }

        return response
    }

    private fun closeStream(stream: InputStream?) {
        if (stream != null) {
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun createRequestHandler(): RequestHandler = object : RequestHandler {
        @Throws(IOException::class)
        override fun request(request: Request, cachingOptions: CachingOptions): Response = this@RequestOperation.request(request, cachingOptions)
    }
}

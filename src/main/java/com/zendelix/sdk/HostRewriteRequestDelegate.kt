package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler

import java.io.IOException

import okhttp3.Request
import okhttp3.Response

/**
 * Replaces the host part of the request with the defined custom hostname.
 * If you pass a custom hostname like `http://localhost:4711`, the protocol
 * (http) port (4711) and host (localhost) will be picked from that, too.
 */
class HostRewriteRequestDelegate(
    private val customHost: String,
    private val wrappedDelegate: RequestDelegate? = null,
) : OARequestDelegate {

    @Throws(IOException::class)
    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions,
    ): Response? {
        try {
            var scheme = "https"
            var host = customHost
            // A bare host with no colon keeps https on port 443.
            var port = 443

            if (customHost.startsWith("http") && customHost.count { it == ':' } == 2) {
                scheme = customHost.substringBefore(":")
                host = customHost.substringAfter(":").substringBefore(":").replace("//", "")
                port = customHost.substringAfterLast(":", "").toIntOrNull() ?: request.url.port
            } else if (customHost.startsWith("http") && customHost.count { it == ':' } == 1) {
                scheme = customHost.substringBefore(":")
                host = customHost.substringAfter(":").replace("//", "")
                port = if (customHost.startsWith("https")) {
                    443
                } else {
                    80
                }
            } else if (customHost.count { it == ':' } == 1) {
                host = customHost.substringBeforeLast(":")
                port = customHost.substringAfterLast(":", "").toIntOrNull() ?: request.url.port
            }

            // The builder rejects a scheme other than http or https and an invalid host or port,
            // which leads to the unchanged request below.
            val newUrl = request.url.newBuilder().host(host).port(port).scheme(scheme).build()
            return forward(requestHandler, request.newBuilder().url(newUrl).build(), cachingOptions)
        } catch (e: IllegalArgumentException) {
            // In case the new URL can't be created, just pass the request without any changes
            return forward(requestHandler, request, cachingOptions)
        }
    }

    // With a wrapped delegate, the rewritten request goes on through it.
    private fun forward(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? =
        wrappedDelegate?.request(requestHandler, request, cachingOptions) ?: requestHandler.request(request, cachingOptions)

    override fun setOA(oa: OAX) {
        (wrappedDelegate as? OARequestDelegate)?.setOA(oa)
    }
}

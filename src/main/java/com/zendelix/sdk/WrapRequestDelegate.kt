/*
 * Lets subclasses rewrite GET requests and their caching options, then forwards them to the
 * wrapped delegate, or straight to the request handler when there is none; requests with other
 * methods pass through unchanged.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.logging.Logger
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal abstract class WrapRequestDelegate(val wrappedDelegate: RequestDelegate?, private val logger: Logger) : RequestDelegate {

    @Throws(IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response {
        // Only GET requests reach modifyRequest; when wrappedDelegate is null, this delegate is
        // the last in the chain and the handler runs the request.
        if (request.method == "GET") {
            val modified = modifyRequest(request, cachingOptions)
            val modifiedRequest = modified.first
            val modifiedCachingOptions = modified.second
            logger.d("WrapRequestDelegate", "intercepted request: ${request.url}, modified to ${modifiedRequest.url}")
            // Call next request with modified values
            return wrappedDelegate?.request(requestHandler, modifiedRequest, modifiedCachingOptions) ?: requestHandler.request(
                modifiedRequest, modifiedCachingOptions
            )
        }

        // Call next request with unmodified values
        return wrappedDelegate?.request(requestHandler, request, cachingOptions) ?: requestHandler.request(request, cachingOptions)
    }

    /**
     * Returns the request and the caching options to send in place of the originals; it is called
     * once for each GET request.
     */
    abstract fun modifyRequest(request: Request, cachingOptions: CachingOptions): Pair<Request, CachingOptions>
}

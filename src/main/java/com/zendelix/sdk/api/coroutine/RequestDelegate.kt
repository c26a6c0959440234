/*
 * Lets a caller run a request through the given RequestHandler; a null result makes the operation
 * execute the request itself.
 */
package com.zendelix.sdk.api.coroutine

import java.io.IOException
import okhttp3.Request
import okhttp3.Response

/**
 * Interface for handling a request.
 */
interface RequestDelegate {
    @Throws(IOException::class)
    fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response?
}

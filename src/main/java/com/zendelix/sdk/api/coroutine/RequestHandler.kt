package com.zendelix.sdk.api.coroutine

import java.io.IOException
import okhttp3.Request
import okhttp3.Response

/**
 * Executes a request with given [CachingOptions].
 */
interface RequestHandler {
    /**
     * RequestOperation's handler throws on cancellation or on an unsuccessful status.
     */
    @Throws(IOException::class)
    fun request(request: Request, cachingOptions: CachingOptions): Response
}

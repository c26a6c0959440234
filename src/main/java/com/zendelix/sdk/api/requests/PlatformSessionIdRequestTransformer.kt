package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import okhttp3.Request
import okhttp3.Response

internal class PlatformSessionIdRequestTransformer(private val requestMatcher: RequestMatcher) :
    WrapAndTransformRequestDelegate.RequestTransformer {

    /**
     * Adds the session supported header and, if the [DataStore] has a session id and expiry time, these headers too.
     *
     * @return the same request or a new modified request
     */
    override fun transform(oa: OAX, request: Request): Request =
        if (!requestMatcher.match(request)) {
            request
        } else attachPlatformSessionIdHeaders(oa, request)

    override fun transform(oa: OAX, response: Response): Response =
        if (!requestMatcher.match(response.request)) {
            response
        } else storePlatformSessionIdHeaders(oa, response).let { response }

    private fun attachPlatformSessionIdHeaders(oax: OAX, request: Request): Request {
        // Add the header that tells the backend, this platform can access session ids. We can add the other session
        // headers only if have them
        val requestBuilder = request.newBuilder().header(SESSION_SUPPORTED_HEADER_NAME, "true")

        val dataStore = oax.dataStore
        val oaxSessionId = dataStore.getValue(null, SESSION_ID_HEADER_NAME)
        val oaxSessionExpiry = dataStore.getValue(null, SESSION_EXPIRY_HEADER_NAME)

        // Id and expiry are sent only as a pair. If either is missing, only the supported header
        // goes out.
        if (oaxSessionId == null || oaxSessionExpiry == null) {
            return requestBuilder.build()
        }

        return requestBuilder
            .header(SESSION_ID_HEADER_NAME, oaxSessionId)
            .header(SESSION_EXPIRY_HEADER_NAME, oaxSessionExpiry)
            .build()
    }

    private fun storePlatformSessionIdHeaders(oax: OAX, response: Response) {
        // The store is updated only when the response carries both headers; a response with just
        // one leaves the stored pair untouched.
        val oaxSessionId = response.header(SESSION_ID_HEADER_NAME) ?: return
        val oaxSessionExpiry = response.header(SESSION_EXPIRY_HEADER_NAME) ?: return

        oax.dataStore.setValues(
            null, mapOf(
                SESSION_ID_HEADER_NAME to oaxSessionId,
                SESSION_EXPIRY_HEADER_NAME to oaxSessionExpiry
            )
        )
    }

    /**
     * Header names; their values are stored in the [DataStore]'s null region.
     */
    companion object {
        /**
         * These names are both header names and data store keys, so renaming one changes both.
         */
        const val SESSION_SUPPORTED_HEADER_NAME = "x-oa-ts-supported"
        const val SESSION_ID_HEADER_NAME = "x-oa-ts-id"
        const val SESSION_EXPIRY_HEADER_NAME = "x-oa-ts-expiry"
    }
}

/*
 * Sets the language, user-agent and authorization headers on every outgoing request, overwriting
 * any existing values, then forwards the modified request.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * An [okhttp3.Interceptor] that adds the default headers (Accept-Language,
 * User-Agent and Authorization) to each request.
 */
class DefaultHeaderInterceptor internal constructor(
    private val deviceLocales: List<Locale>,
    private val userAgent: String?,
    private val credentials: String?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        // The value is recomputed from the device locales on every call.
        builder.header("Accept-Language", HeaderHelper.acceptedLanguageHeaderValue(deviceLocales))

        if (userAgent != null)
            builder.header("User-Agent", userAgent)

        // The helper receives both the credentials and any Authorization header already present. A
        // null result leaves the request's existing header untouched.
        val authorization = HeaderHelper.authorizationHeaderValue(credentials, request.header("Authorization"))
        authorization?.let {
            builder.header("Authorization", it)
        }

        return chain.proceed(builder.build())
    }
}

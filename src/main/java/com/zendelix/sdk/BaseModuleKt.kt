/*
 * Reconfigures a module in place. It copies the module's configuration into a builder, installs a
 * request delegate that wraps the current one, optionally clears the data sources, and writes the
 * rebuilt configuration back. The new delegate adds the given headers and query parameters to each
 * request it modifies, and can swap its caching options.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import okhttp3.Request

@JvmOverloads
public fun <T : BaseModule> T.mutate(
    headers: Map<String, String>? = null,
    params: Map<String, String>? = null,
    newCachingOptions: CachingOptions? = null,
    clearDataSources: Boolean = false,
): T {
    val builder = configuration.newBuilder()

    // The current configuration's delegate is passed in as the wrapped one, so each mutate call
    // layers a new delegate over the previous.
    val requestDelegate = object : WrapRequestDelegate(
        wrappedDelegate = configuration.requestDelegate,
        logger = configuration.logger
    ) {

        public override fun modifyRequest(
            request: Request,
            cachingOptions: CachingOptions
        ): Pair<Request, CachingOptions> {
            val newRequest = request
                .newBuilder()
                .apply {
                    headers?.forEach {
                        val headerKey = it.key
                        var headerValue = it.value
                        // an existing non-blank header value is kept and the new one appended
                        request.header(headerKey)?.takeIf { it.isNotBlank() }?.let { oldHeaderValue ->
                            headerValue = listOf(oldHeaderValue, headerValue).joinToString(",")
                        }
                        // With an old value "a" and new value "b" the header becomes "a,b"; a
                        // missing or blank old value is simply replaced.
                        header(headerKey, headerValue)
                    }
                }
                .apply {
                    request.url.newBuilder().apply {
                        // setQueryParameter replaces any existing values for that name instead of
                        // adding another.
                        params?.forEach { setQueryParameter(it.key, it.value) }
                    }.build().also { url(it) }
                }
                .build()

            // A null newCachingOptions keeps the caching options passed in.
            return newRequest to (newCachingOptions ?: cachingOptions)
        }

    }

    builder.requestDelegate(requestDelegate).apply {
        if (clearDataSources) {
            contentsDataSource(null)
                .communityDataSource(null)
                .contentReachDataSource(null)
                .nearbyDataSource(null)
                .weatherDataSource(null)
        }
    }

    // Assigned on the receiver itself, so the caller's module changes and the same instance is
    // returned.
    configuration = builder.build()
    return this
}

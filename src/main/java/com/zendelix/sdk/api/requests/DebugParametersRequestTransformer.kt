/*
 * Appends key/value query parameters taken from the default shared preferences to requests
 * accepted by the RequestMatcher. The preference string is parsed once, when the transformer is
 * built, into debugParameters. Each matching request then gets every pair added to its URL, while
 * other requests pass through unchanged.
 */
package com.zendelix.sdk.api.requests

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.sdk.OAX
import de.geomobile.tourinfo.R
import okhttp3.Request

internal class DebugParametersRequestTransformer(context: Context, private val requestMatcher: RequestMatcher) :
    WrapAndTransformRequestDelegate.RequestTransformer {

    /**
     * Fixed at construction, so later preference changes need a new instance; null when the
     * feature is switched off.
     */
    private val debugParameters: Map<String, String>? = lookupDebugParameters(context)

    private fun attachDebugParameters(request: Request): Request {
        val parameters = debugParameters
        if (parameters.isNullOrEmpty()) {
            return request
        }

        val urlBuilder = request.url.newBuilder()
        for ((key, value) in parameters) {
            urlBuilder.addQueryParameter(key, value)
        }

        return request.newBuilder()
            .url(urlBuilder.build())
            .build()
    }

    /**
     * Reads the debug parameters from the default shared preferences, if they are enabled there.
     *
     * Example value:
     *
     * `count=6,format=pretty,type=poi`
     */
    private fun lookupDebugParameters(context: Context): Map<String, String>? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val isEnabled = preferences.getBoolean(context.getString(R.string.debugParametersEnabled), false)
        if (!isEnabled) {
            return null
        }

        val unparsedParams = preferences.getString(context.getString(R.string.debugParameters), null)
        // A missing string gives an empty list and therefore an empty map, which
        // attachDebugParameters treats like null.
        val parameters = unparsedParams?.trim()?.split(",") ?: emptyList()

        return parameters.mapNotNull { parameter ->
            val values = parameter.trim().split("=")
            // Entries without exactly one '=' or with a blank side are dropped: "a=1,b,c=" yields
            // only a to 1; for duplicate keys, toMap keeps the last value.
            if (values.size == 2) {
                val key = values[0].trim()
                val value = values[1].trim()
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    key to value
                } else null
            } else null
        }.toMap()
    }

    override fun transform(oa: OAX, request: Request): Request =
        if (!requestMatcher.match(request)) {
            request
        } else attachDebugParameters(request)
}

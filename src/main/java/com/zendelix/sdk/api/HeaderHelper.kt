/*
 * Builds HTTP header values for Accept-Language and Authorization.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder

import java.util.Locale

internal object HeaderHelper {

    /**
     * Builds an Accept-Language value, lowering the weight by 0.1 for each further locale.
     */
    @JvmStatic
    fun acceptedLanguageHeaderValue(locales: List<Locale>): String {
        val localeList = if (locales.isEmpty()) listOf(Locale.getDefault()) else locales
        var weight = 1.0
        // reduce leaves the first tag without q, then lowers the weight by 0.1 for each further
        // tag, so [en-US, de] gives "en-US, de;q=0.9". Locale.ENGLISH keeps the decimal separator
        // a dot.
        return localeList.map { it.toLanguageTag() }.reduce { acc, languageTag ->
            weight -= 0.1
            "$acc, $languageTag;q=${"%.1f".format(Locale.ENGLISH, weight)}"
        }
    }

    @JvmStatic
    fun authorizationHeaderValue(configuration: Configuration, authorization: String?): String? {
        return authorizationHeaderValue(configuration.credentials, authorization)
    }

    @JvmStatic
    fun authorizationHeaderValue(credentials: String?, authorization: String?): String? {
        // Without credentials the given authorization passes through unchanged, null included, and
        // otherwise both go to UriBuilder.joinTokens with "," as separator.
        return if (credentials == null) {
            authorization
        } else {
            UriBuilder.joinTokens(",", listOf(credentials, authorization))
        }
    }
}

package com.zendelix.sdk.api.requests

import okhttp3.Request

/**
 * Decides, for each request, whether a transformer applies its change.
 */
fun interface RequestMatcher {

    fun match(request: Request): Boolean

}

package com.zendelix.sdk.api.coroutine

import java.io.InputStream

/**
 * Parses a byte stream into an api object.
 */
interface ObjectParser<T> {
    /**
     * RequestOperation treats a null result for a non-null stream as a failed parse.
     */
    fun parse(stream: InputStream?): T?
}

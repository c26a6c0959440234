package com.zendelix.sdk

/**
 * Listener that receives a result.
 */
internal fun interface ResultListener<T> {

    /**
     * Informs the caller about a result.
     *
     * @param response The response object
     */
    fun onResult(response: T)
}

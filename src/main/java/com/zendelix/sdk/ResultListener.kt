package com.zendelix.sdk

/**
 * Listener that receives a result.
 */
public fun interface ResultListener<in T> {

    /**
     * Informs the caller about a result.
     *
     * @param response The response object
     */
    fun onResult(response: T?)
}

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A base interface for requests, which execute the actual work.
 */
public interface BaseRequest<out T> {

    /**
     * Synchronously loads the requested data.
     */
    public fun sync(): T?

    /**
     * Asynchronously executes the request. The result is passed to the listener.
     */
    public fun async(listener: ResultListener<T>?)

    /**
     * Asynchronous and suspending request
     */
    public val coroutine: CoroutineAccess<T>

    /**
     * Cancels a running request.
     */
    public fun cancel()
}

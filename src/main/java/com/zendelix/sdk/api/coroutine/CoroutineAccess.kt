package com.zendelix.sdk.api.coroutine

/** Suspending access to a request. */
public interface CoroutineAccess<out T> {
    public suspend fun load(): T?
    public fun cancel()
}

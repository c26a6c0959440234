package com.zendelix.sdk.api

/** A block of work whose result a request delivers. */
public fun interface Block<T> {
    public fun get(): T?
}

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions

/** A module of the SDK. */
public interface BaseModule {
    public var configuration: Configuration

    /** The caching options used when a call passes none. */
    public val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().build()
}

package com.zendelix.sdk

/** Creates a module mock for a [ModuleMockRegistry]. */
public fun interface MockProvider<T : BaseModule> {
    public fun create(): T
}

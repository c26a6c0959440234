package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/** A [RequestDelegate] that needs the [OAX] instance it serves. */
public interface OARequestDelegate : RequestDelegate {
    public fun setOA(oa: OAX)
}

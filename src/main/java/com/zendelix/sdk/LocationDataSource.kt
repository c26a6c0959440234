package com.zendelix.sdk

import com.zendelix.sdk.objects.ApiLocation

/** Gives the SDK the device's current location. */
public fun interface LocationDataSource {
    public fun queryLocation(): ApiLocation?
}

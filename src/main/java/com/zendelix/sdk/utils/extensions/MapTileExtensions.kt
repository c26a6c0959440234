package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.map.MapTile

@OptIn(ExperimentalStdlibApi::class)
private fun MapTile.getRloc(): Long {
    var x = x
    var y = y
    var z = zoom
    var hash = 0L
    var i = 0
    // interleave the bits of y and x, one pair per zoom level, starting with the lowest bits
    while (z > 0) {
        // Bits of y go to even positions and bits of x to odd ones. For example, zoom 1 with x=1
        // and y=0 gives 2.
        if (y and 1 != 0) {
            hash = hash or (1L shl i)
        }
        y = y shr 1
        i += 1
        if (x and 1 != 0) {
            hash = hash or (1L shl i)
        }
        x = x shr 1
        i += 1
        z--
    }
    return hash
}

internal fun ApiLocation.getRloc(): Long {
    // At zoom 22 the hash uses 44 bits, which fits in a Long.
    return MapTile.from(this, 22).getRloc()
}

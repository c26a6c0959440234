/*
 * Holds a point's optional elevation and its cumulative distance from start.
 */
package com.zendelix.sdk.api.util

data class ElevationDistanceTuple(
    val elevation: Double?,
    val distance: Double
)

/*
 * Immutable value type holding two gradients plus the fields a and b.
 */
package com.zendelix.sdk.api.util

public data class VelocityActivity(
    val currentGradient: Double,
    val nextGradient: Double,
    val a: Double,
    val b: Double
)

/*
 * One gradient and velocity sample of a piecewise linear speed curve.
 */
package com.zendelix.sdk.api.util

data class GradientVelocityTuple(
    val gradient: Double,
    val velocity: Double
)

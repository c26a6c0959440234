/*
 * Classifies distances so callers can pick a scale-down policy and a concrete distance unit for a
 * unit system.
 */
package units2

enum class DistanceCategory {
    LONG_DISTANCE,
    SHORT_DISTANCE,
    SCALED_DISTANCE,
    ALTITUDE,
    DEPTH_OF_RAINFALL,
    DEPTH_OF_SNOW,
    ;

    /**
     * Only LONG_DISTANCE and SCALED_DISTANCE get their own policy; the other four categories never
     * scale down.
     */
    fun scaleDownPolicy(): ScaleDownPolicy = when (this) {
        LONG_DISTANCE -> ScaleDownPolicy.ALWAYS_SCALE_DOWN
        SCALED_DISTANCE -> ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY
        else -> ScaleDownPolicy.NEVER_SCALE_DOWN
    }

    /**
     * DEFAULT is not resolved here and gets the non-metric unit, just like IMPERIAL. For example,
     * DEPTH_OF_SNOW gives CENTIMETER for METRIC and INCH otherwise.
     */
    internal fun unitFor(unitSystem: UnitSystem): DistanceUnit = when (this) {
        DEPTH_OF_RAINFALL -> if (unitSystem == UnitSystem.METRIC) DistanceUnit.MILLIMETER else DistanceUnit.INCH
        DEPTH_OF_SNOW -> if (unitSystem == UnitSystem.METRIC) DistanceUnit.CENTIMETER else DistanceUnit.INCH
        else -> if (unitSystem == UnitSystem.METRIC) DistanceUnit.METER else DistanceUnit.FOOT
    }
}

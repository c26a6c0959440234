/*
 * Picks the speed unit for each kind of speed under a unit system.
 */
package units2

internal enum class SpeedCategory {
    STANDARD,
    PACE,
    INVERSE_PACE,
    WIND,
    ;

    /**
     * WIND ignores the system and always yields BEAUFORT. Any non-METRIC system, DEFAULT included,
     * yields the mile-based unit.
     */
    fun unitFor(unitSystem: UnitSystem): SpeedUnit = when (this) {
        PACE -> if (unitSystem == UnitSystem.METRIC) SpeedUnit.MINUTES_PER_KILOMETER else SpeedUnit.MINUTES_PER_MILE
        INVERSE_PACE -> if (unitSystem == UnitSystem.METRIC) SpeedUnit.KILOMETERS_PER_MINUTE else SpeedUnit.MILES_PER_MINUTE
        WIND -> SpeedUnit.BEAUFORT
        else -> if (unitSystem == UnitSystem.METRIC) SpeedUnit.KILOMETERS_PER_HOUR else SpeedUnit.MILES_PER_HOUR
    }
}

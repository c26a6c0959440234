/*
 * Tests the units2 helpers. It checks how a UnitSystem follows a locale's country, which unit and
 * scale-down policy each category picks, and how each unit converts a value from its base. It also
 * checks how createValue moves distances into a larger unit under each ScaleDownPolicy. Each
 * result is a UnitValue carrying the number in value and its UnitKind in unitLocale.
 */
package units2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class UnitsTest {

    @Test
    fun unitSystemFollowsTheCountry() {
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.detect(Locale.US))
        // The UK counts as imperial here, while Locale.ENGLISH, which has no country, gives
        // metric.
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.detect(Locale.UK))
        assertEquals(UnitSystem.METRIC, UnitSystem.detect(Locale.GERMANY))
        assertEquals(UnitSystem.METRIC, UnitSystem.detect(Locale.ENGLISH))
        // DEFAULT is resolved from the locale, while an explicitly chosen system is kept whatever
        // the locale.
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.DEFAULT.resolve(Locale.US))
        assertEquals(UnitSystem.METRIC, UnitSystem.METRIC.resolve(Locale.US))
    }

    @Test
    fun categoriesPickUnitsAndPolicies() {
        assertEquals(ScaleDownPolicy.ALWAYS_SCALE_DOWN, DistanceCategory.LONG_DISTANCE.scaleDownPolicy())
        assertEquals(ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY, DistanceCategory.SCALED_DISTANCE.scaleDownPolicy())
        assertEquals(ScaleDownPolicy.NEVER_SCALE_DOWN, DistanceCategory.ALTITUDE.scaleDownPolicy())
        assertEquals(DistanceUnit.MILLIMETER, DistanceCategory.DEPTH_OF_RAINFALL.unitFor(UnitSystem.METRIC))
        assertEquals(DistanceUnit.INCH, DistanceCategory.DEPTH_OF_RAINFALL.unitFor(UnitSystem.DEFAULT))
        assertEquals(DistanceUnit.CENTIMETER, DistanceCategory.DEPTH_OF_SNOW.unitFor(UnitSystem.METRIC))
        assertEquals(DistanceUnit.FOOT, DistanceCategory.ALTITUDE.unitFor(UnitSystem.IMPERIAL))
        assertEquals(SpeedUnit.BEAUFORT, SpeedCategory.WIND.unitFor(UnitSystem.METRIC))
        assertEquals(SpeedUnit.MINUTES_PER_KILOMETER, SpeedCategory.PACE.unitFor(UnitSystem.METRIC))
        assertEquals(SpeedUnit.MILES_PER_MINUTE, SpeedCategory.INVERSE_PACE.unitFor(UnitSystem.IMPERIAL))
        assertEquals(SpeedUnit.MILES_PER_HOUR, SpeedCategory.STANDARD.unitFor(UnitSystem.DEFAULT))
    }

    @Test
    fun unitsConvertFromTheirBase() {
        fun check(expected: Double, kind: UnitKind, value: UnitValue) {
            assertEquals(expected, value.value, 1e-3)
            assertEquals(kind, value.unitLocale)
        }
        // Speeds take km/h. 100 km/h gives 62.137 mph, 12 km/h gives 60 / 12 = 5 min/km and 8.047
        // min/mile, and 96.56064 km/h, which is 60 mph, gives one mile per minute.
        check(12.0, UnitKind.KILOMETERS_PER_HOUR, SpeedUnit.KILOMETERS_PER_HOUR.convert(12.0))
        check(62.137, UnitKind.MILES_PER_HOUR, SpeedUnit.MILES_PER_HOUR.convert(100.0))
        check(5.0, UnitKind.MINUTES_PER_KILOMETER, SpeedUnit.MINUTES_PER_KILOMETER.convert(12.0))
        check(8.047, UnitKind.MINUTES_PER_MILE, SpeedUnit.MINUTES_PER_MILE.convert(12.0))
        check(1.0, UnitKind.KILOMETERS_PER_MINUTE, SpeedUnit.KILOMETERS_PER_MINUTE.convert(60.0))
        check(1.0, UnitKind.MILES_PER_MINUTE, SpeedUnit.MILES_PER_MINUTE.convert(96.56064))
        // 36 km/h lies in Beaufort force 5. Temperatures take Celsius, so 100 gives 212 °F. Areas
        // take square kilometres, and 2.589988110336 km² is one square mile.
        check(5.0, UnitKind.BEAUFORT, SpeedUnit.BEAUFORT.convert(36.0))
        check(212.0, UnitKind.DEGREE_FAHRENHEIT, TemperatureUnit.DEGREE_FAHRENHEIT.convert(100.0))
        check(-3.0, UnitKind.DEGREE_CELSIUS, TemperatureUnit.DEGREE_CELSIUS.convert(-3.0))
        check(1.0, UnitKind.SQUARE_MILE, AreaUnit.SQUARE_MILE.convert(2.589988110336))
        check(7.0, UnitKind.SQUARE_KILOMETER, AreaUnit.SQUARE_KILOMETER.convert(7.0))
        // toBaseUnit takes metres and gives the count of the receiving unit: 1 m is 3.28084 ft,
        // 2.5 m is 250 cm and 1609.344 m is one mile.
        assertEquals(3.28084, DistanceUnit.FOOT.toBaseUnit(1.0), 1e-5)
        assertEquals(250.0, DistanceUnit.CENTIMETER.toBaseUnit(2.5), 1e-9)
        assertEquals(500.0, DistanceUnit.MILLIMETER.toBaseUnit(0.5), 1e-9)
        assertEquals(1.0, DistanceUnit.INCH.toBaseUnit(0.0254), 1e-9)
        assertEquals(1.0, DistanceUnit.MILE.toBaseUnit(1609.344), 1e-9)
    }

    @Test
    fun distancesScaleDownToLargerUnits() {
        val nan = Double.NaN
        fun check(value: Double, kind: UnitKind, scaled: Boolean, actual: UnitValue) {
            assertEquals(value, actual.value, 1e-9)
            assertEquals(kind, actual.unitLocale)
            assertEquals(scaled, actual.scaled)
        }
        // ALWAYS_SCALE_DOWN moves 500 m into 0.5 km and marks it scaled. SCALE_DOWN_WHEN_NECESSARY
        // keeps 999 m but turns 1000 m into 1 km.
        check(0.5, UnitKind.KILOMETER, true, DistanceUnit.METER.createValue(ScaleDownPolicy.ALWAYS_SCALE_DOWN, 500.0, nan))
        check(999.0, UnitKind.METER, false, DistanceUnit.METER.createValue(ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY, 999.0, nan))
        check(1.0, UnitKind.KILOMETER, true, DistanceUnit.METER.createValue(ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY, 1000.0, nan))
        // With 5000 as the third argument in place of NaN, 4000 m stays unscaled in metres.
        check(4000.0, UnitKind.METER, false, DistanceUnit.METER.createValue(ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY, 4000.0, 5000.0))
        check(1.0, UnitKind.MILE, true, DistanceUnit.FOOT.createValue(ScaleDownPolicy.SCALE_DOWN_WHEN_NECESSARY, 5280.0, nan))
        check(1e6, UnitKind.METER, false, DistanceUnit.METER.createValue(ScaleDownPolicy.NEVER_SCALE_DOWN, 1e6, nan))
        // Millimetres stay as they are, even under ALWAYS_SCALE_DOWN.
        check(5000.0, UnitKind.MILLIMETER, false, DistanceUnit.MILLIMETER.createValue(ScaleDownPolicy.ALWAYS_SCALE_DOWN, 5000.0, nan))
        // A fresh UnitValue starts unscaled, and setScaled(true) gives one whose scaled is true.
        assertTrue(UnitValue(1.0, UnitKind.METER).setScaled(true).scaled)
        assertFalse(UnitValue(1.0, UnitKind.METER).scaled)
    }
}

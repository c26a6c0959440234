/*
 * Checks the plain arithmetic of each converter that ConverterFactory hands out: length, speed,
 * pace, Beaufort force, temperature, time, data size and scale.
 */
package app.units

import org.junit.Assert.assertEquals
import org.junit.Test

class ConvertersTest {

    @Test
    fun lengthConversionsBetweenMetricAndImperial() {
        val c = ConverterFactory.lengthConverter()
        assertEquals(2.5, c.cmToMeters(250.0), 1e-9)
        assertEquals(0.25, c.millimetersToMeters(250.0), 1e-9)
        // One foot is 0.3048 m, so a metre is 1 / 0.3048 = 3.28084 ft.
        assertEquals(3.28084, c.metersToFeet(1.0), 1e-5)
        assertEquals(0.3048, c.feetToMeters(1.0), 1e-9)
        assertEquals(1609.344, c.milesToMeters(1.0), 1e-9)
        assertEquals(5280.0, c.milesToFeet(1.0), 1e-9)
        assertEquals(25.4, c.inchesToMillimeters(1.0), 1e-9)
        assertEquals(1.0, c.metersToInches(0.0254), 1e-9)
        assertEquals(1500.0, c.kmToMeters(1.5), 1e-9)
        assertEquals(1.5, c.metersToKm(1500.0), 1e-9)
    }

    @Test
    fun speedPaceAndBeaufort() {
        val c = ConverterFactory.speedConverter()
        assertEquals(10.0, c.kmhToMs(36.0), 1e-9)
        assertEquals(36.0, c.msToKmh(10.0), 1e-9)
        // For zero speed, and for a negative one below, the pace methods give 0 instead of an
        // infinite pace.
        assertEquals(0.0, c.speedToPace(0.0), 0.0)
        assertEquals(0.0, c.speedToPaceMph(-3.0), 0.0)
        // Negative speeds clamp to force 0. The cases below put 1.0 km/h in force 0, 1.08 km/h in
        // force 1, 117 km/h in force 11 and 118 km/h in force 12.
        assertEquals(0, c.kmhToBeaufort(-5.0))
        assertEquals(0, c.kmhToBeaufort(1.0))
        assertEquals(1, c.kmhToBeaufort(1.08))
        assertEquals(11, c.kmhToBeaufort(117.0))
        assertEquals(12, c.kmhToBeaufort(118.0))
    }

    @Test
    fun temperatureTimeSizeAndArea() {
        val t = ConverterFactory.temperatureConverter()
        // −40 is the one value both scales share, so it comes back unchanged.
        assertEquals(-40.0, t.celsiusToFahrenheit(-40.0), 1e-9)
        val v = ConverterFactory.timeConverter()
        assertEquals(1.5, v.millisToSeconds(1500), 1e-9)
        // Whole seconds drop the fraction, so 1999 ms gives 1, not 2.
        assertEquals(1, v.millisToWholeSeconds(1999))
        assertEquals(1.5, v.millisToMinutes(90_000), 1e-9)
        assertEquals(1.5, v.millisToHours(5_400_000), 1e-9)
        assertEquals(30_000L, v.minutesToMillis(0.5))
        assertEquals(5_400_000L, v.hoursToMillis(1.5))
        assertEquals(86_400_000L, v.daysToMillis(1.0))
        val u = ConverterFactory.unitConverter()
        // Sizes step by 1024: 1536 / 1024 = 1.5 KB, and 1.5 × 1024 × 1024 = 1,572,864 bytes.
        assertEquals(1.5, u.bytesToKilobytes(1536), 1e-9)
        assertEquals(1024L, u.megabytesToKilobytesRounded(1.0))
        assertEquals(1_572_864L, u.megabytesToBytesRounded(1.5))
        assertEquals(0.5, u.megabytesToGigabytes(512.0), 1e-9)
        assertEquals(2048.0, u.gigabytesToMegabytes(2.0), 1e-9)
        val s = ConverterFactory.scaleConverter()
        // The value is divided by 1,000,000.
        assertEquals(2.5, s.scaleDownMillion(2_500_000.0), 1e-9)
    }
}

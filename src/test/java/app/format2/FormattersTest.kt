/*
 * Exercises FormatterFactory and the formatters it creates for distance, measurement, area,
 * temperature, percent, angle, bearing, speed, coordinates, durations and times. setUp builds two
 * US-locale factories: metric with imperial as secondary, and the reverse. Each test creates its
 * formatters from one of them. Inputs are given in metric units and are converted when the factory
 * shows imperial. Formatters such as the coordinate formatter keep state across calls.
 */
package app.format2

import android.app.Application
import android.content.Context
import androidx.preference.PreferenceManager
import app.format.CoordinateFormat
import app.format.OutputFormat
import app.format.ValueFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import units2.UnitKind
import units2.UnitSystem
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FormattersTest {

    private lateinit var context: Context
    private lateinit var metric: FormatterFactory
    private lateinit var imperial: FormatterFactory

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
        context = RuntimeEnvironment.getApplication()
        metric = FormatterFactory.create(context, Locale.US, UnitSystem.METRIC, UnitSystem.IMPERIAL)
        imperial = FormatterFactory.create(context, Locale.US, UnitSystem.IMPERIAL, UnitSystem.METRIC)
    }

    @Test
    fun unitSystemsComeFromArgumentsThenPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // commit writes synchronously, so fromContext reads the new value.
        prefs.edit().putString("app_general_distance_unit_system", "IMPERIAL").commit()
        val fromPrefs = FormatterFactory.fromContext(context)
        assertEquals(UnitSystem.IMPERIAL, fromPrefs.unitSystem)
        assertEquals(UnitSystem.DEFAULT, fromPrefs.secondaryUnitSystem)
        assertEquals(UnitSystem.METRIC, FormatterFactory.create(context, Locale.US, UnitSystem.METRIC, null).unitSystem)
        // DEFAULT is resolved from the locale: metric for Germany and imperial for the US.
        // fromContext takes only the primary system from preferences and leaves the secondary
        // system at DEFAULT.
        assertEquals(UnitSystem.METRIC, FormatterFactory.create(context, Locale.GERMANY, UnitSystem.DEFAULT, null).resolveUnitSystem())
        assertEquals(UnitSystem.IMPERIAL, FormatterFactory.create(context, Locale.US, UnitSystem.DEFAULT, null).resolveUnitSystem())
        prefs.edit().putString("app_general_distance_unit_system", "NAUTICAL").commit()
        // A stored name that matches no UnitSystem makes fromContext throw
        // IllegalArgumentException.
        assertTrue(runCatching { FormatterFactory.fromContext(context) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun distancesMetricAndImperial() {
        val m = metric.createDistanceFormatter()
        // Short distances stay in meters, and 1500 m switches to 1.5 km. Passing threshold 2000
        // keeps 1500 in meters as "1,500 m". The rule limit of 10 is compared with the converted
        // 1.5 km, not with 1500 m, so two decimals apply.
        assertEquals("850 m", m.formatDistance(850.0))
        assertEquals("1.5 km", m.formatDistance(1500.0))
        assertEquals("1,500 m", m.formatDistance(1500.0, threshold = 2000.0))
        assertEquals("1.50 km", m.formatDistance(1500.0, rules = listOf(UnitKind.Rule(10.0, ValueFormat.ofTwoDecimals()))))
        assertEquals("850", m.formatDistance(850.0, OutputFormat.VALUE_ONLY))
        assertEquals("m", m.formatDistance(850.0, OutputFormat.UNIT_ONLY))
        assertEquals("- m", m.formatDistance(850.0, OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT))
        // The long form always uses the larger unit: 500 m gives 0.5 km here and 0.31 mi (shown as
        // 0.3) in imperial.
        assertEquals("0.5 km", m.formatLongDistance(500.0))
        // Rainfall depth stays in millimeters for metric. For imperial it becomes inches: 25 /
        // 25.4 = 0.984, shown as 0.98.
        assertEquals("25", m.formatRainfallDepth(25))
        assertEquals("mm", m.trimmedUnitSymbol())
        val i = imperial.createDistanceFormatter()
        // 100 m is 328.08 ft, shown as 328 ft. 2000 m is 1.24 mi, shown as 1.2 mi.
        assertEquals("328 ft", i.formatDistance(100.0))
        assertEquals("1.2 mi", i.formatDistance(2000.0))
        assertEquals("0.3 mi", i.formatLongDistance(500.0))
        assertEquals("0.98", i.formatRainfallDepth(25))
        assertEquals("in", i.trimmedUnitSymbol())
    }

    @Test
    fun altitudeRainfallAndSnow() {
        val m = metric.createMeasurementFormatter()
        assertEquals("1,234 m", m.formatAltitude(1234.0))
        // formatAltitude accepts both Double and Int inputs.
        assertEquals("5,000 m", m.formatAltitude(5000))
        assertEquals("1,234", m.formatAltitude(1234.0, OutputFormat.VALUE_ONLY))
        assertEquals(UnitKind.METER, m.altitude(100.0).unitLocale)
        assertEquals("12 mm", m.formatRainfall(12.4))
        assertEquals("mm", m.rainfallUnit())
        // In metric, rainfall and snow values come back unconverted.
        assertEquals(12.4, m.rainfallValue(12.4), 1e-9)
        assertEquals("35 cm", m.formatSnow(35))
        assertEquals(35.0, m.snowValue(35.0), 1e-9)
        val i = imperial.createMeasurementFormatter()
        // 1234 m × 3.2808 = 4048.6 ft, rounded to 4,049. 35 cm / 2.54 = 13.8 in, rounded to 14.
        assertEquals("4,049 ft", i.formatAltitude(1234.0))
        assertEquals("14 in", i.formatSnow(35))
        assertEquals("in", i.snowUnit())
    }

    @Test
    fun areaTemperaturePercentAngleBearing() {
        // setArea takes km² directly, while setAreaConverted takes m²: 2,500,000 m² is 2.5 km².
        // 2.589988110336 km² is one square mile.
        assertEquals("12.3 km²", metric.createAreaFormatter().setArea(12.34).formatDefault())
        assertEquals("2.5 km²", metric.createAreaFormatter().setAreaConverted(2_500_000.0).formatDefault())
        assertEquals("1.0 mi²", imperial.createAreaFormatter().setArea(2.589988110336).formatDefault())
        // Temperatures are given in Celsius. The shown unit matches each factory's secondary
        // system: the metric factory turns 100 °C into 212 °F, and the imperial factory rounds
        // 21.6 °C to 22 °C. formatLabel drops the space and the unit letter.
        assertEquals("212 °F", metric.createTemperatureFormatter().withTemperature(100.0).formatDefault())
        assertEquals("212°", metric.createTemperatureFormatter().withTemperature(100.0).formatLabel())
        assertEquals("22 °C", imperial.createTemperatureFormatter().withTemperature(21.6).formatDefault())
        assertEquals("-3 °C", imperial.createTemperatureFormatter().withIntValue(-3).formatDefault())
        assertEquals("42 %", metric.createPercentFormatter().withValue(42.4).formatDefault())
        assertEquals("100", metric.createPercentFormatter().withIntValue(100).formatValueOnly())
        assertEquals("45°", metric.createAngleFormatter().setDegrees(45).formatDefault())
        assertEquals("°", metric.createAngleFormatter().setDegrees(45).formatUnitOnly())
        // The bearing -30 is normalized to 330 and followed by its compass abbreviation. The
        // accessibility label spells the direction out.
        assertEquals("330° NW", metric.createBearingFormatter().setDegrees(-30).format())
        assertEquals("90° East", metric.createBearingFormatter().setDegrees(90).format(OutputFormat.ACCESSIBILITY_LABEL))
    }

    @Test
    fun speeds() {
        assertEquals("12.0 km/h", metric.createSpeedFormatter().withValue(12.0).formatDefault())
        // withDerivedValue reads meters per second: 10 m/s × 3.6 = 36 km/h. 100 km/h / 1.609 =
        // 62.1 mph.
        assertEquals("36.0 km/h", metric.createSpeedFormatter().withDerivedValue(10.0).formatDefault())
        assertEquals("62.1 mph", imperial.createSpeedFormatter().withValue(100.0).formatDefault())
        assertEquals("mph", imperial.createSpeedFormatter().withIntValue(5).formatUnitOnly())
    }

    @Test
    fun coordinates() {
        val c = metric.createCoordinateFormatter().setCoordinates(-33.5, 151.25)
        // The default decimal form uses six decimals with hemisphere letters. The auto form uses
        // signs and a comma, and the accessible form spells out the hemispheres.
        assertEquals("33.500000S 151.250000E", c.formatDefault())
        assertEquals("-33.500000, 151.250000", c.formatAutoDefault())
        assertEquals("33.500000South, 151.250000East", c.formatAccessible())
        // setType and setCoordinates change this same formatter, so each block below overrides the
        // previous type and position.
        c.setType(CoordinateFormat.GEOGRAPHIC).setCoordinates(12.5125, -0.5)
        // 0.5125° × 60 = 30.75 minutes, and 0.75 × 60 = 45 seconds, giving 12°30'45.0".
        assertEquals("12°30'45.0\"N 0°30'00.0\"W", c.formatDefault())
        assertEquals("12°30'45.0\"North, 0°30'00.0\"West", c.formatAuto(OutputFormat.ACCESSIBILITY_LABEL))
        c.setType(CoordinateFormat.UTM).setCoordinates(1.0, 15.0)
        // Longitude 15 lies on the central meridian of zone 33, ((15 + 180) / 6) + 1, so the
        // easting is exactly 500000. About 110 km of northing for 1° north is allowed to vary in
        // its last three digits.
        assertTrue(c.formatDefault(), Regex("33N 500000 110\\d{3}").matches(c.formatDefault()))
        c.setType(CoordinateFormat.BRITISH_GRID).setCoordinates(52.6575703, 1.7179216)
        assertEquals("TG 51538 13138", c.formatDefault())
        c.setType(CoordinateFormat.SWISS_LV95).setCoordinates(46.0441306, 8.7304972)
        // The pattern accepts a few meters either side of 2,700,000 E and 1,100,000 N, grouped
        // with apostrophes.
        assertTrue(c.formatDefault(), Regex("2'(699'99\\d|700'00\\d)E 1'(099'99\\d|100'00\\d)N").matches(c.formatDefault()))
        c.setType(CoordinateFormat.IRISH_GRID).setCoordinates(53.3498, -6.2603)
        // Only the leading grid letter is checked for the Irish grid.
        assertTrue(c.formatDefault(), c.formatDefault().startsWith("O "))
    }

    @Test
    fun durationsAndTexts() {
        // The duration factory takes milliseconds, so 90,000 is 1 minute 30 seconds.
        assertEquals("1 minute 30 seconds", metric.createDurationFactory().create(90_000).formatVerbose(true))
        val durations = metric.createTimeFormatter()
        // The three format methods read 90 as minutes, 1.5 as hours and 1.0 as one minute.
        // formatLong takes milliseconds.
        assertEquals("01:30:00", durations.formatPrimary(90.0).formatClock())
        assertEquals("01:30:00", durations.formatSecondary(1.5).formatClock())
        assertEquals("00:01:00", durations.formatTertiary(1.0).formatClock())
        assertEquals("00:01:00", durations.formatLong(60_000).formatClock())
        val texts = metric.createTextFormatter()
        // Without a zone, text is read as UTC. formatTextWith applies the given zone, as in the
        // parsing cases of FormatTest.
        assertEquals("2020-05-06T07:08:09Z", texts.formatText("2020-05-06T07:08:09").formatIso8601())
        assertEquals("2020-05-06T05:08:09Z", texts.formatTextWith("2020-05-06T07:08:09", "Europe/Berlin").formatIso8601())
        assertEquals("1970-01-01", texts.formatTime(0).formatDate())
        // Months count from 0: getMonthName gives the full name and formatUnit the abbreviation,
        // so 1 is "Feb".
        assertEquals("January", texts.getMonthName(0))
        assertEquals("Feb", texts.formatUnit(1))
    }
}

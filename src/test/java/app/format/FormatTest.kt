/*
 * Exercises the app.format helpers under Robolectric: compass directions, durations as clock,
 * compact, verbose and rounded text, time formatting, parsing and relative phrases, byte sizes,
 * and text templates. setUp fixes the default locale to US before each test, so the expected
 * English strings and separators do not depend on the machine. The duration and minutes helpers
 * build every duration from milliseconds.
 */
package app.format

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FormatTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        // Set before the context is fetched, so that any formatter reading the default locale sees
        // US.
        Locale.setDefault(Locale.US)
        context = RuntimeEnvironment.getApplication()
    }

    private fun duration(millis: Long) = DurationFormatter.createFromMillis(context, Locale.US, millis)

    /**
     * Converts minutes and seconds to milliseconds. For example, minutes(135, 5) is (135·60 +
     * 5)·1000 = 8,105,000 ms, which formatClock shows as 02:15:05.
     */
    private fun minutes(m: Long, s: Long = 0) = duration((m * 60 + s) * 1000)

    @Test
    fun compassDirections() {
        // Bearings outside 0 to 359 are normalized: -30 acts as 330 and 725 as 5. The pairs 337/23
        // and 201/202 pin the sector edges: 337 is still north, 23 is already northeast, 201 is
        // south and 202 is southwest.
        assertEquals(CompassDirection.NORTH_WEST, CompassDirection.fromBearing(-30))
        assertEquals(CompassDirection.NORTH, CompassDirection.fromBearing(725))
        assertEquals(CompassDirection.NORTH, CompassDirection.fromBearing(337))
        assertEquals(CompassDirection.NORTH_EAST, CompassDirection.fromBearing(23))
        assertEquals(CompassDirection.SOUTH, CompassDirection.fromBearing(201))
        assertEquals(CompassDirection.SOUTH_WEST, CompassDirection.fromBearing(202))
        // Zero latitude falls on the north side. A longitude just below zero counts as west.
        assertEquals(CompassDirection.NORTH, CompassDirection.fromLatitude(0.0))
        assertEquals(CompassDirection.WEST, CompassDirection.fromLongitude(-0.1))
        assertEquals("NE", CompassDirection.NORTH_EAST.format(context))
        assertEquals("NE", CompassDirection.NORTH_EAST.format(context, OutputFormat.VALUE_ONLY))
        assertEquals("Northeast", CompassDirection.NORTH_EAST.format(context, OutputFormat.ACCESSIBILITY_LABEL))
    }

    @Test
    fun durationClock() {
        // Hours are neither wrapped at 24 nor limited to two digits: 1500 minutes give 25:00:00
        // and 6000 give 100:00:00.
        assertEquals("02:15:05", minutes(135, 5).formatClock())
        assertEquals("25:00:00", minutes(1500).formatClock())
        assertEquals("100:00:00", minutes(6000).formatClock())
        // The three factories read their number in different units, judging by the clock results:
        // create takes 90 as minutes, createFromValueAlt takes 1.5 as hours, and
        // createFromScaledValue takes 1.0 as one minute.
        assertEquals("01:30:00", DurationFormatter.create(context, Locale.US, 90.0).formatClock())
        assertEquals("01:30:00", DurationFormatter.createFromValueAlt(context, Locale.US, 1.5).formatClock())
        assertEquals("00:01:00", DurationFormatter.createFromScaledValue(context, Locale.US, 1.0).formatClock())
        // 90 minutes expressed in hours is 1.5, formatted with one decimal and the hour unit.
        assertEquals("1.5 h", minutes(90).formatValue(ValueFormat.ofOneDecimal()))
    }

    @Test
    fun durationText() {
        // 1590 minutes is 1440 + 120 + 30, which gives 1 d 2 h 30 min. With displayDays false the
        // day folds into 26 hours. With the flag false, a whole number of days or hours and
        // nothing smaller is spelled out, as in "2 days".
        assertEquals("1 d 2 h 30 min", minutes(1590).formatDurationText(false))
        assertEquals("26 h 30 min", minutes(1590).formatDurationText(false, displayDays = false))
        assertEquals("2 days", minutes(2880).formatDurationText(false))
        assertEquals("48 hours", minutes(2880).formatDurationText(false, displayDays = false))
        // With true, 1740 minutes (1 d 5 h 0 min) omit the zero minutes, yet 120 minutes keep "0
        // min". True also adds seconds, which false drops, so 45 s becomes "0 min".
        assertEquals("1 d 5 h", minutes(1740).formatDurationText(true))
        assertEquals("1 d 30 min", minutes(1470).formatCompact())
        assertEquals("2 hours", minutes(120).formatDurationText(false))
        assertEquals("2 h 0 min", minutes(120).formatDurationText(true))
        assertEquals("5 min 7 s", minutes(5, 7).formatDurationText(true))
        assertEquals("5 min", minutes(5, 7).formatDurationText(false))
        assertEquals("45 s", minutes(0, 45).formatDurationText(true))
        assertEquals("0 min", minutes(0, 45).formatDurationText(false))
        // A negative duration gives "0 min" rather than a signed text.
        assertEquals("0 min", duration(-600_000).formatDurationText(false))
    }

    @Test
    fun durationVerbose() {
        // The flag adds seconds: 65 s reads "1 minute 5 seconds" with true and "1 minute" with
        // false. Zero-valued units are skipped, so 2885 minutes give "2 days 5 minutes".
        assertEquals("1 minute 5 seconds", minutes(1, 5).formatVerbose(true))
        assertEquals("1 minute", minutes(1, 5).formatVerbose(false))
        assertEquals("30 seconds", minutes(0, 30).formatVerbose(true))
        assertEquals("0 minutes", minutes(0, 30).formatVerbose(false))
        // With hours present, the 5 seconds are left out even though the flag is true.
        assertEquals("3 hours", minutes(180, 5).formatVerbose(true))
        assertEquals("1 day 1 hour 1 minute", minutes(1501).formatVerbose(false))
        assertEquals("2 days 5 minutes", minutes(2885).formatVerbose(false))
    }

    @Test
    fun durationHoursMinutesRoundsAndCaps() {
        // Anything under a minute gives "< 1 min". Otherwise minutes round at 30 s: 89:31 becomes
        // 90 minutes, written as 1 hour 30 minutes, and 59:31 becomes 1 hour.
        assertEquals("< 1 min", duration(0).formatTimeShort())
        assertEquals("< 1 min", minutes(0, 45).formatTimeShort())
        assertEquals("30 minutes", minutes(30).formatTimeShort())
        assertEquals("1 hour 30 minutes", minutes(89, 31).formatTimeShort())
        assertEquals("1 hour", minutes(59, 31).formatTimeShort())
        assertEquals("Less than a minute", duration(0).formatTimeLong())
        // The long form rounds to hours and has a cap: 60,000 minutes (1000 hours) still print,
        // while 60,060 minutes (1001 hours) give "Unknown".
        assertEquals("About 2 hours", minutes(120).formatTimeLong())
        assertEquals("About 1000 hours", minutes(60_000).formatTimeLong())
        assertEquals("Unknown", minutes(60_060).formatTimeLong())
    }

    @Test
    fun timeFormatsAndParsing() {
        // Output is in UTC: 90,123,000 ms is 1 day, 1 h, 2 min and 3 s after the epoch. With a
        // null zone, parsed text is taken as UTC. With Berlin as the zone argument, 07:08:09 comes
        // out two hours earlier in UTC, and a bare date starts at 22:00 UTC the day before.
        assertEquals("1970-01-01", TimeFormatter.create(context, 0).formatDate())
        assertEquals("1970-01-02T01:02:03Z", TimeFormatter.create(context, 90_123_000).formatIso8601())
        assertEquals("2020-05-06T07:08:09Z", TimeFormatter.parse(context, "2020-05-06T07:08:09", null).formatIso8601())
        assertEquals("2020-05-06T05:08:09Z", TimeFormatter.parse(context, "2020-05-06T07:08:09Z", "Europe/Berlin").formatIso8601())
        assertEquals("2020-05-05T22:00:00Z", TimeFormatter.parse(context, "2020-05-06", "Europe/Berlin").formatIso8601())
        // Blank or unparsable text yields 0 ms instead of an exception.
        assertEquals(0L, TimeFormatter.parse(context, "  ", null).millis)
        assertEquals(0L, TimeFormatter.parse(context, "garbage", null).millis)
        // Month indices start at 0 for January.
        assertEquals("Jan", TimeFormatter.getAbbreviatedMonth(0))
    }

    @Test
    fun relativeTime() {
        // Subtracts from the current time, so a negative argument describes a moment in the
        // future.
        fun ago(millis: Long) = TimeFormatter.create(context, System.currentTimeMillis() - millis).formatRelative()
        // Under a minute, and any future time, read "Just now". Counts round down: 301 s is 5
        // minutes and 3,660 s is 1 hour. Nine days back, the text no longer says "ago".
        assertEquals("Just now", ago(10_000))
        assertEquals("Just now", ago(-3_600_000))
        assertEquals("1 minute ago", ago(61_000))
        assertEquals("5 minutes ago", ago(301_000))
        assertEquals("1 hour ago", ago(3_660_000))
        assertEquals("2 days ago", ago(2 * 86_400_000L + 60_000))
        assertEquals("7 days ago", ago(7 * 86_400_000L + 60_000))
        assertFalse(ago(9 * 86_400_000L).contains("ago"))
    }

    @Test
    fun fileSizesStepBy1024() {
        // Sizes step by 1024: whole bytes up to 1023, then one decimal in KB, MB and GB. For
        // example, 1536 = 1.5 × 1024 and 1,572,864 = 1.5 × 1024².
        fun size(bytes: Long) = DistanceFormatter(context, Locale.US, bytes).getText()
        assertEquals("512 B", size(512))
        assertEquals("1023 B", size(1023))
        assertEquals("1.0 KB", size(1024))
        assertEquals("1.5 KB", size(1536))
        assertEquals("1.5 MB", size(1_572_864))
        assertEquals("5.0 GB", size(5L * 1024 * 1024 * 1024))
        // A grouped-integer format replaces the default one decimal, so 2048 bytes read "2 KB".
        val formatter = DistanceFormatter(context, Locale.US, 2048).setFormat(ValueFormat.ofGroupedInteger())
        assertEquals("2 KB", formatter.getText())
        assertEquals("2 KB", formatter.setFormat(ValueFormat.ofTwoDecimals()).getText())
    }

    @Test
    fun formattedTextPlaceholders() {
        // The "{0}" placeholder is filled by setValue and "{value_days}" by setValueDays,
        // independently of each other.
        val text = FormattedText.create(context).append("{0} / {value_days}").setValue("5").setValueDays("2")
        assertEquals("5 / 2", text.build())
        // appendParenthesized puts a space before the bracket only when text already precedes it.
        assertEquals("a (b)", FormattedText.create(context).append("a").appendParenthesized("b").build())
        assertEquals("(b)", FormattedText.create(context).appendParenthesized("b").build())
        // The plural form follows the count: 1 gives "1 day" and 3 gives "3 days".
        assertEquals("3 days", FormattedText.createFromQuantity(context, de.geomobile.tourinfo.R.plurals.day_quantity, 3).build())
        assertEquals("1 day", FormattedText.createFromQuantity(context, de.geomobile.tourinfo.R.plurals.day_quantity, 1).build())
    }
}

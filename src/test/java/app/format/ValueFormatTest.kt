/*
 * Checks each ValueFormat factory against fixed numbers in the US and German locales. The results
 * show that separators follow the locale and how each pattern rounds and pads.
 */
package app.format

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class ValueFormatTest {

    @Test
    fun patternsFollowTheLocale() {
        assertEquals("12,345.7", ValueFormat.ofOneDecimal().format(Locale.US, 12345.67))
        assertEquals("12.345,7", ValueFormat.ofOneDecimal().format(Locale.GERMANY, 12345.67))
        assertEquals("1,234", ValueFormat.ofGroupedInteger().format(Locale.US, 1234.4))
        assertEquals("0.98", ValueFormat.ofTwoDecimals().format(Locale.US, 0.984))
        assertEquals("07", ValueFormat.ofPaddedInteger().format(Locale.US, 7.4))
        assertEquals("07.0", ValueFormat.ofPaddedOneDecimal().format(Locale.US, 7.0))
        // ofFixedDigits(min, max) pads to min decimals and rounds beyond max: 1.23456 gives 1.235,
        // and 2.0 in German gives "2,0".
        assertEquals("1.500000", ValueFormat.ofFixedDigits(6, 6).format(Locale.US, 1.5))
        assertEquals("1.235", ValueFormat.ofFixedDigits(1, 3).format(Locale.US, 1.23456))
        assertEquals("2,0", ValueFormat.ofFixedDigits(1, 3).format(Locale.GERMANY, 2.0))
        // The number is read as minutes with a fraction: 5.25 is 5 minutes and 15 seconds.
        assertEquals("12:30", ValueFormat.ofMinutesSeconds().format(Locale.US, 12.5))
        assertEquals("5:15", ValueFormat.ofMinutesSeconds().format(Locale.US, 5.25))
    }
}

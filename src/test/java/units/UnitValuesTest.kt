/*
 * Checks that celsius, metersPerSecond and liters values made from an Int and from a Double are
 * equal and hash alike, that different amounts differ, and that a Celsius value orders, reads back
 * and prints as shown.
 */
package units

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class UnitValuesTest {

    @Test
    fun integerAndDoubleFormsAreEqual() {
        assertEquals(34.0.celsius(), 34.celsius())
        assertEquals(34.0.celsius().hashCode(), 34.celsius().hashCode())
        assertNotEquals(34.celsius(), 35.celsius())
        assertEquals(-1, 3.celsius().compareTo(4.celsius()))
        assertEquals(21.5, 21.5.celsius().toCelsius(), 0.0)
        assertEquals("21.5 Celsius", 21.5.celsius().toString())
        assertEquals(5.0.metersPerSecond(), 5.metersPerSecond())
        assertNotEquals(5.metersPerSecond(), 6.metersPerSecond())
        assertEquals(2.0.liters(), 2.liters())
        assertNotEquals(2.liters(), 3.liters())
    }
}

/*
 * Checks how ColorUtils parses, formats and mixes ARGB ints. It runs under Robolectric so that the
 * android.graphics.Color constants are available.
 */
package app.log

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ColorUtilsTest {

    @Test
    fun parsesColorStringsOrGivesNoneOrTheFallback() {
        // The leading # is optional, and six digits get an opaque alpha of 0xFF.
        assertEquals(0xFF3366CC.toInt(), ColorUtils.parseColor("#3366cc"))
        assertEquals(0xFF3366CC.toInt(), ColorUtils.parseColor("3366cc"))
        // Eight digits are read with the alpha first, so 80 is the alpha byte.
        assertEquals(0x803366CC.toInt(), ColorUtils.parseColor("#803366cc"))
        // Malformed text gives null. A missing value, null or empty, gives the fallback instead,
        // which is TRANSPARENT unless one is passed.
        assertNull(ColorUtils.parseColor("#zz"))
        assertEquals(Color.TRANSPARENT, ColorUtils.parseColor(null))
        assertEquals(Color.GRAY, ColorUtils.parseColor("", Color.GRAY))
    }

    @Test
    fun mixesAndFormatsColors() {
        // toRgba moves the alpha byte to the end, so 0xFF3366CC is written as #3366ccff.
        assertEquals("#3366ccff", ColorUtils.toHexString(ColorUtils.toRgba(0xFF3366CC.toInt())))
        assertEquals("#3366cc", ColorUtils.toHexColor(0x803366CC.toInt()))
        // 115 is 0x73, and only the alpha byte is replaced.
        assertEquals(0x733366CC, ColorUtils.withAlpha(115, 0xFF3366CC.toInt()))
        // Each colour channel becomes 255 minus itself (0x33 to 0xCC, 0x66 to 0x99), and the alpha
        // stays 0xFF.
        assertEquals(0xFFCC9933.toInt(), ColorUtils.invert(0xFF3366CC.toInt()))
        // Black against white gives the largest ratio, (1 + 0.05) / (0 + 0.05) = 21.
        assertEquals(21.0, ColorUtils.calculateContrast(Color.BLACK, Color.WHITE), 0.01)
    }
}

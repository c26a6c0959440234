/*
 * Checks dp and px conversions at xxhdpi, where one dp is three pixels.
 */
package app.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "xxhdpi")
class DimensionUtilsTest {

    @Test
    fun convertsAtTheScreenDensity() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(48, DimensionUtils.dpToPx(context, 16f))
        // 1.5 dp is 4.5 px, which the Int form turns into 5.
        assertEquals(5, DimensionUtils.dpToPx(context, 1.5f))
        assertEquals(4.5f, DimensionUtils.dpToPxFloat(context, 1.5f), 0.001f)
        assertEquals(16f, DimensionUtils.pxToDp(context, 48), 0.001f)
        // 168 px is 56 dp at this density.
        assertEquals(168, DimensionUtils.getBottomBarHeight(context))
        // 10 dp × 3 = 30 px, through the Context extension.
        assertEquals(30, context.dpToPx(10f))
    }
}

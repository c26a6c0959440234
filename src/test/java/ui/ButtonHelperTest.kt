/*
 * Tests ButtonHelper.bind on a plain View under Robolectric. A click reaches the callback as a
 * single click only after the double-tap timeout has passed on the main looper. A second click
 * within that time makes both one double click. Time is moved on by advancing the paused main
 * looper's clock with idleFor, so the test never really waits.
 */
package ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ButtonHelperTest {

    private val clicks = mutableListOf<ButtonHelper.TrackingButton>()
    private val button = View(RuntimeEnvironment.getApplication()).also { ButtonHelper.bind(it) { type -> clicks += type } }
    /**
     * One millisecond past the double-tap timeout, so a report delayed by exactly that timeout is
     * due once idleFor advances the clock.
     */
    private val timeout = Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout().toLong() + 1)

    @Test
    fun singleClickIsReportedOnceTheDoubleTapTimeHasPassed() {
        button.performClick()
        assertEquals(emptyList<ButtonHelper.TrackingButton>(), clicks)
        shadowOf(Looper.getMainLooper()).idleFor(timeout)
        assertEquals(listOf(ButtonHelper.TrackingButton.SINGLE_CLICK), clicks)
    }

    @Test
    fun secondClickWithinTheTimeIsOneDoubleClick() {
        button.performClick()
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(timeout)
        assertEquals(listOf(ButtonHelper.TrackingButton.DOUBLE_CLICK), clicks)
    }
}

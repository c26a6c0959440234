/*
 * Checks that TextWatcherAdapter holds back onTextChangedDelayed until the text stops changing,
 * and that flush and cancel act on the pending text. The main looper is advanced by hand, so the
 * delay runs in simulated time.
 */
package app.log

import android.app.Application
import android.os.Looper
import android.text.Editable
import android.widget.EditText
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
class TextWatcherAdapterTest {

    private val reported = mutableListOf<String>()
    private val edit = EditText(RuntimeEnvironment.getApplication())
    /**
     * The watcher is registered on the EditText as it is built, so every setText in a test reaches
     * it. JUnit makes a new instance for each test, which gives a fresh watcher and a fresh list.
     */
    private val watcher = object : TextWatcherAdapter() {
        override fun onTextChangedDelayed(text: Editable) { reported += text.toString() }
    }.also { edit.addTextChangedListener(it) }

    @Test
    fun reportsTheLastTextOnceTypingPauses() {
        edit.setText("a")
        // The second change restarts the wait, so "a" is never reported.
        edit.setText("ab")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // After 400 ms the delay has not run out, and after 600 ms in all it has, so it lies
        // between those two values.
        assertEquals(emptyList<String>(), reported)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("ab"), reported)
    }

    @Test
    fun flushReportsAtOnceAndCancelLeavesTheEditForFlush() {
        edit.setText("saved")
        watcher.flush()
        assertEquals(listOf("saved"), reported)
        edit.setText("kept")
        // cancel drops only the timer. The pending "kept" survives, and the later flush reports
        // it.
        watcher.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("saved"), reported)
        watcher.flush()
        assertEquals(listOf("saved", "kept"), reported)
    }
}

/*
 * Checks how CompositeLiveData combines its sources and passes register and unregister on to its
 * children. Also checks how PendingLiveData keeps edits apart from the loaded value until
 * flushPending or reset.
 */
package app.livedata

import android.app.Application
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompositeLiveDataTest {

    private val application = RuntimeEnvironment.getApplication()

    /** A child that counts its loads; its value is the number of loads so far. */
    private inner class CountingLiveData : BroadcastLiveData<Int>(application) {
        var loads = 0
        override fun onUpdate() {
            // Pre-increment, so the first load yields 1.
            value = ++loads
        }
    }

    @Test
    fun combinesSourcesAndRegistersChildren() {
        val child = CountingLiveData()
        val other = MutableLiveData<Int>()
        val sum = CompositeLiveData<Int>(application)
        // Each handler recomputes the total from both current values, so a change in either source
        // gives the full sum.
        sum.addSource(child) { sum.value = it + (other.value ?: 0) }
        sum.addSource(other) { sum.value = (child.value ?: 0) + it }
        val seen = mutableListOf<Int?>()
        val observer = Observer<Int> { seen += it }
        sum.observeForever(observer)

        // register loads the child once, giving 1. Setting other to 10 gives 11. updateChildren
        // reloads the child to 2, giving 12. Idling the main looper delivers posted values before
        // the list is checked.
        sum.register()
        assertTrue(child.registered)
        other.value = 10
        sum.updateChildren()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 11, 12), seen)
        assertTrue(sum.hasNonNullValue())

        // A child keeps its registration while it is observed through the composite.
        sum.unregister()
        assertTrue(child.registered)
        sum.removeObserver(observer)
        sum.unregister()
        assertFalse(child.registered)
    }

    @Test
    fun pendingValueIsRestoredByFlushAndKeptByReset() {
        val live = object : PendingLiveData<String>(application, null) {
            override fun onUpdate() {
                value = "stored"
            }
        }
        live.register()
        // Two edits leave savedValue at the loaded "stored". flushPending drops the edit and puts
        // the saved value back.
        live.setPendingValue("edit 1")
        live.setPendingValue("edit 2")
        assertTrue(live.isPending)
        assertEquals("stored", live.savedValue)
        live.flushPending()
        assertEquals("stored", live.value)
        assertFalse(live.isPending)

        live.setPendingValue("edit 3")
        // reset keeps the pending edit as the value and clears the saved value.
        live.reset()
        assertEquals("edit 3", live.value)
        assertFalse(live.hasSavedValue)
    }
}

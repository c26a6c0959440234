/*
 * Checks PoiEditViewModel against the server run by standIn. A user signs in before each test and
 * the server stops after it. idleUntil pumps the main looper while the view model's repository
 * loads in the background.
 */
package app.viewmodel

import android.app.Application
import android.os.Looper
import com.zendelix.sdk.StandIn
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PoiEditViewModelTest {

    private val standIn = StandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        assertTrue(standIn.oax(app).community().user().login("anna", "alpine-anna").sync()!!.isSuccess)
    }

    @After
    fun stop() = standIn.stop()

    private fun idleUntil(done: () -> Boolean) {
        // Polls for at most 10 s, stepping the main looper every 5 ms, and fails if done is still
        // false at the deadline.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    @Test
    fun unknownIdLoadsNothingAndSavesNothing() {
        val viewModel = PoiEditViewModel(app)
        viewModel.initialize("no-such-poi", null)
        // The repository counts as set once loading ends, even when nothing was found.
        idleUntil { viewModel.repository.isValueSet() }
        assertNull(viewModel.detailed.value)
        // With no loaded object there is nothing to submit or save, and save does not leave
        // isSaving true.
        assertFalse(viewModel.repository.submitChanges())
        viewModel.repository.save(onDone = null)
        assertFalse(viewModel.repository.isSaving)
    }
}

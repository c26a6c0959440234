/*
 * Checks which category tree each object type maps to, then loads the tour tree and expects
 * categories. The load is driven through standIn, which is prepared with the application first and
 * stopped after each test.
 */
package app.livedata

import android.app.Application
import android.os.Looper
import app.livedata.CategoryTreeType.CategoryTreeTypeValues
import com.zendelix.sdk.StandIn
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryTreeTypeTest {

    private val standIn = StandIn()

    @After
    fun stop() = standIn.stop()

    @Test
    fun loadsTheTreeOfItsTypeFromTheServer() {
        // Called before the tree is created and registered, since the loop below waits for the
        // load that follows register.
        standIn.oax(RuntimeEnvironment.getApplication())
        assertEquals(CategoryTreeTypeValues.TOUR_TREE, CategoryTreeTypeValues.fromOoiType(OoiType.TOUR))
        // A region has no tree of its own and maps to the POI tree.
        assertEquals(CategoryTreeTypeValues.POI_TREE, CategoryTreeTypeValues.fromOoiType(OoiType.REGION))

        val tree = CategoryTreeType(RuntimeEnvironment.getApplication(), CategoryTreeTypeValues.TOUR_TREE)
        tree.register()
        // The value arrives asynchronously. The loop idles the main looper to run posted work and
        // polls isValueSet, giving up after 10 s; on a timeout the assertion below fails on the
        // null value.
        val deadline = System.currentTimeMillis() + 10_000
        while (!tree.isValueSet() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(tree.value!!.categories.isNotEmpty())
    }
}

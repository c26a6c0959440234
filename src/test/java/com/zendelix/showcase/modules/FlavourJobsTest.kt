/*
 * Runs two DMS flavour jobs under Robolectric. A Resources shadow turns the dms__enabled flag on
 * and leaves every other resource as built, so the flavour's menu items and My page entries
 * appear. Both tests sign in through CommunityJobs. The task test opens a facility by deep link,
 * writes and assigns a task, syncs, and checks the result three ways: the SDK's related-contents
 * query, the content server's record, and the reopened assignee chooser. The user group test
 * checks the stored active organisation after a group is chosen.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.ui.usergroup.UserGroupChangeFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import start.App
import start.frags
import start.unnamed

/** The DMS flavour's jobs C9 and D18 of a signed-in user (anna, member of two user groups). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FlavourJobsTest.DmsFlavour::class])
class FlavourJobsTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    /** The app's DMS flavour: its flag dms__enabled on, every other resource as built. */
    @Implements(Resources::class)
    class DmsFlavour : ShadowResources() {
        // The Resources instance this shadow wraps, injected by Robolectric.
        @field:RealObject private lateinit var res: Resources
        // Calls through a @Direct reflector reach the real getBoolean rather than this shadow, so
        // the override below does not recurse.
        private fun real() = reflector(Real::class.java, res)

        // dms__enabled always reads true. Any other id returns the real value.
        @Implementation fun getBoolean(id: Int): Boolean = id == R.bool.dms__enabled || real().getBoolean(id)

        @ForType(Resources::class) interface Real {
            @Direct fun getBoolean(id: Int): Boolean
        }
    }

    /**
     * Signs in first, then delivers the link to the running activity. first() picks the earliest
     * details screen.
     */
    private fun open(link: String): OoiDetailsFragment {
        u.signedIn(); u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); app.settle(40)
        return frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
    }

    @Test fun c9TaskWrittenOnAFacilityIsRelatedToIt() {
        val menu = open("tourinfo://facility/4401").requireView().findViewById<Toolbar>(R.id.toolbar).menu
        // Both checks must hold: the item is visible, which the DmsFlavour flag brings about, and
        // its action was handled.
        assertTrue(menu.findItem(R.id.ooi_menu_new_task).isVisible && menu.performIdentifierAction(R.id.ooi_menu_new_task, 0)); app.settle(30)
        val e = frags(u.a.supportFragmentManager).filterIsInstance<TaskEditFragment>().first().requireView()
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty())
        e.findViewById<EditText>(R.id.edit_text_task).setText("Replace the broken door lock")
        e.findViewById<View>(R.id.btn_assignees).performClick(); app.settle(30)
        // Ticks both assignees in the chooser, then confirms with the assume string.
        assertTrue(u.shown(), u.click("Bob Keller") && u.click("Cara Huber"))
        assertTrue(u.shown(), u.click(u.a.getString(R.string.assume)))
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
        var ids: List<String>? = null
        // Runs the SDK query on a separate thread, waiting at most 20 seconds. If it does not
        // finish, ids stays null and the size check fails.
        Thread { ids = OAX(u.a).contents().getRelated().findIds(RelatedQuery.builder().id("4401").type(RelatedQuery.Type.TASKS).build()).sync()?.ids }
            .apply { start(); join(20000) }
        assertEquals(1, ids?.size)
        // The server's record of the one related task must list the two ticked users' ids in this
        // order.
        assertEquals(listOf("9002", "9003"), u.server("contents/" + ids!![0]).path("contents")[0].path("assignees").map { it.path("id").asText() })
        // Reopened from the facility's tasks, its Assigned persons has both checked.
        assertTrue(u.shown(), u.click(u.a.getString(R.string.tasks_and_inspections), 40) && u.click("Replace the broken door lock", 40))
        frags(u.a.supportFragmentManager).filterIsInstance<TaskEditFragment>().last().requireView().findViewById<View>(R.id.btn_assignees).performClick(); app.settle(30)
        // Collects every checked CheckedTextView in the window, in view order.
        assertEquals(listOf("Bob Keller", "Cara Huber"), views(u.a.window.decorView).filterIsInstance<android.widget.CheckedTextView>().filter { it.isChecked }.map { it.text.toString() }.toList())
    }

    @Test fun d18UserGroupChosenOnMyPageBecomesActive() {
        u.signedIn()
        assertTrue(u.shown(), u.click("User group"))
        assertTrue(u.shown(), u.click("Karwendel Guides"))
        // Choosing the group must store its organisation id as the active logon organisation, and
        // the chooser must close.
        assertEquals("7", RepositoryManager.instance(u.a).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION))
        assertTrue(frags(u.a.supportFragmentManager).none { it is UserGroupChangeFragment && it.isVisible })
    }
}

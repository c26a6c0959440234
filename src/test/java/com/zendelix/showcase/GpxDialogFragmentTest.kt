/*
 * Opens GPX files through a VIEW intent and checks the outcomes. A file with a track opens the
 * tour editor with the track's name, a track without points gives the "file not loaded" toast, and
 * a stopped server gives the "no internet" toast. The tests that open files sign in first and
 * write their GPX into the app's cache dir before starting the activity with its file Uri. A
 * further test exports a deep-linked tour as a guest and expects the route planner instead of the
 * export dialog.
 */
package com.zendelix.showcase

import com.zendelix.showcase.modules.CommunityJobs
import com.zendelix.showcase.modules.TourEditFragment

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.common.GpxDialogFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import start.App
import start.frags
import start.texts
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GpxDialogFragmentTest {
    @get:Rule val app = App()

    @Test
    fun openingAGpxFileImportsItAsATourToEdit() {
        CommunityJobs(app).signedIn()
        // Two track points and a name; the name is what the editor must show.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "lake.gpx").apply {
            writeText("<gpx><trk><name>Lake walk</name><trkseg><trkpt lat=\"47.1\" lon=\"11.2\"/><trkpt lat=\"47.11\" lon=\"11.21\"/></trkseg></trk></gpx>")
        }
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))); app.settle(60)
        val edit = frags(a.supportFragmentManager).filterIsInstance<TourEditFragment>()
        assertTrue(edit.isNotEmpty())
        // CommunityJobs is pointed at this activity so shown() reads its screen.
        assertTrue(CommunityJobs(app).apply { this.a = a }.shown().contains("Lake walk"))
        // The imported tour has a category: the routing tour tree's root, on the editor's category button.
        assertTrue(texts(edit.first().view).contains("Tours"))
    }

    @Test
    fun openingABrokenGpxFileSaysTheFileCouldNotBeLoaded() {
        CommunityJobs(app).signedIn()
        // The track has a name but no segment or point, which is what makes the file unloadable.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "broken.gpx").apply { writeText("<gpx><trk><name>Broken</name></trk></gpx>") }
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))); app.settle(60)
        assertEquals(a.getString(R.string.error_file_not_loaded), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openingAGpxFileWithTheServerDownSaysSo() {
        CommunityJobs(app).signedIn()
        // The server is stopped before the activity starts, so the import's request has no server
        // to reach.
        app.server.stop()
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "lake.gpx").apply { writeText("<gpx><trk><trkseg><trkpt lat=\"47.1\" lon=\"11.2\"/><trkpt lat=\"47.11\" lon=\"11.21\"/></trkseg></trk></gpx>") }
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))); app.settle(60)
        assertEquals(a.getString(R.string.no_internet_connect), ShadowToast.getTextOfLatestToast())
    }

    /** A guest's GPX export asks for an account: the route planner opens and the export dialog goes. */
    @Test
    fun guestsGpxExportOpensTheRoutePlanner() {
        // The export's result comes in a posted callback: an exception there reaches the main thread's handler, not the test.
        var crash: Throwable? = null
        // Set on the test thread before starting, so a failure in a posted callback is recorded
        // instead of lost.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // No sign-in here, so the tour page is opened as a guest.
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        val page = frags(a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
        // The export item is performed through the toolbar in the page's app bar;
        // performIdentifierAction is true only if the item was handled.
        assertTrue(page.requireView().findViewById<View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_export_gpx, 0)); app.settle(40)
        assertTrue(frags(a.supportFragmentManager).any { it is TourPlannerModuleFragment && it.isVisible })
        assertTrue(frags(a.supportFragmentManager).none { it is GpxDialogFragment })
        // Cleared before asserting, so the handler doesn't stay on the thread even when the
        // assertion fails.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(null, crash)
    }
}

package com.zendelix.showcase

import com.zendelix.showcase.modules.CommunityJobs
import com.zendelix.showcase.modules.TourEditFragment

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "lake.gpx").apply {
            writeText("<gpx><trk><name>Lake walk</name><trkseg><trkpt lat=\"47.1\" lon=\"11.2\"/><trkpt lat=\"47.11\" lon=\"11.21\"/></trkseg></trk></gpx>")
        }
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(f))); app.settle(60)
        val edit = frags(a.supportFragmentManager).filterIsInstance<TourEditFragment>()
        assertTrue(edit.isNotEmpty())
        assertTrue(CommunityJobs(app).apply { this.a = a }.shown().contains("Lake walk"))
        // The imported tour has a category: the routing tour tree's root, on the editor's category button.
        assertTrue(texts(edit.first().view).contains("Tours"))
    }
}

/*
 * Opens a tour page through its deep link, drains any activities the launch started, and taps the
 * share item on whichever toolbar holds it. It then expects the stories dialog's "Other apps"
 * button, whose click must start a chooser wrapping a send intent whose text contains "http".
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags

@RunWith(RobolectricTestRunner::class)
class ShareOoiStoriesDialogTest {
    @get:Rule val app = App()

    /**
     * Walks the view tree depth first: the view itself if it is a Toolbar, then the toolbars of
     * each child in order, so nested toolbars are found too.
     */
    private fun toolbars(v: View): List<Toolbar> = listOfNotNull(v as? Toolbar) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toolbars(g.getChildAt(it)) } } ?: emptyList())

    @Test fun shareFromTourPageOffersStoriesThenSharesTheLink() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001")))
        app.settle(40)
        // Empties the queue of started activities so the chooser checked below is the first
        // activity started after the share.
        while (shadowOf(a).nextStartedActivity != null) Unit
        toolbars(a.window.decorView).first { it.menu.findItem(R.id.share) != null }.menu.performIdentifierAction(R.id.share, 0)
        app.settle(30)
        val stories = frags(a.supportFragmentManager).filterIsInstance<ShareOoiStoriesDialog>().first()
        val others = stories.requireView().findViewById<android.widget.Button>(R.id.others)
        assertEquals("Other apps", others.text.toString())
        assertTrue(others.performClick()); app.settle(40)
        // If nothing started, the failure shows the latest toast and the current fragments.
        val chooser = shadowOf(a).nextStartedActivity ?: error("${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()} ${frags(a.supportFragmentManager)}")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT, and its text is what is
        // checked.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).toString(), send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http"))
    }
}

package com.zendelix.showcase.map

import android.view.View
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.clickText
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    @get:Rule val app = App()

    private fun speedDial(a: MainActivity, item: String) {
        a.findViewById<View>(R.id.button_additional_map_options).performClick(); app.settle()
        clickText(frags(a.supportFragmentManager).first { it is com.zendelix.showcase.framework.SpeedDialFragment }.view, item); app.settle(20)
    }

    @Test fun lockButtonLocksTheMap() {
        val a = app.start()
        a.findViewById<View>(R.id.button_map_lock).performClick(); app.settle()
        assertTrue(a.mapFragment.mapLocked)
        a.findViewById<View>(R.id.button_map_lock).performClick(); app.settle()
        assertTrue(!a.mapFragment.mapLocked)
    }

    @Test fun speedDialOpensOfflineModeAndMyMap() {
        val a = app.start()
        speedDial(a, "Offline mode")
        assertTrue(frags(a.supportFragmentManager).any { it.javaClass.simpleName == "OfflineModeFragment" && it.isVisible })
        assertTrue("Offline maps" in texts(a.window.decorView))
        a.onBackPressed(); app.settle()
        speedDial(a, "My Map")
        assertTrue(frags(a.supportFragmentManager).any { it is MyMapFragment && it.isVisible })
    }
}

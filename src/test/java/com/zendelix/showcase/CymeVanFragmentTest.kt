package com.zendelix.showcase

import app.cymevan.CymeVanFragment
import com.zendelix.showcase.modules.GeometryPickerFragment
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class CymeVanFragmentTest {
    @get:Rule val app = App()

    @Test
    fun newPrivacyZoneStartsWithPointPicker() {
        val a = app.start()
        a.startWithTransitions(CymeVanFragment.newInstance(), null)
        app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is GeometryPickerFragment && it.isVisible })
        assertTrue("Done" in texts(a.window.decorView))
    }
}

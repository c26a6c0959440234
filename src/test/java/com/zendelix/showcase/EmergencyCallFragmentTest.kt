/*
 * Checks that the drawer footer's emergency-call item starts a dial intent for "tel:112".
 */
package com.zendelix.showcase

import android.content.Intent
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.App

@RunWith(RobolectricTestRunner::class)
class EmergencyCallFragmentTest {
    @get:Rule val app = App()

    @Test fun drawerFooterEmergencyCallDialsTheEmergencyNumber() {
        val a = app.start()
        // Drains the activities started at launch, so the next one read comes from the menu item.
        while (shadowOf(a).nextStartedActivity != null) Unit
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_emergency_call, 0); app.settle()
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:112", dial.dataString)
    }
}

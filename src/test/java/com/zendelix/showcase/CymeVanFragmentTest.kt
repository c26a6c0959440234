package com.zendelix.showcase

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.showcase.modules.views
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import app.cymevan.CymeVanFragment
import app.cymevan.EditPrivateZoneFragment
import com.zendelix.showcase.modules.CommunityJobs
import de.geomobile.tourinfo.R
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

    @Test
    fun newPrivacyZoneReachesTheAccount() {
        val u = CommunityJobs(app)
        u.signedIn()
        u.a.startWithTransitions(CymeVanFragment.newInstance(), null); app.settle(30)
        // A long press on the picker's map sets the zone's point.
        val mv = views(u.a.window.decorView).filterIsInstance<MapView>().first { it.isShown }
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.width / 2f, mv.height / 2f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, mv.width / 2f, mv.height / 2f, 0)); app.settle()
        assertTrue(u.shown(), u.click("Done"))
        frags(u.a.supportFragmentManager).filterIsInstance<EditPrivateZoneFragment>().single().requireView().findViewById<View>(R.id.button_right).performClick()
        app.settle(30); app.sync()
        assertTrue(u.account(), Regex("\"cymeVan\":\\[\\{").containsMatchIn(u.account()))
    }
}

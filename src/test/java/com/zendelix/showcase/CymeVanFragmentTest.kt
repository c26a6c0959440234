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
import androidx.preference.Preference
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.showcase.settings.PreferenceFragment
import com.zendelix.showcase.settings.SettingsFragment
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts
import start.unnamed
import android.graphics.Rect

@RunWith(RobolectricTestRunner::class)
class CymeVanFragmentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    @Test
    fun newPrivacyZoneStartsWithPointPicker() {
        val a = app.start()
        a.startWithTransitions(CymeVanFragment.newInstance(), null)
        app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is GeometryPickerFragment && it.isVisible })
        assertTrue("Done" in texts(a.window.decorView))
    }

    /** Whether the [page]'s bar is seen at its top and the views [ids] below it, none over it. */
    private fun barOnTop(page: View, vararg ids: Int): Boolean {
        fun seen(v: View) = Rect().takeIf { v.getGlobalVisibleRect(it) }
        val bar = seen(page.findViewById(R.id.toolbar)) ?: return false
        return bar.top == seen(page)?.top && ids.all { seen(page.findViewById(it))?.let { r -> r.top >= bar.bottom } == true }
    }

    /** Settings → Privacy → privacy zones: a zone set by a long press on the map (at the chapel) is titled with its address, from the address lookup's stand-in;
     *  a title typed over it and saved at once lists the zone under that title.
     *  The point picker's layer button and compass are seen below its search bar, and the layer button opens the layer selection.
     *  On a phone screen each page shows its bar on top, with the page's fields, buttons and list below it. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun privacyZoneDrawnOnTheMapIsSavedAndListed() {
        u.signedIn(); val a = u.a
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        val pf: PreferenceFragment = (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
        pf.findPreference<Preference>(a.getString(R.string.preference_key_app_privacy_screen))!!.performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Your privacy zones: 0", 40))
        // The picker's layer button and compass lie below its search bar, and the layer button takes its touch: it opens the layer selection.
        val pickerBar = frags(a.supportFragmentManager).filterIsInstance<GeometryPickerFragment>().single().requireView().findViewById<View>(R.id.fragment_container_app_bar_start)
        val barFoot = Rect().also { pickerBar.getGlobalVisibleRect(it) }.bottom
        val under = listOf(R.id.button_compass, R.id.button_map_layer_selection).map { a.findViewById<View>(it) }.filter { Rect().also(it::getGlobalVisibleRect).top < barFoot }
        assertTrue(under.map { it.resources.getResourceEntryName(it.id) }.toString(), under.isEmpty())
        start.touch(a.findViewById(R.id.button_map_layer_selection)); app.settle(30)
        frags(a.supportFragmentManager).filterIsInstance<app.mapselection.MapLayerSelectionFragment>().single().requireDialog().onBackPressed(); app.settle(30)
        val mv = views(a.window.decorView).filterIsInstance<MapView>().first { it.isShown }
        val x = mv.width / 2f; val y = mv.height / 2f; val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0)); app.settle()
        assertTrue(u.shown(), u.click("Done", 40))
        frags(a.supportFragmentManager).filterIsInstance<EditPrivateZoneFragment>().single().requireView().let { assertTrue(unnamed(it).toString(), unnamed(it).isEmpty())
            assertTrue(u.shown(), barOnTop(it, R.id.edit_title, R.id.private_zone_map_image, R.id.button_left, R.id.button_right)) }
        // The title field holds the address; a title typed at the cursor in two parts, with a pause between them, is saved as typed.
        val title = frags(a.supportFragmentManager).filterIsInstance<EditPrivateZoneFragment>().single().requireView().findViewById<com.zendelix.framework.views.FloatingLabelLayout>(R.id.edit_title).editText!!
        assertTrue(u.shown(), title.text.toString() == "Kirchweg 1, 6108 Talheim, Karwendel Valley, Alpland")
        start.touch(title); app.settle()
        val keys = title.onCreateInputConnection(android.view.inputmethod.EditorInfo())!!
        keys.setSelection(0, title.length()); keys.commitText("", 1)
        "A1 Zone".forEach { keys.commitText(it.toString(), 1) }; ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); app.settle()
        " Pause 15".forEach { keys.commitText(it.toString(), 1) }
        assertTrue(title.text.toString(), title.text.toString() == "A1 Zone Pause 15")
        start.touch(views(a.window.decorView).first { it.id == R.id.button_right && it.isShown }); app.settle(40); app.sync()
        val zones = frags(a.supportFragmentManager).filterIsInstance<CymeVanFragment>().single()
        assertTrue(u.shown(), "A1 Zone Pause 15" in texts(zones.view) && barOnTop(zones.requireView(), R.id.recycler_view))
        assertTrue(u.account(), Regex("\"cymeVan\":\\[\\{[^}]*\"title\":\"A1 Zone Pause 15\"").containsMatchIn(u.account()))
    }
}

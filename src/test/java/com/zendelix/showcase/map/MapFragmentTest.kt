/*
 * Exercises the main map screen. It covers the map lock button once its setting is on, the speed
 * dial's Offline mode and My Map entries, and how saved offline areas are listed with their date.
 * One test PUTs an offline map area to the test server's profile endpoint with the session's
 * bearer token, syncs, and restarts the app. Another saves an area on the device, after dragging a
 * handle of the save dialog's frame. Both expect the area's title and today's numeric date in
 * Offline mode. The speedDial helper opens the more-options button, then clicks the named item in
 * the SpeedDialFragment.
 */
package com.zendelix.showcase.map

import android.text.format.DateUtils
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.showcase.modules.views
import com.zendelix.showcase.offline.SaveOfflineFragment
import com.zendelix.sdk.OAX
import com.zendelix.showcase.modules.CommunityJobs
import java.net.HttpURLConnection
import java.net.URL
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
import start.touch

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    @get:Rule val app = App()

    private fun speedDial(a: MainActivity, item: String) {
        // The speed dial is a fragment of its own that appears after the more-options button is
        // touched; the item is then clicked by its text.
        touch(a.findViewById(R.id.button_additional_map_options)); app.settle()
        clickText(frags(a.supportFragmentManager).first { it is com.zendelix.showcase.framework.SpeedDialFragment }.view, item); app.settle(20)
    }

    @Test fun lockButtonLocksTheMap() {
        val a = app.start()
        // The lock button shows once Settings → General → Map lock is on.
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        clickText(a.findViewById(R.id.main_fragment_container), "General"); app.settle()
        clickText(a.findViewById(R.id.main_fragment_container), "Map lock"); app.settle()
        // Two back presses step back out of the General screen and Settings, returning to the map
        // where the lock button now shows.
        a.onBackPressed(); app.settle(); a.onBackPressed(); app.settle()
        touch(a.findViewById(R.id.button_map_lock)); app.settle()
        assertTrue(a.mapFragment.mapLocked)
        // A second touch on the same button unlocks again, so the button toggles.
        touch(a.findViewById(R.id.button_map_lock)); app.settle()
        assertTrue(!a.mapFragment.mapLocked)
    }

    @Test fun speedDialOpensOfflineModeAndMyMap() {
        val a = app.start()
        speedDial(a, "Offline mode")
        // Offline mode's fragment is matched by its simple class name; it must also be visible,
        // not merely added.
        assertTrue(frags(a.supportFragmentManager).any { it.javaClass.simpleName == "OfflineModeFragment" && it.isVisible })
        assertTrue("Offline maps" in texts(a.window.decorView))
        // Back first, so the speed dial is opened again from the map.
        a.onBackPressed(); app.settle()
        speedDial(a, "My Map")
        assertTrue(frags(a.supportFragmentManager).any { it is MyMapFragment && it.isVisible })
    }

    @Test fun offlineMapSavedToTheAccountShowsItsDate() {
        val u = CommunityJobs(app)
        u.signedIn()
        // A map area the user saved on another device.
        (URL("http://localhost:8088/api/v2/user/profile/offlinemap").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; doOutput = true
            setRequestProperty("Authorization", "Bearer " + OAX(u.a).communityX().user().activeSession!!.token)
            outputStream.write("[{\"title\":\"Ridge area\",\"boundingBoxes\":[[11.38,47.38,11.45,47.42]],\"minZoom\":8,\"maxZoom\":14}]".toByteArray())
        }.inputStream.readBytes()
        // Synchronizing pulls the area from the account; the app is then started afresh so Offline
        // mode lists what the sync stored.
        assertTrue(u.click("Synchronize now")); app.sync()
        u.a = app.start()
        speedDial(u.a, "Offline mode")
        // Today's date is formatted with numbers and the year, in the form the list is expected to
        // use, so the test holds on any day.
        val today = DateUtils.formatDateTime(u.a, System.currentTimeMillis(), DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        assertTrue(u.shown(), "Ridge area" in u.shown() && today in u.shown())
    }

    /** bob (offline storage) saves the map's area from its download menu, resized by a handle of its frame: before any sync, Offline mode dates it today. */
    @Test fun mapAreaSavedAMomentAgoShowsTodayBeforeAnySync() {
        val u = CommunityJobs(app)
        u.signedIn("bob", "lake-bob")
        // Switches the bottom bar to the map tab before centring the camera on the area to save.
        u.a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__map; app.settle()
        frags(u.a.supportFragmentManager).filterIsInstance<com.zendelix.showcase.modules.MapSearchFragment>().first()
            .withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.40, 11.42), 13.0)) }; app.settle()
        // Several views can carry the download id; only the first shown one is clicked.
        views(u.a.window.decorView).first { it.id == R.id.item_download && it.isShown }.performClick(); app.settle(20)
        views(frags(u.a.supportFragmentManager).filterIsInstance<SaveOfflineFragment>().first().requireView()).filterIsInstance<EditText>().first().setText("Ridge area")
        // A finger on the frame's top-left handle, moved 54 px right and down in steps and lifted 6 px further, resizes the area.
        val save = frags(u.a.supportFragmentManager).filterIsInstance<SaveOfflineFragment>().first()
        val frame = views(save.requireView()).filterIsInstance<com.zendelix.showcase.offline.MapSavingView>().first()
        // The touch point is the frame's top-left corner in the frame plus the frame's position in
        // the window, since the events are sent to the dialog's window.
        val was = frame.corners.toList(); val at = IntArray(2).also(frame::getLocationInWindow); val t = android.os.SystemClock.uptimeMillis()
        (0..10).forEach { k -> save.requireDialog().window!!.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
            if (k == 0) android.view.MotionEvent.ACTION_DOWN else if (k < 10) android.view.MotionEvent.ACTION_MOVE else android.view.MotionEvent.ACTION_UP,
            at[0] + was[0] + 6f * k, at[1] + was[1] + 6f * k, 0)); org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS) }
        // Moves at steps 1 to 9 reach 6 × 9 = 54 px; the lift at 60 px does not count, so only the
        // first two corner values grow by 54 and the other two stay.
        assertTrue("$was ${frame.corners.toList()}", frame.corners.toList() == listOf(was[0] + 54, was[1] + 54, was[2], was[3]))
        assertTrue(u.shown(), u.click("Save offline"))
        // The map is back with its buttons: Offline mode from its more-options menu.
        speedDial(u.a, "Offline mode")
        // Saved a moment ago on this device, the area is dated today in Offline mode with no sync
        // in between.
        val today = DateUtils.formatDateTime(u.a, System.currentTimeMillis(), DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        assertTrue(u.shown(), "Ridge area" in u.shown() && today in u.shown())
    }
}

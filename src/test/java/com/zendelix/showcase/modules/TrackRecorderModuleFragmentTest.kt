package com.zendelix.showcase.modules

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class TrackRecorderModuleFragmentTest {
    @get:Rule val app = App()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val t0 = System.currentTimeMillis()
    private lateinit var service: TrackRecorderService

    private fun shown(a: MainActivity) = texts(a.window.decorView).joinToString("|") + frags(a.supportFragmentManager).map { it.javaClass.simpleName }

    /** Binds the recorder service as the host would and opens the recorder from the bottom bar. */
    private fun recorder(): MainActivity {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val intent = Intent(ctx, TrackRecorderService::class.java)
        service = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get()
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), service.onBind(intent))
        val a = app.start()
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__track_recorder
        app.settle(20)
        return a
    }

    /** A tap on one of the recording notification's actions. */
    private fun notificationAction(action: NotificationAction) {
        service.onStartCommand(Intent(ctx, TrackRecorderService::class.java).putExtra("notification_action", action), 0, 1)
        app.settle(25)
    }

    /** A walk north from the lake, 50 m and 4 m up per fix, 20 s apart. */
    private fun walk(n: Int, from: Int = 0) = (from until from + n).forEach { i ->
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.35 + i * 0.00045; longitude = 11.3; altitude = 600.0 + i * 4; accuracy = 5f; speed = 2.5f
            time = t0 + 20_000L * (i + 1); elapsedRealtimeNanos = time * 1_000_000
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
        app.settle(2)
    }

    @Test fun notificationActionsStartPauseResumeAndStopTheRecording() {
        val a = recorder()
        notificationAction(NotificationAction.START)
        walk(6)
        assertTrue(shown(a), shown(a).contains(ctx.getString(R.string.tourplanner_pause)))
        notificationAction(NotificationAction.PAUSE)
        assertTrue(shown(a), shown(a).contains(ctx.getString(R.string.finish_tracking_btn_resume)))
        notificationAction(NotificationAction.START)
        walk(6, 6)
        val finish = ctx.getString(R.string.finish)
        val found = ArrayList<android.view.View>().also { a.window.decorView.findViewsWithText(it, finish, android.view.View.FIND_VIEWS_WITH_TEXT) }
        var v: android.view.View? = found.first { it.isShown }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? android.view.View
        v!!.performClick(); app.settle(25)
        val overview = frags(a.supportFragmentManager).filterIsInstance<EndTrackOverviewFragment>().single()
        val facts = texts(overview.dialog?.window?.decorView).joinToString("|")
        assertTrue(facts, facts.contains(ctx.getString(R.string.finish_tracking_title_shortfacts)))
        overview.requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        assertTrue(shown(a), frags(a.supportFragmentManager).any { it is EditTrackModuleFragment })
    }
}

/*
 * Checks the audio guide feature under Robolectric. The guide service is built by Robolectric and
 * registered for bind intents, so the activity binds to that instance, and a simulated GPS fix
 * places the device at a viewpoint whose guide plays nearby. The first test switches guides on and
 * checks the single start intent. It then delivers that intent to the service by hand, sends a new
 * location, and expects the player to be playing the viewpoint's item. The second test checks that
 * the first opening shows a help page whose Start leads into the guide screen.
 */
package com.zendelix.showcase.modules

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.dradezo.player.DradeZoService
import de.geomobile.tourinfo.R
import dradezo.DradeZoPrefs
import org.junit.Assert.assertEquals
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
import start.touch

@RunWith(RobolectricTestRunner::class)
class DradeZoJobsTest {
    @get:Rule val app = App()
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** At the waterfall viewpoint, whose audio guide plays within 50 m. */
    private fun standAtTheWaterfall() = shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
            // carries a current age.
            latitude = 47.4101; longitude = 11.4401; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    @Test fun audioGuideSwitchedOnQueuesTheGuideNearby() {
        // Location permission and an enabled GPS provider are needed before the app can receive
        // the simulated fixes.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val bind = Intent(ctx, DradeZoService::class.java)
        val service = Robolectric.buildService(DradeZoService::class.java, bind).create()
        // Makes the app's bindService return this service's binder.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(ctx, DradeZoService::class.java), service.get().onBind(bind))
        // Marks the help pages as seen, so the guide screen opens directly. The second test covers
        // the path without this flag.
        DradeZoPrefs(ctx).knowledgePagesShown = true
        val jobs = CommunityJobs(app)
        jobs.a = app.start()
        standAtTheWaterfall(); app.settle()

        touch(jobs.a.findViewById(R.id.button_additional_map_options)); app.settle()
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.audio_guides)))
        val guide = frags(jobs.a.supportFragmentManager).filterIsInstance<DradeZoFragment>().single()

        guide.requireView().findViewById<SwitchCompat>(R.id.switch_active).performClick(); app.settle()
        // Drains every service start that was recorded. Only starts aimed at the guide service
        // with an action count, and exactly one action_audio_guide_start must be among them.
        val started = generateSequence { shadowOf(ctx).nextStartedService }.toList()
        val start = started.filter { it.component?.className == DradeZoService::class.java.name && it.action != null }
        assertEquals(listOf("action_audio_guide_start"), start.map { it.action })
        // Robolectric only records started services, so the intent is run on the built service by
        // hand.
        service.withIntent(start.single()).startCommand(0, 1); app.settle()
        // A fresh fix after the service has started, so its location handling sees the device at
        // the viewpoint.
        standAtTheWaterfall(); app.settle(40)

        val player = DradeZoManager.getInstance(ctx)
        assertTrue(player.playing)
        assertEquals("Waterfall Viewpoint - The falls", player.getItemTitle(0))
    }

    /**
     * No help-page flag and no location permission are set here, so the first opening must show
     * the help page with its Start button.
     */
    @Test fun audioGuidesFirstUseLeadsFromItsHelpPageIntoTheGuide() {
        val bind = Intent(ctx, DradeZoService::class.java)
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(ctx, DradeZoService::class.java),
            Robolectric.buildService(DradeZoService::class.java, bind).create().get().onBind(bind))
        val jobs = CommunityJobs(app)
        jobs.a = app.start()
        touch(jobs.a.findViewById(R.id.button_additional_map_options)); app.settle()
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.audio_guides)))
        assertTrue(jobs.shown(), "Listen on the way" in jobs.shown() && jobs.click("Start"))
        assertTrue(frags(jobs.a.supportFragmentManager).any { it is DradeZoFragment && it.isVisible })
    }
}

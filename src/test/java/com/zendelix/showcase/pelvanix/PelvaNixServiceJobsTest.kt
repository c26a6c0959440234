/*
 * Checks that the beacon service, once started, sends the device location and reports this without
 * the not-sent message. The test grants location permissions, enables GPS and signs in. It then
 * starts PelvaNixService with the beacon action and feeds it a simulated fix. It polls
 * PelvaNixPreferences.lastSentTime until a send is recorded. Finally it reads every posted
 * notification's text.
 */
package com.zendelix.showcase.pelvanix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.zendelix.showcase.modules.CommunityJobs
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

@RunWith(RobolectricTestRunner::class)
class PelvaNixServiceJobsTest {
    @get:Rule val app = App()
    /**
     * A getter, so each use fetches the Robolectric application anew.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun startedBeaconSendsMyLocation() {
        // Without both location permissions granted on the shadow application, the service could
        // not receive the simulated fix.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        // The provider must be enabled, or simulateLocation would have no active GPS provider to
        // deliver through.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        CommunityJobs(app).signedIn()
        // Builds the service with the start action and runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(PelvaNixService::class.java, Intent(ctx, PelvaNixService::class.java).setAction("action_beacon_start"))
            .create().startCommand(0, 1)
        app.settle()
        // The fix carries the current wall-clock and elapsed-realtime stamps, so it reads as just
        // taken.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.39; longitude = 11.41; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The beacon sends on a worker thread: the screen settles until it has sent (at most about ten seconds).
        repeat(10) { if (PelvaNixPreferences(ctx).lastSentTime == 0L) app.settle(20) }
        // Collects the EXTRA_TEXT of every notification and drops those that have none.
        val text = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        val notSent = ctx.getString(R.string.pelvanix_alert_message_not_sent)
        // At least one notification text is required, and none may equal the not-sent message.
        assertTrue(text.toString(), text.isNotEmpty() && text.none { it == notSent })
        // A nonzero lastSentTime is the service's own record that a send happened.
        assertTrue(PelvaNixPreferences(ctx).lastSentTime > 0)
    }
}

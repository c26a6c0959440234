/*
 * Drives the app's watch link through the Watch fake, which delivers messages on paths and keeps
 * each watch's received messages in an inbox. The first test binds a Robolectric-built
 * TrackRecorderService and signs in before pairing. It then sends the init, send-everything and
 * track-controller requests and reads the replies from the inbox. The second test uses lazy
 * application loading, so the watch is already paired when the app's process starts, and it
 * compares the map style the watch was sent with the one the map shows. Watch state and the
 * WearCommunicator singleton are cleared after each test.
 */
package com.zendelix.showcase

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import app.wear.WearCommunicator
import com.google.android.gms.wearable.Watch
import com.zendelix.showcase.modules.CommunityJobs
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.payloads.WearInitPayload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import start.App

@RunWith(RobolectricTestRunner::class)
class WearJobsTest {
    @get:Rule val app = App()
    private val ctx get() = RuntimeEnvironment.getApplication()

    // A new app process starts without the watch's listeners and without the app's WearCommunicator.
    @After fun forget() { Watch.reset(); WearCommunicator.instance = null }

    /**
     * Replies arrive on the request's path followed by "/response/"; the last such message is
     * taken, and `last` throws if there is none.
     */
    private fun answer(path: String) = Watch.inbox("w1").last { it.path.startsWith("$path/response/") }

    @Test fun pairedWatchLogsInAndStartsTheRecorder() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val intent = Intent(ctx, TrackRecorderService::class.java)
        val service = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get()
        // Routes a bind with this intent to the service created above, so the app talks to that
        // instance through its binder.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), service.onBind(intent))
        CommunityJobs(app).signedIn()
        Watch.connect("w1", "Trail Watch", "zendelix_watch")

        // The init request carries an empty payload; the reply's auth part must name the signed-in
        // user.
        Watch.send("w1", "/init_request", ByteArray(0)); app.settle()
        assertEquals("anna", WearInitPayload.fromBytes(answer("/init_request").data).authPayload?.username)

        Watch.send("w1", "/send_everything", null); app.settle()
        // Before any start command, the recorder model pushed to the watch reports "recording" as
        // false.
        assertTrue(Watch.inbox("w1").any { it.path == "/model_track_recorder" && String(it.data).contains("\"recording\":false") })

        Watch.send("w1", "/trackcontroller", "start".toByteArray()); app.settle(30)
        // The track controller answers "start" with the text "OK", and a later model message must
        // then report recording as true.
        assertEquals("OK", String(answer("/trackcontroller").data))
        val model = Watch.inbox("w1").last { it.path == "/model_track_recorder" }
        assertTrue(String(model.data), String(model.data).contains("\"recording\":true"))
    }

    // The app (its process) starts only at app.start(), so the watch is paired before it.
    @Test @LazyApplication(LazyLoad.ON) fun watchPairedBeforeStartGetsTheMapDetails() {
        Watch.connect("w1", "Trail Watch", "zendelix_watch")
        val a = app.start(); app.settle()
        var shown: String? = null
        a.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().first().withMapInteraction { shown = it!!.map.style?.uri }
        val request = Watch.inbox("w1").lastOrNull { it.path == "/map_details_request" }
        assertEquals(shown, request?.let { MapDetails.fromBytes(it.data).style })
    }
}

package com.zendelix.showcase.modules

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.internal.datatypes.ExerciseSessionRecordInternal
import android.os.Process
import app.healthconnect.HealthConnectPermissions
import healthconnect.HealthConnectService
import org.robolectric.shadows.ShadowServiceManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.content.ContentUris
import com.zendelix.sdk.api.sync.RepositoryManager
import java.io.ByteArrayInputStream
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowTextToSpeech
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.action.OoiAction
import app.edit.EditWaypointSheet
import app.image.ImagePickerSheet
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.tracking.TrackRecorder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.framework.views.FloatingLabelLayout
import start.App
import start.frags
import start.texts
import start.unnamed
import start.wordless
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackRecorderModuleFragmentTest {
    @get:Rule val app = App()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val t0 = System.currentTimeMillis()
    private lateinit var service: TrackRecorderService


    private fun shown(a: MainActivity) = texts(a.window.decorView).joinToString("|") + frags(a.supportFragmentManager).map { it.javaClass.simpleName }

    /** Binds the recorder service as the host would and opens the recorder from the bottom bar. */
    private fun recorder(signIn: Boolean = false): MainActivity {
        bindService()
        val a = if (signIn) CommunityJobs(app).also { it.signedIn() }.a else app.start()
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__track_recorder
        app.settle(20)
        return a
    }

    /** A signed-in user records a short walk and finishes it, which opens the track's editor. */
    private fun recordAndFinish(): CommunityJobs {
        val jobs = CommunityJobs(app).also { it.a = recorder(signIn = true) }
        notificationAction(NotificationAction.START)
        walk(6)
        assertTrue(jobs.click(ctx.getString(R.string.finish), 25))
        assertTrue(jobs.click(ctx.getString(R.string.finish), 25))
        return jobs
    }

    /** GPS on and allowed; the recorder service bound as the host binds it. */
    private fun bindService() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val intent = Intent(ctx, TrackRecorderService::class.java)
        service = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get()
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), service.onBind(intent))
    }

    /** A tap on one of the recording notification's actions. */
    private fun notificationAction(action: NotificationAction) {
        service.onStartCommand(Intent(ctx, TrackRecorderService::class.java).putExtra("notification_action", action), 0, 1)
        app.settle(25)
    }

    /**
     * A walk north from the lake, 50 m and 4 m up per fix, 20 s apart (the recorder's clock runs on
     * with it). The screen shows at most one update a second while recording, so the walk's last
     * fix comes a second after the one before.
     */
    private fun walk(n: Int, from: Int = 0, start: DoubleArray = doubleArrayOf(47.35, 11.3), step: DoubleArray = doubleArrayOf(0.00045, 0.0)) = (from until from + n).forEach { i ->
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = start[0] + i * step[0]; longitude = start[1] + i * step[1]; altitude = 600.0 + i * 4; accuracy = 5f; speed = 2.5f
            time = t0 + 20_000L * (i + 1); elapsedRealtimeNanos = time * 1_000_000
        }
        if (i == from + n - 1) Thread.sleep(1000)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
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
        // Stop (the moving-while-paused alert's cancel) ends the track and opens it in the editor.
        notificationAction(NotificationAction.STOP)
        assertEquals(TrackRecorder.RecorderState.STOPPED, service.getRouteCourseState())
        val e = frags(a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single().view
        assertTrue(wordless(e).toString(), wordless(e).isEmpty())
    }

    /** A tap on the notification's body while paused only opens the app: the recording stays paused. */
    @Test fun notificationTapWhilePausedKeepsTheRecordingPaused() {
        recorder()
        notificationAction(NotificationAction.START)
        walk(3)
        notificationAction(NotificationAction.PAUSE)
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        service.onStartCommand(tap, 0, 1); app.settle(25)
        assertEquals(TrackRecorder.RecorderState.PAUSED, service.getRouteCourseState())
    }

    @Test fun signedInUserRecordsWithTheScreenButtons() {
        val a = recorder(signIn = true)
        val jobs = CommunityJobs(app).also { it.a = a }
        // The map's compass lies below the recorder's toolbar, not under it.
        val bar = android.graphics.Rect().also { frags(a.supportFragmentManager).filterIsInstance<TrackRecorderModuleFragment>().single().requireView().findViewById<android.view.View>(R.id.app_bar_start).getGlobalVisibleRect(it) }
        val compass = android.graphics.Rect().also { a.findViewById<android.view.View>(R.id.button_compass).getGlobalVisibleRect(it) }
        assertTrue("$compass under $bar", !bar.isEmpty && compass.top >= bar.bottom)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.start), 25))
        walk(3)
        assertTrue(jobs.click(ctx.getString(R.string.tourplanner_pause), 25))
        assertEquals(TrackRecorder.RecorderState.PAUSED, service.getRouteCourseState())
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.finish_tracking_btn_resume), 25))
        walk(3, 3)
        assertTrue(jobs.click(ctx.getString(R.string.finish), 25))
        // The overview's Resume goes on recording the same track.
        assertTrue(jobs.click(ctx.getString(R.string.finish_tracking_btn_resume), 25))
        assertEquals(TrackRecorder.RecorderState.STARTED, service.getRouteCourseState())
        assertTrue(jobs.shown(), jobs.shown().contains(ctx.getString(R.string.tourplanner_pause)))
        assertTrue(frags(a.supportFragmentManager).none { it is EndTrackOverviewFragment || it.javaClass.simpleName == "ForceLoginDialog" })
    }

    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen: on the default 470dp one the track page and the crop panel leave the map no room for its buttons
    @Test fun finishedTrackShowsItsFiguresAndIsCroppedInTheEditor() {
        val a = recorder()
        val jobs = CommunityJobs(app).also { it.a = a }
        notificationAction(NotificationAction.START)
        walk(12)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.finish), 25))
        // The figures as of the fix before the last: ten 50 m legs in 3 min 20 s.
        val overview = frags(a.supportFragmentManager).filterIsInstance<EndTrackOverviewFragment>().single()
        val facts = texts(overview.dialog?.window?.decorView)
        assertTrue(facts.toString(), facts.containsAll(listOf("1,640 ft", "3 min 20 s")) && start.unseen(overview.dialog?.window?.decorView).isEmpty())
        assertTrue(jobs.click(ctx.getString(R.string.finish), 25))
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.crop_track), 25))
        assertTrue(jobs.click(ctx.getString(R.string.ok), 10))
        // The start handle moved a quarter along: the first minute is cut off.
        val crop = frags(a.supportFragmentManager).filterIsInstance<TrackCropFragment>().single()
        crop.requireView().findViewById<RangeBar>(R.id.crop_track_range).setRangePinsByIndices(251, 1004); app.settle(10)
        assertEquals("00:01:00", crop.requireView().findViewById<TextView>(R.id.crop_time_start).text.toString())
        crop.requireView().findViewById<android.view.View>(R.id.crop_track_button).performClick(); app.settle(25)
        assertTrue(frags(a.supportFragmentManager).none { it is TrackCropFragment })
        assertTrue(jobs.shown(), jobs.shown().contains(ctx.getString(R.string.undo_crop)))
    }

    @Test fun waypointAndPhotoAreAddedWhileRecording() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val a = recorder(signIn = true)
        val jobs = CommunityJobs(app).also { it.a = a }
        notificationAction(NotificationAction.START)
        walk(3)
        // A waypoint from the recorder's menu, with the sheet's proposed name and icon.
        val rec = frags(a.supportFragmentManager).filterIsInstance<TrackRecorderModuleFragment>().single()
        val menu = rec.requireView().findViewById<android.view.View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.item_create_waypoint).isVisible)
        menu.performIdentifierAction(R.id.item_create_waypoint, 0); app.settle(25)
        // Its Help opens the waypoints' help page; Back leads to the sheet again.
        val sheet = frags(a.supportFragmentManager).filterIsInstance<EditWaypointSheet>().single().requireView()
        assertTrue(unnamed(sheet).toString(), unnamed(sheet).isEmpty() && "Help" in texts(sheet))
        sheet.findViewById<android.view.View>(R.id.waypoint_help_info_label).performClick(); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
        assertTrue(texts(a.window.decorView).toString(), "Waypoints" in texts(a.window.decorView))
        a.onBackPressedDispatcher.onBackPressed(); app.settle(25)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.save), 10))
        walk(3, 3)
        // A photo from the camera button.
        rec.requireView().findViewById<android.view.View>(R.id.fab_camera).performClick(); app.settle(25)
        frags(a.supportFragmentManager).filterIsInstance<ImagePickerSheet>().single().requireView().findViewById<android.view.View>(R.id.btn_take_photo).performClick(); app.settle(10)
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, Intent()); app.settle(25)
        val track = service.getTrackingResults().value?.track!!
        assertEquals(listOf(ctx.getString(R.string.manually_waypoint)), track.waypoints.map { it.title })
        assertEquals(1, track.images.size)
        assertTrue(frags(a.supportFragmentManager).none { it is EditWaypointSheet || it is ImagePickerSheet })
    }

    @Test fun savedRecordingGoesToHealthConnectAsOneHike() {
        // The host's Health Connect, where the user has allowed the app's writes.
        val hc = HealthConnectService().also { ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, it) }
        HealthConnectPermissions.requiredPermissions.forEach { ctx.packageManager.grantRuntimePermission(ctx.packageName, it, Process.myUserHandle()) }
        val jobs = recordAndFinish()
        val a = jobs.a
        // Saving in the editor sends the track to Health Connect, which refuses a start still ahead of the host's wall clock.
        Thread.sleep(maxOf(0, t0 + 20_000 - System.currentTimeMillis()))
        frags(a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single().requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        val hike = hc.records.filterIsInstance<ExerciseSessionRecordInternal>().single()
        assertEquals(listOf(t0 + 20_000, t0 + 120_000), listOf(hike.startTimeInMillis, hike.endTimeInMillis))
        assertEquals(ExerciseSessionType.EXERCISE_SESSION_TYPE_HIKING, hike.exerciseType)
    }

    /**
     * The page of a track just recorded opens from its one row in My tracks, before and after a sync; after it the
     * stored track is the server's copy (its id, its author on the page). The row is about as high as what it shows.
     */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test fun recordedTrackPageShowsTheTrackBeforeAndAfterASync() {
        val jobs = recordAndFinish()
        val id = frags(jobs.a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single().viewModel.detailed.value!!.id
        val title = RepositoryManager.instance(ctx).tracks.load(id).sync()!!.title
        for (synced in listOf(false, true)) {
            if (synced) { jobs.myPage(); assertTrue(jobs.shown(), jobs.click("Synchronize now")); app.sync() }
            jobs.myPage(); assertTrue(jobs.shown(), jobs.click("My tracks", 40))
            assertEquals(jobs.shown(), 1, jobs.shown().split("|").count { it == title })
            fun all(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
            val row = all(jobs.a.window.decorView).filterIsInstance<com.zendelix.showcase.content.snippet.views.OoiSnippetView>().single { it.isShown && title in texts(it) }
            // Its figures on one line (one baseline), ascent and descent with their signs, its "Track" chip as wide as its word.
            val figures = listOf(R.id.text_duration, R.id.text_length, R.id.text_ascent, R.id.text_descent).map { row.findViewById<TextView>(it) }
            fun y(v: android.view.View) = IntArray(2).also(v::getLocationInWindow)[1]
            val chip = row.findViewById<android.view.View>(R.id.text_additional_label)
            assertTrue("${row.height} blank ${start.blank(row)}: ${figures.map(::y)}, chip ${chip.width}", start.blank(row) < row.height / 5 && figures.all { it.isShown && y(it) + it.baseline == y(figures[0]) + figures[0].baseline } &&
                figures.drop(2).all { it.compoundDrawablesRelative[0] != null } && chip.isShown && chip.width < row.width / 2)
            assertTrue(jobs.shown(), jobs.click(title, 40) && frags(jobs.a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
            assertTrue(jobs.shown(), jobs.shown().contains(title) && ("Anna Berger" in jobs.shown()) == synced)
        }
        val server = jobs.server("sync/user/content?type=track").path("contents").single().path("id").asText()
        assertEquals(server, RepositoryManager.instance(ctx).tracks.load(id).sync()!!.get("id"))
    }

    /** Once the saved recording is synced, the "saved" dialog's "Show track" opens the track's page. */
    @Test fun savedDialogShowTrackOpensTheTrackPage() {
        val jobs = recordAndFinish()
        frags(jobs.a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single().requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        jobs.myPage(); assertTrue(jobs.shown(), jobs.click("Synchronize now")); app.sync()
        assertTrue(jobs.shown(), ctx.getString(R.string.track_saveDialog_title) in jobs.shown())
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.track_saved_dialogue_button_track_details_option), 40))
        assertTrue(jobs.shown(), frags(jobs.a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
    }

    /** A title typed into the editor after Finish, and again into the editor opened from the track's page, reaches the page and the server. */
    @Test fun titleTypedAfterFinishAndInASecondEditReachesThePageAndTheServer() {
        val jobs = recordAndFinish()
        for (title in listOf("Lake walk", "Lake walk at dawn")) {
            val e = frags(jobs.a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single().requireView()
            e.findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText(title)
            e.findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
            jobs.myPage(); assertTrue(jobs.shown(), jobs.click("Synchronize now")); app.sync()
            val id = jobs.server("sync/user/content?type=track").path("contents").single().path("id").asText()
            assertEquals(title, jobs.server("contents/$id").path("contents")[0].path("title").asText())
            jobs.myPage(); assertTrue(jobs.shown(), jobs.click("My tracks", 40))
            assertTrue(jobs.shown(), jobs.click(title, 40) && frags(jobs.a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
            jobs.a.findViewById<android.view.View>(R.id.fab_edit).performClick(); app.settle(30)
        }
    }

    @Test fun signedInUserFollowsATourAsTemplate() {
        bindService()
        val jobs = CommunityJobs(app).also { it.signedIn() }
        jobs.a.startWithTransitions(OoiDetailsFragment.newInstanceForId("2001", OoiType.TOUR), null); app.settle(40)
        frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first().performAction(OoiAction.SHOW_MORE_MENU); app.settle(10)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.menu_use_as_template), 40))
        assertTrue(jobs.shown(), frags(jobs.a.supportFragmentManager).none { it.javaClass.simpleName == "ForceLoginDialog" })
        assertTrue(frags(jobs.a.supportFragmentManager).any { it is TrackRecorderModuleFragment && it.isVisible })
        // The tour's line is the route the recorder follows.
        assertTrue(service.getTrackingResults().value?.collection?.features.orEmpty().isNotEmpty())
    }

    /** Back from a tour's page and a challenge's page, the Track tab's card takes Start, Pause and Finish. */
    @Test fun signedInUserRecordsAfterATourAndAChallengePage() {
        bindService()
        val jobs = CommunityJobs(app).also { it.signedIn() }
        jobs.a.startWithTransitions(OoiDetailsFragment.newInstanceForId("2001", OoiType.TOUR), null); app.settle(40)
        jobs.a.onBackPressed(); app.settle(30)
        jobs.myPage(); assertTrue(jobs.click("Challenges")); assertTrue(jobs.shown(), jobs.click("Show all"))
        frags(jobs.a.supportFragmentManager).filterIsInstance<MyChallengesFragment>().last().requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.all_challenge_menu, 0); app.settle(60)
        assertTrue(jobs.shown(), jobs.click("Valley Chapel Challenge", 40))
        jobs.a.onBackPressed(); app.settle(30)
        jobs.a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__track_recorder; app.settle(20)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.start), 25))
        walk(3)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.tourplanner_pause), 25))
        assertEquals(TrackRecorder.RecorderState.PAUSED, service.getRouteCourseState())
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.finish), 25))
        assertTrue(frags(jobs.a.supportFragmentManager).any { it is EndTrackOverviewFragment })
    }

    /** Tour 2001's menu as a guest and as a signed-in unpaid user: no "Start navigation". */
    @Test fun unpaidUsersAreNotOfferedNavigationOnATour() {
        val jobs = CommunityJobs(app)
        for (signedIn in listOf(false, true)) {
            if (signedIn) jobs.signedIn() else jobs.a = app.start()
            jobs.a.startWithTransitions(OoiDetailsFragment.newInstanceForId("2001", OoiType.TOUR), null); app.settle(40)
            frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.SHOW_MORE_MENU); app.settle(10)
            assertTrue(jobs.shown(), ctx.getString(R.string.menu_use_as_template) in jobs.shown() && ctx.getString(R.string.menu_start_navigation) !in jobs.shown())
        }
    }

    /** A Pro user (by the test's own data) navigates tour 2001: on a walk from its start the recorder follows the course and speaks; its pages show the speeds in the units setting's units. */
    @Test fun proUserNavigatesATourWithSpokenAnnouncements() {
        bindService()
        // The host's speech engine answers the recorder's text-to-speech: ready.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        val jobs = CommunityJobs(app).also { it.pro("anna"); it.signedIn() }
        jobs.a.startWithTransitions(OoiDetailsFragment.newInstanceForId("2001", OoiType.TOUR), null); app.settle(40)
        frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first().performAction(OoiAction.SHOW_MORE_MENU); app.settle(10)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.menu_start_navigation), 40))
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.start), 25))
        // Along the tour's first leg, from its start at the chapel.
        walk(6, start = doubleArrayOf(47.38, 11.38), step = doubleArrayOf(0.000335, 0.000446))
        assertEquals(TrackRecorder.RecorderState.STARTED, service.getRouteCourseState())
        // The course's figures are pages of the elevation profile's drawer, shown once a tap on its header opens it.
        frags(jobs.a.supportFragmentManager).filterIsInstance<TrackRecorderModuleFragment>().first().requireView()
            .findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view).header.performClick(); app.settle()
        // The screen shows the distance still to go along the route, and the host's text-to-speech has said the route's start.
        val shown = jobs.shown().split("|")
        assertTrue(jobs.shown(), shown[shown.indexOf("Distance to go") - 1] != "–")
        // The speeds follow the units setting, as the distances do (here imperial, the host's locale's).
        assertTrue(jobs.shown(), listOf("Speed", "Average speed").all { shown[shown.indexOf(it) - 1].endsWith(" mph") })
        val spoken = shadowOf(tts).spokenTextList
        assertTrue(spoken.toString(), "Start your route" in spoken)
    }

    /** The host's gallery: photos taken at these times, found through the media provider. */
    private fun gallery(vararg taken: Long) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) = MatrixCursor(arrayOf(MediaStore.Images.Media._ID))
                .apply { taken.indices.filter { taken[it] in args!![0].toLong()..args[1].toLong() }.forEach { addRow(arrayOf(it + 1L)) } }
            override fun getType(uri: Uri) = "image/jpeg"
            override fun insert(uri: Uri, v: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        taken.indices.forEach { shadowOf(ctx.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it + 1L)) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) } }
    }

    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen, as for finishedTrackShowsItsFiguresAndIsCroppedInTheEditor
    @Test fun nearbyGalleryPhotosGoIntoTheSavedTrackAndAreOfferedOnce() {
        gallery(t0 + 40_000, t0 + 80_000)
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val jobs = recordAndFinish()
        val a = jobs.a
        // The editor offers the two photos taken on the walk.
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.addPhotos), 40))
        val editor = frags(a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single()
        val id = editor.viewModel.detailed.value!!.id
        // Cropped, then saved: the offer doesn't come again, and the saved track holds both photos.
        assertTrue(jobs.click(ctx.getString(R.string.crop_track), 25))
        assertTrue(jobs.click(ctx.getString(R.string.ok), 10))
        val crop = frags(a.supportFragmentManager).filterIsInstance<TrackCropFragment>().single()
        crop.requireView().findViewById<RangeBar>(R.id.crop_track_range).setRangePinsByIndices(251, 1004); app.settle(10)
        crop.requireView().findViewById<android.view.View>(R.id.crop_track_button).performClick(); app.settle(25)
        assertTrue(jobs.shown(), ctx.getString(R.string.addPhotos) !in jobs.shown())
        editor.requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        assertTrue(jobs.shown(), ctx.getString(R.string.addPhotos) !in jobs.shown())
        assertEquals(2, RepositoryManager.instance(ctx).tracks.load(id).sync()?.images?.size)
    }

    /** A recording cropped in its editor and saved keeps its cropped length on the server after a sync. */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen, as for finishedTrackShowsItsFiguresAndIsCroppedInTheEditor
    @Test fun croppedTrackKeepsItsLengthAfterASync() {
        val jobs = recordAndFinish()
        val editor = frags(jobs.a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single()
        assertTrue(jobs.click(ctx.getString(R.string.crop_track), 25))
        assertTrue(jobs.click(ctx.getString(R.string.ok), 10))
        val crop = frags(jobs.a.supportFragmentManager).filterIsInstance<TrackCropFragment>().single()
        crop.requireView().findViewById<RangeBar>(R.id.crop_track_range).setRangePinsByIndices(251, 1004); app.settle(10)
        crop.requireView().findViewById<android.view.View>(R.id.crop_track_button).performClick(); app.settle(25)
        val cropped = editor.viewModel.detailed.value!!
        editor.requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        jobs.myPage(); assertTrue(jobs.shown(), jobs.click("Synchronize now")); app.sync()
        val id = jobs.server("sync/user/content?type=track").path("contents").single().path("id").asText()
        val track = jobs.server("contents/$id?display=verbose").path("contents")[0]
        assertEquals(cropped.metrics!!.length!!.toDouble(), track.path("metrics").path("length").asDouble(), 2.0)
    }

    /** A saved recording converted to a route from its page: the tour editor opens with the recorded line. */
    @Test fun recordedTrackConvertsToARouteWithItsLine() {
        val jobs = recordAndFinish()
        val editor = frags(jobs.a.supportFragmentManager).filterIsInstance<EditTrackModuleFragment>().single()
        val track = editor.viewModel.detailed.value!!
        editor.requireView().findViewById<android.view.View>(R.id.button_left).performClick(); app.settle(25)
        jobs.a.startWithTransitions(OoiDetailsFragment.newInstanceForId(track.id, OoiType.TRACK), null); app.settle(40)
        frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().single { it.isVisible }.performAction(OoiAction.SHOW_MORE_MENU); app.settle(10)
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.menu_convert_to_route), 40))
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.createRoute), 25))
        val tour = frags(jobs.a.supportFragmentManager).filterIsInstance<TourEditFragment>().single { it.isVisible }.viewModel.detailed.value!!
        assertEquals(track.path.segments.flatMap { it.main.joinedCoordinates() }, tour.path?.segments?.flatMap { it.main.joinedCoordinates() })
    }

    @Test fun recordingContinuedAfterTheProcessEndedHoldsEachPointOnce() {
        recorder()
        notificationAction(NotificationAction.START)
        walk(5)
        notificationAction(NotificationAction.PAUSE)
        val id = service.getActiveTrackId()
        // The process ends while paused and starts again: a new recorder service and screen over the stored state.
        val jobs = CommunityJobs(app).also { it.a = recorder() }
        assertTrue(jobs.shown(), jobs.click(ctx.getString(R.string.yes), 25))
        walk(4, 5)
        // The same track goes on: the stored fixes and the new ones, each once and in order.
        val track = service.getTrackingResults().value?.track!!
        assertEquals(id, track.id)
        assertEquals((0 until 9).map { "%.5f".format(47.35 + it * 0.00045) }, track.path.segments.flatMap { s -> s.main.joinedCoordinates().map { "%.5f".format(it.latitude) } })
    }
}

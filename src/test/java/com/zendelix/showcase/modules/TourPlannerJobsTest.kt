package com.zendelix.showcase.modules

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import com.zendelix.navigation.asLocation
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import kotlin.math.ceil
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import app.edit.EditWaypointSheet
import app.route.segment.TourPlannerViewModel
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.actions.getActionButton
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import start.App
import start.covers
import start.touch
import start.frags
import start.texts
import start.unreadable
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TourPlannerJobsTest {
    @get:Rule val app = App()
    private lateinit var service: TrackRecorderService

    /** Signed in (before, when [again]), the planner opened from the drawer and its first-launch hint closed, the map over the valley and [points] set. */
    private fun planner(jobs: CommunityJobs, vararg points: LatLng, again: Boolean = false): TourPlannerModuleFragment {
        if (!again) {
            val ctx = RuntimeEnvironment.getApplication()
            val intent = Intent(ctx, TrackRecorderService::class.java)
            service = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get()
            shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), service.onBind(intent))
            jobs.signedIn()
        }
        jobs.a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__route_planner, 0); app.settle(30)
        jobs.click(jobs.a.getString(R.string.ok))
        val f = frags(jobs.a.supportFragmentManager).filterIsInstance<TourPlannerModuleFragment>().single { it.isVisible }
        f.withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.40, 11.42), 13.0)) }
        app.settle()
        points.forEach { tap(jobs, f, it) }
        return f
    }

    /** A long press: the planner sets a point where the map is held; on a point's marker the finger then drags it [dx], [dy] px. Held [ms] only, a tap. */
    private fun tap(jobs: CommunityJobs, f: TourPlannerModuleFragment, at: LatLng, dx: Float = 0f, dy: Float = 0f, ms: Long = 800) {
        val mv = views(jobs.a.window.decorView).filterIsInstance<MapView>().first()
        var p: android.graphics.PointF? = null
        f.withMapInteraction { p = it!!.map.projection.toScreenLocation(at) }
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p!!.x, p!!.y, 0))
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        if (dx != 0f || dy != 0f) (1..10).forEach { mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p!!.x + dx * it / 10, p!!.y + dy * it / 10, 0)); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p!!.x + dx, p!!.y + dy, 0))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); app.settle(30)
    }

    /** The planned route, saved on the phone, is the route the recorder follows (as a template: the user isn't Pro). */
    @Test fun tappedPointsAreRoutedSavedAndFollowedInTheRecorder() {
        val jobs = CommunityJobs(app)
        val f = planner(jobs, LatLng(47.40, 11.40), LatLng(47.41, 11.43))
        val plan = ViewModelProvider(jobs.a).get(TourPlannerViewModel::class.java)
        val segments = plan.loadTour(null).value?.path?.segments.orEmpty()
        assertEquals(2, segments.size)
        assertTrue(segments[1].main!!.joinedCoordinates().size >= 2)
        f.requireView().findViewById<View>(R.id.button_start_tracking).performClick(); app.settle(40)
        assertTrue(jobs.shown(), frags(jobs.a.supportFragmentManager).any { it is TrackRecorderModuleFragment })
        assertTrue(jobs.shown(), service.getTrackingResults().value?.collection?.features.orEmpty().isNotEmpty())
    }

    /** A Pro user (by the test's own data) navigates the plan: the navigation server's course of the plan's line, with its crossings. */
    @Test fun proUsersPlanIsNavigatedInTheRecorder() {
        val jobs = CommunityJobs(app).also { it.pro("anna") }
        val f = planner(jobs, LatLng(47.40, 11.40), LatLng(47.41, 11.43))
        f.requireView().findViewById<View>(R.id.button_start_tracking).performClick(); app.settle(40)
        val features = service.getTrackingResults().value?.collection?.features.orEmpty()
        assertTrue(jobs.shown(), features.any { it.properties?.path("type")?.asText() == "crossing" })
    }

    /**
     * A Pro user navigates the plan in the recorder and walks it to its end, a fix every 40 m at most (16 s apart; one up to
     * 20 m before each point of the line), the last two 25 m and 8 m before the end: no fix fails its matching (on the matcher's
     * thread), the plan's [turns] are spoken and shown in the next-crossing panel (its points repeated where its legs join make
     * none, nor its tapped first point 0.1 mm from its routed leg's start), then the panel names the finish (not the arrival) until
     * the end, the destination is spoken and the navigation ends. Fixes carry [bearing] when given (the heading never shows as wrong).
     */
    private fun planWalkedToItsEnd(turns: List<String>, vararg points: LatLng, bearing: Float? = null) {
        val failed = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failed += e }
        val ctx = RuntimeEnvironment.getApplication()
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val jobs = CommunityJobs(app).also { it.pro("anna") }
        val f = planner(jobs, *points)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        val line = ViewModelProvider(jobs.a).get(TourPlannerViewModel::class.java).loadTour(null).value!!.path!!.segments.flatMap { it.main!!.joinedCoordinates() }
        f.requireView().findViewById<View>(R.id.button_start_tracking).performClick(); app.settle(40)
        service.onStartCommand(Intent(ctx, TrackRecorderService::class.java).putExtra("notification_action", TrackRecorderService.NotificationAction.START), 0, 1); app.settle(25)
        // The course's figures are pages of the elevation profile's drawer, shown once a tap on its header opens it.
        frags(jobs.a.supportFragmentManager).filterIsInstance<TrackRecorderModuleFragment>().first().requireView()
            .findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view).header.performClick(); app.settle()
        val legs = line.zipWithNext()
        val fixes = legs.flatMapIndexed { k, (a, b) ->
            val d = a.asLocation().distanceTo(b.asLocation())
            val n = ceil(d / 40).toInt()
            val s = if (k < legs.lastIndex) (1..n).map { (it - 0.5f) / n } else (1 until n).map { it.toFloat() / n }.filter { (1 - it) * d > 25 } + listOf(1 - 25 / d, 1 - 8 / d)
            s.map { LatLng(a.latitude + (b.latitude - a.latitude) * it, a.longitude + (b.longitude - a.longitude) * it) }
        }
        val t0 = System.currentTimeMillis()
        val panel = mutableSetOf<String>()
        fixes.forEachIndexed { i, p ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = p.latitude; longitude = p.longitude; altitude = 600.0; accuracy = 5f; speed = 2.5f; bearing?.let { this.bearing = it }
                time = t0 + 16_000L * (i + 1); elapsedRealtimeNanos = time * 1_000_000
            })
            app.settle(3); ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
            if (i < fixes.size - 2) panel += views(jobs.a.window.decorView).filter { it.id == R.id.route_course_crossing_view_lower_text }.map { (it as TextView).text.toString() }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertTrue(failed.map { it.cause }.toString(), failed.isEmpty())
        val spoken = shadowOf(tts).spokenTextList
        assertTrue(spoken.toString(), "You have reached your destination" in spoken)
        assertEquals(spoken.toString(), turns, spoken.filter { it.startsWith("Turn") || it.startsWith("Bear") })
        assertEquals(turns + "Destination", panel.toList())
        assertEquals(ctx.getString(R.string.nav_ended_head), ShadowToast.getTextOfLatestToast())
    }

    @Test fun planWalkedToItsEndInTheRecorder() = planWalkedToItsEnd(listOf(), LatLng(47.40, 11.401), LatLng(47.41, 11.43))

    /** Walked south with a due-south heading (180°) along a plan a hair west of south (its bearing near -180°): no wrong-direction warning. */
    @Test fun planDueSouthWalkedWithHeading180ShowsNoWrongDirection() = planWalkedToItsEnd(listOf(), LatLng(47.41, 11.42), LatLng(47.395, 11.4197), bearing = 180f)

    @Test fun threePointPlanWalkedToItsEndInTheRecorder() = planWalkedToItsEnd(listOf("Turn right"), LatLng(47.40, 11.401), LatLng(47.41, 11.43), LatLng(47.395, 11.44))

    /** A plan saved from the planner opens in the tour editor with its category; titled and saved there, it syncs with its line, and its page
     *  opens from My plans and by its link, its Map tab drawing the line. The planner keeps it: a point added and saved again, it keeps its
     *  title; after the list's Reset route the next plan is a tour of its own. */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen: the list's buttons lie above the panel
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test fun savedPlanOpensInTheTourEditorWithItsCategory() {
        val jobs = CommunityJobs(app)
        /** Save draft on [f]; the editor shows the title [had], [typed] is typed (Save waits for the editor's typing pause), and Save; synced. */
        fun saved(f: TourPlannerModuleFragment, had: String, typed: String?) {
            touch(f.requireView().findViewById(R.id.button_save)); app.settle(40); app.sync()
            val e = frags(jobs.a.supportFragmentManager).filterIsInstance<TourEditFragment>().single { it.isVisible }.requireView()
            assertTrue(jobs.shown(), "Tours" in jobs.shown().split("|"))
            val title = e.findViewById<com.zendelix.framework.views.FloatingLabelLayout>(R.id.edit_title).editText!!
            assertEquals(had, title.text.toString())
            typed?.let { touch(title); title.setText(it) }
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); app.settle()
            touch(e.findViewById(R.id.button_left)); app.settle(30); app.sync()
        }
        // The saved plan, synced, lies on the server with its line.
        saved(planner(jobs, LatLng(47.40, 11.40), LatLng(47.41, 11.43)), "", "Larch Loop Twelve")
        fun held() = jobs.server("sync/user/content?type=tour").path("contents").map { jobs.server("contents/${it.path("id").asText()}?display=verbose").path("contents")[0] }
            .associate { it.path("title").asText() to (it.path("id").asText() to it.path("geoJson").path("coordinates").size()) }
        val (id, line) = held().getValue("Larch Loop Twelve")
        assertTrue("${held()}", line >= 2)
        saved(planner(jobs, LatLng(47.405, 11.45), again = true), "Larch Loop Twelve", null)
        val g = planner(jobs, again = true)
        finger(jobs, g.requireView().findViewById(R.id.fab_map_list_switch))
        finger(jobs, g.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).getChildAt(1), -600f); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); app.settle()
        finger(jobs, g.requireView().findViewById(R.id.button_reset_track)); finger(jobs, g.requireView().findViewById(R.id.fab_map_list_switch))
        listOf(LatLng(47.42, 11.40), LatLng(47.43, 11.42)).forEach { tap(jobs, g, it) }
        saved(g, "", "Birch Bend Twelve")
        assertTrue("${held()}", held().let { it.keys == setOf("Larch Loop Twelve", "Birch Bend Twelve") && it.getValue("Larch Loop Twelve").second > line && it.getValue("Birch Bend Twelve").second >= 2 })
        // Its row in My page's My plans opens its page, whose Map tab draws its line; its link opens the page too.
        // The first touch on My plans shows its help page, whose button leads on to the list.
        jobs.myPage(); assertTrue(jobs.shown(), jobs.click("My plans", 40))
        // Its ✕ reads over the page beneath, dimmed.
        val close = frags(jobs.a.supportFragmentManager).filterIsInstance<app.action.KnowledgePageFragment>().last { it.isResumed }.requireView().findViewById<View>(R.id.knowledge_page_close)
        assertTrue(unreadable(listOf(close)).isEmpty())
        assertTrue(jobs.shown(), jobs.click(jobs.a.getString(R.string.trynow), 40))
        val row = generateSequence(listOf(frags(jobs.a.supportFragmentManager).filterIsInstance<MapSearchFragment>().last { it.isVisible }.let { frags(it.childFragmentManager) }.filterIsInstance<app.ui.decoration.SnippetListFragment>().first { it.isVisible }.requireView())) { vs -> vs.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<com.zendelix.showcase.content.snippet.views.OoiSnippetView>().first { it.isShown && "Larch Loop Twelve" in texts(it) }
        // Its row shows the plan's figures on one line and its "Tour plan" chip as wide as its words.
        val figures = listOf(R.id.text_duration, R.id.text_length, R.id.text_ascent, R.id.text_descent).map { row.findViewById<TextView>(it) }
        fun y(v: View) = IntArray(2).also(v::getLocationInWindow)[1]
        val chip = row.findViewById<View>(R.id.text_additional_label)
        assertTrue("${row.height}: ${figures.map(::y)}, chip ${chip.width}", figures.all { it.isShown && Math.abs(y(it) - y(figures[0])) < figures[0].height } && chip.isShown && chip.width < row.width / 2)
        touch(row); app.settle(40)
        fun page() = frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().single { it.isVisible }
        assertTrue(jobs.shown(), "Something went wrong." !in jobs.shown())
        touch(page().requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.view); app.settle(30)
        var lines = 0
        page().withMapInteraction { i -> lines = i!!.map.style!!.sources.filterIsInstance<com.mapbox.mapboxsdk.style.sources.GeoJsonSource>().sumOf { s -> s.querySourceFeatures(null).count { it.geometry() is com.mapbox.geojson.LineString } } }
        assertTrue(jobs.shown(), lines > 0)
        jobs.a.onNewIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tourinfo://tour/$id"))); app.settle(40)
        assertTrue(jobs.shown(), "Larch Loop Twelve" in jobs.shown().split("|") && "Something went wrong." !in jobs.shown())
        // Its footer's Convert to route, Complete tour: after the titles typed in the planner's editors, the tour editor opens with the plan's title, and Save keeps it.
        touch(jobs.find(page().requireView(), jobs.a.getString(R.string.menu_convert_to_route))!!); app.settle(30)
        touch((frags(jobs.a.supportFragmentManager).filterIsInstance<app.dialog2.AlertDialogFragment>().last().dialog as com.afollestad.materialdialogs.MaterialDialog).getActionButton(com.afollestad.materialdialogs.WhichButton.POSITIVE)); app.settle(40)
        val e = frags(jobs.a.supportFragmentManager).filterIsInstance<TourEditFragment>().single { it.isVisible }.requireView()
        assertEquals("Larch Loop Twelve", e.findViewById<com.zendelix.framework.views.FloatingLabelLayout>(R.id.edit_title).editText!!.text.toString())
        touch(e.findViewById(R.id.button_left)); app.settle(30); app.sync()
        assertTrue("${held()}", held().keys == setOf("Larch Loop Twelve", "Birch Bend Twelve"))
    }

    /** A finger put on [v]'s centre, moved [dy] px down in steps and lifted, as the screen hands it to the window. */
    private fun finger(jobs: CommunityJobs, v: View, dy: Float = 0f) {
        val decor = jobs.a.window.decorView
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f; val y = at[1] + v.height / 2f; val t = SystemClock.uptimeMillis()
        fun send(action: Int, to: Float) { decor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, to, 0)); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        send(MotionEvent.ACTION_DOWN, y)
        if (dy != 0f) (1..10).forEach { send(MotionEvent.ACTION_MOVE, y + dy * it / 10) }
        send(MotionEvent.ACTION_UP, y + dy); app.settle(30)
    }

    /**
     * The figures row shows the route's length and time; the help row says what to do on the map and on the list, and the map/list button
     * over it switches between them. The list tab lists each planned point and the empty row; a point dragged by its handle below the next
     * changes the plan's order; the map's own buttons are not drawn in the strip of map above the rows. The tools card's category icon and
     * each row's cross read on their ground. Back on the map, the compass is seen, the location, layer and more-options buttons are seen and take touches.
     */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen, as MapJobsTest's sheet test has
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the list's and panel's sizes as a device draws them
    @Test fun threePlannedPointsShowTheRoutesLengthAndTime() {
        val jobs = CommunityJobs(app)
        val f = planner(jobs)
        val fab = f.requireView().findViewById<View>(R.id.fab_map_list_switch)
        for (help in listOf("Tap an empty row to add a point, or drag a point by its handle to change the order.", "Tap on the map to set the points of your route.")) {
            finger(jobs, fab)
            assertTrue(jobs.shown(), help in jobs.shown().split("|"))
        }
        listOf(LatLng(47.40, 11.40), LatLng(47.41, 11.43), LatLng(47.395, 11.44)).forEach { tap(jobs, f, it) }
        // The figures row: the two routed legs' length and walking time.
        assertTrue(jobs.shown(), jobs.shown().split("|").containsAll(listOf("2.7 mi", "1 h 2 min")))
        // The tools card's category icon reads on the card.
        assertEquals(listOf<String>(), unreadable(listOf(f.requireView().findViewById<com.zendelix.showcase.framework.views.ToolsCardView>(R.id.tools_card_view).findAction("SELECT_CATEGORY")!!)))
        // The panel's parts (figures, help, Save and Start) lie one below another, and the map/list button lies over none of them.
        fun box(v: View) = IntArray(2).also(v::getLocationInWindow).let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        fun met(vararg ids: Int) = ids.map { f.requireView().findViewById<View>(it) }.filter { it.isShown }.let { v -> v.flatMap { x -> v.filter { it !== x && android.graphics.Rect.intersects(box(x), box(it)) }.map { "${x.resources.getResourceEntryName(x.id)} ${box(x)} over ${it.resources.getResourceEntryName(it.id)} ${box(it)}" } } }
        val over = met(R.id.fab_map_list_switch, R.id.elevation_profile_view, R.id.action_layout_help_container, R.id.action_layout_button_container)
        assertTrue(over.toString(), over.isEmpty())
        // The map's own buttons lie beside the map/list button and above the panel.
        val own = listOf(R.id.button_location, R.id.button_map_layer_selection, R.id.button_additional_map_options).map { box(jobs.a.findViewById(it)) }
        val under = listOf(R.id.fab_map_list_switch, R.id.action_layout).map { box(f.requireView().findViewById(it)) }
        assertTrue("$own $under", own.none { b -> under.any { android.graphics.Rect.intersects(it, b) } })
        finger(jobs, fab)
        // The map's own buttons are not drawn in the strip of map above the rows, whose touches open the map tab.
        val mapButtons = listOf(R.id.button_compass, R.id.button_map_layer_selection, R.id.button_map_layer_filter_options, R.id.button_additional_map_options).map { jobs.a.findViewById<View>(it) }
        val drawn = mapButtons.filter { b -> b.isShown && generateSequence(b) { it.parent as? View }.none { it.alpha == 0f } }
        assertTrue(drawn.map { it.resources.getResourceEntryName(it.id) }.toString(), drawn.isEmpty())
        val list = f.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertTrue(jobs.shown(), rows.size == 4 && rows.all { it.isShown && it.height > 0 } && "Tap a point's cross to remove it." in texts(rows[3]))
        // Each point's cross and drag handle read on its row.
        assertEquals(listOf<String>(), unreadable(rows.take(3).flatMap { listOf(it.findViewById(R.id.delete_item), it.findViewById<View>(R.id.drag_handle)) }))
        val plan = ViewModelProvider(jobs.a).get(TourPlannerViewModel::class.java)
        val points = plan.loadTour(null).value!!.path!!.segments.map { it.point }
        finger(jobs, rows[0].findViewById(R.id.drag_handle), rows[0].height * 1.3f)
        assertEquals(listOf(points[1], points[0], points[2]), plan.loadTour(null).value!!.path!!.segments.map { it.point })
        // With the profile's chart open below the list, the list scrolled up shows its lower buttons above the panel and the map/list button.
        val panel = f.requireView().findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view)
        finger(jobs, panel.header)
        finger(jobs, rows[1], -600f)
        val below = met(R.id.button_reset_track, R.id.button_same_way_back, R.id.button_close_loop, R.id.action_layout, R.id.fab_map_list_switch)
        assertTrue(below.toString(), panel.isDrawerOpen && panel.pager.isShown && below.isEmpty() && listOf(R.id.button_reset_track, R.id.button_same_way_back, R.id.button_close_loop).all { f.requireView().findViewById<View>(it).let { b -> b.isShown && b.getGlobalVisibleRect(android.graphics.Rect()) } })
        // Reverse turns the plan round, Same way back adds the way back to the start (twice the length), Reset route takes every point off
        // (each touched once the scrolled list has come to rest, as a touch on a moving list only stops it).
        fun rest() { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); app.settle() }
        fun listed() = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }.filter { it.matches(Regex("[0-9.]+N [0-9.]+E")) }
        fun miles() = jobs.shown().split("|").first { it.endsWith(" mi") }.removeSuffix(" mi").toDouble()
        rest()
        val out = listed(); val length = miles()
        finger(jobs, f.requireView().findViewById(R.id.button_reverse_track))
        assertEquals(jobs.shown(), out.reversed() to length, listed() to miles())
        finger(jobs, f.requireView().findViewById(R.id.button_same_way_back))
        assertTrue(jobs.shown(), listed() == out.reversed() + out.drop(1) && Math.abs(miles() - 2 * length) <= 0.1)
        finger(jobs, list.getChildAt(1), -600f); rest()
        finger(jobs, f.requireView().findViewById(R.id.button_reset_track))
        assertTrue(jobs.shown(), listed().isEmpty())
        // The button over the list goes back to the map.
        finger(jobs, fab)
        assertTrue(jobs.shown(), f.requireView().findViewById<View>(R.id.fragment_container_way_point_list).top >= f.requireView().height)
        // The map's own buttons are seen and take their touches: the layer button opens the layer selection, the more-options button its menu.
        assertTrue(jobs.a.findViewById<View>(R.id.button_compass).isShown)
        touch(jobs.a.findViewById(R.id.button_location)); app.settle()
        touch(jobs.a.findViewById(R.id.button_map_layer_selection)); app.settle(30)
        frags(jobs.a.supportFragmentManager).filterIsInstance<app.mapselection.MapLayerSelectionFragment>().single().requireDialog().onBackPressed(); app.settle(30)
        touch(jobs.a.findViewById(R.id.button_additional_map_options)); app.settle()
        assertTrue(jobs.shown(), "Offline mode" in jobs.shown().split("|"))
    }

    /**
     * A leg held on the map and connected directly is drawn straight: the figures lose its descent. A point's marker held and dragged
     * moves the point: the figures and its row change. A tap on a point's marker offers its actions and card, which Back and a tap on the
     * empty map close; shown again, the actions lie inside the window: Create waypoint names it
     * (the panel hides under its card; its actions close with the card; the sheet's icons differ), and its row shows the name. With a card
     * shown, the hidden map/list button takes no touch; with the card closed it opens the list without it, the panel seen. A touch on the list's empty row
     * opens the point picker over the list, the panel and the map/list button: the typed coordinates show as a result, and a touch on
     * it adds the point to the list. Opened again, the picker is left with Back, and the list and the panel below it are seen again. With a
     * card shown again on the map, the search page that a touch on the search bar opens hides the card.
     */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test fun legConnectedDirectlyAndPointPickedFromTheEmptyRowChangeThePlan() {
        val jobs = CommunityJobs(app)
        val f = planner(jobs, LatLng(47.40, 11.40), LatLng(47.41, 11.43))
        assertTrue(jobs.shown(), "623 ft" in jobs.shown().split("|"))
        tap(jobs, f, LatLng(47.405, 11.415))
        assertTrue(jobs.shown(), jobs.click("Connect directly") && "623 ft" !in jobs.shown().split("|"))
        fun figures() = jobs.shown().split("|").filter { it.endsWith(" mi") || it.endsWith(" min") }
        val out = figures()
        tap(jobs, f, LatLng(47.40, 11.40), 100f, 150f)
        assertTrue(jobs.shown(), figures().size == 2 && figures() != out)
        tap(jobs, f, LatLng(47.41, 11.43), ms = 50)
        val panel = f.requireView().findViewById<View>(R.id.action_layout)
        // Back closes the card and its actions, not the planner; so does a short tap on the empty map. A tap on the marker shows them again.
        val card = f.requireView().findViewById<View>(R.id.snippets_container)
        fun closed() = jobs.shown().let { !card.isShown && "Create waypoint" !in it.split("|") && "close the route planner" !in it }
        jobs.a.onBackPressed(); app.settle(30)
        assertTrue(jobs.shown(), closed())
        tap(jobs, f, LatLng(47.41, 11.43), ms = 50); tap(jobs, f, LatLng(47.43, 11.40), ms = 50)
        assertTrue(jobs.shown(), closed())
        tap(jobs, f, LatLng(47.41, 11.43), ms = 50)
        // The point's actions lie inside the window, and a finger on Create waypoint takes it.
        val create = jobs.find(jobs.a.window.decorView, "Create waypoint")!!
        val actions = IntArray(2).also((create.parent as View)::getLocationInWindow).let { it[0] to it[0] + (create.parent as View).width }
        assertTrue("$actions", panel.alpha == 0f && actions.first >= 0 && actions.second <= jobs.a.window.decorView.width)
        // With the card shown, the map/list button is hidden and takes no touch.
        val fab = f.requireView().findViewById<View>(R.id.fab_map_list_switch)
        val taken = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).map { MotionEvent.obtain(0, 0, it, fab.width / 2f, fab.height / 2f, 0).let(fab::dispatchTouchEvent) }.first()
        assertTrue(jobs.shown(), card.isShown && fab.alpha == 0f && !taken)
        finger(jobs, create)
        val sheet = frags(f.childFragmentManager).filterIsInstance<EditWaypointSheet>().single().requireDialog().window!!.decorView
        // The sheet's four icons look different from each other.
        val icons = views(sheet.findViewById(R.id.waypoint_edit_icon_recycler_view)).drop(1).filterIsInstance<android.widget.ImageView>().map { i ->
            android.graphics.Bitmap.createBitmap(i.drawable.intrinsicWidth, i.drawable.intrinsicHeight, android.graphics.Bitmap.Config.ARGB_8888).also { i.drawable.draw(android.graphics.Canvas(it)) } }.toList()
        assertTrue("${icons.size}", icons.size == 4 && icons.indices.all { a -> icons.indices.none { b -> a < b && icons[a].sameAs(icons[b]) } })
        // Its help text keeps the app's margin from the window's edge.
        val info = sheet.findViewById<android.widget.TextView>(R.id.waypoint_info_text)
        assertTrue(info.text.toString(), IntArray(2).also(info::getLocationInWindow)[0] + info.totalPaddingLeft + info.layout.getLineLeft(0) >= info.resources.getDimension(R.dimen.activity_horizontal_margin))
        views(sheet).filterIsInstance<android.widget.EditText>().first { it.hint == "Title" }.setText("Lookout"); app.settle()
        assertTrue(jobs.shown(), jobs.click("Save") && "Create waypoint" !in jobs.shown().split("|") && panel.alpha == 1f)
        // The card closed, a touch on the map/list button, seen again, opens the list with no card over its rows, and the panel is seen.
        finger(jobs, fab)
        val seenPanel = android.graphics.Rect().also { panel.getGlobalVisibleRect(it) }
        assertTrue(jobs.shown(), !card.isShown && panel.alpha == 1f && seenPanel.height() == panel.height && "Save draft" in texts(panel))
        val list = f.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        assertTrue(jobs.shown(), texts(list.getChildAt(0)).let { "47.400000N 11.400000E" !in it && it.any { t -> t.matches(Regex("[0-9.]+N [0-9.]+E")) } } && "Lookout" in texts(list.getChildAt(1)))
        fun last() = list.getChildAt(list.childCount - 1)
        fun picker() = frags(f.childFragmentManager).filterIsInstance<SuggestionSearchFragment>().singleOrNull()?.requireView()
        finger(jobs, last())
        val field = views(picker()!!).filterIsInstance<android.widget.EditText>().first()
        field.requestFocus(); app.settle(); field.setText("47.255, 11.15"); app.settle(40)
        // Drawn as a device draws it, the picker hides the map/list button: its place shows the picker's page colour only.
        val root = jobs.a.window.decorView
        val drawn = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
        val at = IntArray(2).also(fab::getLocationInWindow)
        val page = (picker()!!.background as android.graphics.drawable.ColorDrawable).color
        val hidden = (0 until fab.width).all { x -> (0 until fab.height).all { y -> drawn.getPixel(at[0] + x, at[1] + y) == page } }
        assertTrue(jobs.shown(), covers(picker()!!) && hidden)
        finger(jobs, views(picker()!!).filterIsInstance<TextView>().last { it.isShown && it.text.toString() == "47.255, 11.15" })
        assertTrue(jobs.shown(), picker() == null && "47.255000N 11.150000E" in texts(list.getChildAt(2)))
        finger(jobs, last())
        jobs.a.onBackPressed(); app.settle(30)
        val seen = android.graphics.Rect().also { panel.getGlobalVisibleRect(it) }
        assertTrue(jobs.shown(), picker() == null && last().isShown && seen.height() == panel.height && "Save draft" in texts(panel))
        // Back on the map with a point's card, a touch on the search bar where the hidden map/list button lies opens the search page,
        // which hides the card at its foot: drawn as a device draws it, the card's place shows the page's colour only.
        finger(jobs, fab); tap(jobs, f, LatLng(47.41, 11.43), ms = 50)
        assertTrue(jobs.shown(), card.isShown)
        val cardAt = android.graphics.Rect().also { card.getGlobalVisibleRect(it) }
        val r = android.graphics.Rect().also { fab.getGlobalVisibleRect(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, r.exactCenterX(), r.exactCenterY(), 0)) }; app.settle(30)
        val search = f.requireView().findViewById<View>(R.id.fragment_container_suggest)
        val shot = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888).also { root.draw(android.graphics.Canvas(it)) }
        val ground = shot.getPixel(root.width / 2, root.height / 2)
        assertTrue(jobs.shown(), search.isShown && (cardAt.left until cardAt.right).all { x -> (cardAt.top until cardAt.bottom).all { y -> shot.getPixel(x, y) == ground } })
    }
}

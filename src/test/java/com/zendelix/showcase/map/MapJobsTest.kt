/*
 * Runs the main map's jobs end to end under Robolectric. Most tests start the app through start(),
 * which grants location permissions and idles the main looper so startup work has run. They then
 * reach the map through map(), which is the first MapSearchFragment, and move its camera through
 * withMapInteraction. Dialogs and sheets are found among the fragments and driven by touches or
 * clicked texts. Several tests draw natively on a phone-sized screen to check readability and
 * margins. The signed-in place-creation tests share newPlace, which opens the point picker from My
 * places, long-presses the map's centre and confirms with Done. They then read the new place
 * through newPoi, which is the PoiEditViewModel's detailed value.
 */
package com.zendelix.showcase.map

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.GeoJsonEditViewModel
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.geojson.GeoJson
import app.viewmodel.PoiEditViewModel
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.showcase.modules.PoiEditFragment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.views
import com.zendelix.showcase.modules.clickText
import com.zendelix.showcase.modules.CommunityJobs
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.viewmodel.UserProfileViewModel
import org.robolectric.RobolectricTestRunner
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.showcase.offline.SaveOfflineFragment
import com.zendelix.showcase.offline.SaveOfflineService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import start.App
import start.frags
import start.texts
import start.touch
import start.unreadable
import java.util.concurrent.TimeUnit
import app.geo.bounds.LayerType
import app.livedata.MapContentViewModel
import app.map.features.AlertFeatures
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    @get:Rule val app = App()
    /**
     * JUnit makes a new test instance per test, so each test gets its own CommunityJobs bound to
     * that test's app rule.
     */
    private val u = CommunityJobs(app)

    private fun start(): MainActivity {
        // Permissions are granted before the app starts, so the map can use location from its
        // first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return app.start().also { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); app.settle() }
    }

    /**
     * Takes only top-level fragments of the activity; `first` throws if the map fragment is not
     * among them.
     */
    private fun map(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().first()

    @Test fun tapOnAMarkerShowsItsSnippetWithItsCategory() {
        val a = start()
        val f = map(a)
        // Centres the map at zoom 13 before starting the search, so the search covers the area
        // that holds the marker.
        f.withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.40, 11.42), 13.0)) }
        app.settle()
        f.startSearchButton.performClick(); app.settle(30)
        val mv = views(a.window.decorView).filterIsInstance<MapView>().first()
        var p: android.graphics.PointF? = null
        // The marker's coordinates are projected to screen pixels, and a down and up 50 ms apart
        // at that point make a tap rather than a long press.
        f.withMapInteraction { p = it!!.map.projection.toScreenLocation(LatLng(47.405, 11.42)) }
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p!!.x, p!!.y, 0))
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p!!.x, p!!.y, 0))
        // Half a second of idling lets the tap's delayed handling run before the snippet card is
        // looked for.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); app.settle(30)
        val card = frags(a.supportFragmentManager).filterIsInstance<MapSnippetFragment>().firstOrNull()
        // The card must show exactly the marker's title followed by its category, nothing more.
        assertEquals(listOf("Sonnalm Hut", "Mountain huts"), texts(card?.view))
    }

    @Test fun locateMeFollowsTheLocation() {
        val a = start()
        val lm = a.getSystemService(LocationManager::class.java)
        // A fresh, accurate fix; accuracy 5 m and the current times let the app take it as the
        // current position.
        val loc = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.26; longitude = 11.14; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(loc); app.settle()
        touch(a.findViewById(R.id.button_location)) // a single click counts once the double-tap time has passed
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); app.settle()
        // A second fix after locate-me is on; the camera must then sit on it to within 0.001
        // degrees.
        shadowOf(lm).simulateLocation(loc); app.settle(60)
        map(a).withMapInteraction { val c = it!!.map.cameraPosition.target; assertEquals(47.26, c.latitude, 1e-3); assertEquals(11.14, c.longitude, 1e-3) }
    }

    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp") // a phone screen: the sheet is two thirds of its height
    @Test fun layerSelectionSwitchesTheMapStyle() {
        val a = start()
        touch(a.findViewById(R.id.button_map_layer_selection)); app.settle(30)
        val d = frags(a.supportFragmentManager).filterIsInstance<app.mapselection.MapLayerSelectionFragment>().first()
        val shown = texts(d.dialog!!.window!!.decorView)
        assertTrue(shown.toString(), "Outdoor map" in shown && "Topographic map" in shown)
        val sheet = d.dialog!!.window!!.decorView
        // The locked Pro map's words read, drawn as a device draws.
        assertTrue(unreadable(views(sheet).filter { it is android.widget.TextView && it.text == "Topographic map" }.toList()).isEmpty())
        // The chosen base map, style and overlays are filled (activated), the rest not; no name keeps an empty picture slot above it.
        fun rows() = views(sheet).filter { it.isShown && it.parent is androidx.recyclerview.widget.RecyclerView && it.isClickable }
        fun chosen() = rows().filter { it.isActivated }.flatMap { texts(it) }.toSet()
        // A row counts as filled only if its background's current drawable is a ColorDrawable with
        // non-zero alpha.
        fun fill(v: View) = (v.background?.current as? android.graphics.drawable.ColorDrawable)?.color?.takeIf { android.graphics.Color.alpha(it) > 0 }
        // Filled and activated must agree for every row, and no shown icon view may lack a
        // drawable.
        assertTrue(rows().all { (fill(it) != null) == it.isActivated } && views(sheet).none { it.id == R.id.icon && it.isShown && (it as android.widget.ImageView).drawable == null })
        assertEquals(setOf("Outdoor map", "Summer", "Hiking trails"), chosen())
        // Scrolling 250 px down brings the overlay rows into view, since rows() keeps only shown
        // views.
        views(sheet).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first().scrollBy(0, 250); app.settle()
        // One touch on an overlay switches it alone (Hiking, on by default for Summer, gives way to Cycling: one activity at a time).
        val overlays = setOf("Hiking trails", "Cycling routes", "Webcams", "Alerts")
        assertEquals(setOf("Hiking trails"), chosen() intersect overlays)
        // Hiking is replaced by Cycling: before, the chosen overlays are {Hiking trails}; after
        // this touch, {Cycling routes}.
        touch(rows().first { "Cycling routes" in texts(it) }); app.settle()
        assertEquals(setOf("Cycling routes"), chosen() intersect overlays)
        // Webcams is not an activity overlay, so it is added beside Cycling instead of replacing
        // it: {Cycling routes, Webcams}.
        touch(rows().first { "Webcams" in texts(it) }); app.settle()
        assertEquals(setOf("Cycling routes", "Webcams"), chosen() intersect overlays)
        var before: String? = null
        map(a).withMapInteraction { before = it!!.map.style?.uri }
        clickText(d.dialog!!.window!!.decorView, "Winter"); app.settle(30)
        // Choosing Winter must change the style URI, and the new one must contain "winter".
        map(a).withMapInteraction { val now = it!!.map.style?.uri; assertTrue("$before -> $now", now != before && "winter" in now!!) }
    }

    /** The Alerts layer's closure of the default category (8504) is drawn on the closure layer, as the alerts' map data builds it. */
    @Test fun defaultClosureIsDrawnOnTheClosureLayer() {
        val a = start()
        // The condition carries an id, a title, the category and a single point.
        val closure = Condition.builder().id("4799").title("Trail closed").category(Category.builder().id("8504").build())
            .point(ApiLocation.builder().latitude(47.39).longitude(11.38).build()).build()
        // getFeatures maps each condition to its features; every feature of this closure must lie
        // on the closure layer, and on no other.
        val features = AlertFeatures(listOf(closure), true).getFeatures(a.application)
        assertEquals(setOf(LayerType.GEOJSON_CLOSURE), features[closure]!!.map { it.layer }.toSet())
    }

    /** Interactive elements switched off while the base map goes to Winter query Winter's ski slopes once they are on again. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun interactiveElementsOnAgainFollowTheNewBaseMap() {
        val a = start()
        val vm = MapContentViewModel.getInstance(a.application)
        // Interactive elements go off before the base map changes, so the switch to Winter happens
        // while they are disabled.
        vm.isInteractiveElementsEnabled = false
        touch(a.findViewById(R.id.button_map_layer_selection)); app.settle(30)
        val d = frags(a.supportFragmentManager).filterIsInstance<app.mapselection.MapLayerSelectionFragment>().first()
        clickText(d.dialog!!.window!!.decorView, "Winter"); app.settle(30)
        vm.isInteractiveElementsEnabled = true; app.settle()
        // Turned back on, the interactive data must take Winter's alpine overlay, not the one
        // current when they were switched off.
        assertEquals(BaseMapOverlay.Name.WINTER_ALPINE, vm.getInteractiveLiveData().activityOverlay?.overlayName)
    }

    @Test fun clearingTheMapCacheReportsItsEnd() {
        val a = start()
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        // Looked up anew on each call, so the second lookup sees the preference screen that the
        // first click opened.
        fun pf() = (a.fragmentAdapter.getCurrentFragment() as com.zendelix.showcase.settings.SettingsFragment).preferenceFragment
        pf().findPreference<androidx.preference.Preference>(a.getString(R.string.preference_key_app_storage_screen))!!.performClick(); app.settle()
        pf().findPreference<androidx.preference.Preference>(a.getString(R.string.preference_key_app_storage_clear_map_cache))!!.performClick(); app.settle()
        // Clearing only starts a service; the started intent is taken from the queue, and the
        // service is built and given that command by hand, since Robolectric runs no started
        // service by itself.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(com.zendelix.showcase.offline.PackDatabaseService::class.java.name, started.component!!.className)
        Robolectric.buildService(com.zendelix.showcase.offline.PackDatabaseService::class.java, started).create().startCommand(0, 1); app.settle()
        // The end of the clearing is reported by a toast with the "cache cleared" text.
        assertEquals(a.getString(R.string.cache_setting_cleared), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    @Test fun compassShowsTheHeading() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // The rotation vector sensor is registered before the app starts, so the compass finds it.
        val rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sm).addSensor(it) }
        val a = start()
        // Compass, location, layers and more options each draw a picture of their own and say what they are.
        val more = a.findViewById<com.zendelix.showcase.framework.views.SpeedDialFabButton>(R.id.button_additional_map_options)
        val pics = listOf(R.id.button_compass, R.id.button_location, R.id.button_map_layer_selection).map { a.findViewById<android.widget.ImageView>(it) } + more.fab
        // Unwraps AppCompat and platform drawable wrappers until it reaches a drawable made from a
        // resource, then takes that resource id; `first` throws if none has one.
        fun res(v: android.widget.ImageView) = generateSequence(v.drawable) { (it as? androidx.core.graphics.drawable.WrappedDrawable)?.wrappedDrawable ?: (it as? android.graphics.drawable.DrawableWrapper)?.drawable }
            .map { shadowOf(it).createdFromResId }.first { it != 0 }
        // Four distinct resource ids mean the compass, location, layers and more-options buttons
        // each draw a different picture.
        assertEquals(4, pics.map(::res).toSet().size)
        // The descriptions are read from the three image buttons and from the speed-dial button
        // itself, not from its inner fab.
        assertTrue((pics.dropLast(1) + more).all { !it.contentDescription.isNullOrBlank() })
        a.findViewById<View>(R.id.button_compass).performClick(); app.settle(30)
        val h = Math.toRadians(-45.0) // a turn of -90 degrees about the vertical: facing east
        // Rotation vector values are x, y, z and w of a quaternion; a turn about the vertical puts
        // sin(h) in z and cos(h) in w, giving about -0.707 and 0.707 for h = -45°. The dialog must
        // then read "90° E".
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv).setValues(floatArrayOf(0f, 0f, Math.sin(h).toFloat(), Math.cos(h).toFloat())).build()); app.settle()
        val shown = texts(frags(a.supportFragmentManager).filterIsInstance<CompassDialogFragment>().first().view)
        assertTrue(shown.toString(), "90° E" in shown)
        // Drawn as on a phone, its figures and N, E, S, W read on the dialog's dark ground.
        val rose = frags(a.supportFragmentManager).filterIsInstance<CompassDialogFragment>().first().requireView().findViewById<android.view.ViewGroup>(R.id.compass_rotate_layout)
        val figures = (0 until rose.childCount).map(rose::getChildAt).filterIsInstance<android.widget.TextView>()
        // The rose holds twelve TextViews as its direct children, and every one of them must read
        // on its ground.
        assertTrue(unreadable(figures).toString(), figures.size == 12 && unreadable(figures).isEmpty())
        // So does its needle, inside the ring.
        assertTrue(unreadable(listOf(rose.findViewById(R.id.compass_needle))).isEmpty())
        // Its ✕ keeps a margin from the window's corner, as the help page's does.
        val close = frags(a.supportFragmentManager).filterIsInstance<CompassDialogFragment>().first().requireView().findViewById<View>(R.id.button_close)
        // The first value is the gap from the ✕ to the window's right edge (root width minus its
        // left minus its width); the second is its top in the window.
        val at = IntArray(2).also(close::getLocationInWindow).let { (x, y) -> listOf(close.rootView.width - x - close.width, y) }
        // The side gap must reach the full horizontal margin; the top needs only half of it.
        assertTrue(at.toString(), at[0] >= close.resources.getDimension(R.dimen.activity_horizontal_margin) && at[1] >= close.resources.getDimension(R.dimen.activity_horizontal_margin) / 2)
        // Closed, it leaves the map with its buttons: the compass opens it again.
        touch(frags(a.supportFragmentManager).filterIsInstance<CompassDialogFragment>().first().requireView().findViewById(R.id.button_close)); app.settle()
        // The compass button must reopen the dialog after it has been closed.
        touch(a.findViewById(R.id.button_compass)); app.settle()
        assertTrue(frags(a.supportFragmentManager).any { it is CompassDialogFragment && it.isVisible })
    }

    /** Skyline from the speed dial, with a back camera, sensors and a fix inside the region: not Pro, it ends at its pages (the Pro check). */
    @Config(qualifiers = "w411dp-h891dp") @Test fun skylineFromTheSpeedDialStopsAtTheProCheck() {
        val ctx = RuntimeEnvironment.getApplication()
        val sm = ctx.getSystemService(SensorManager::class.java)
        // Accelerometer, magnetometer, camera features and camera permission are all present, so
        // the only thing left to stop Skyline is the Pro check.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
        listOf(android.content.pm.PackageManager.FEATURE_CAMERA, android.content.pm.PackageManager.FEATURE_CAMERA_ANY).forEach { shadowOf(ctx.packageManager).setSystemFeature(it, true) }
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val a = start()
        val lm = a.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is placed inside the region, before the speed dial is opened.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.26; longitude = 11.14; time = System.currentTimeMillis() }); app.settle()
        touch(a.findViewById(R.id.button_additional_map_options)); app.settle()
        clickText(frags(a.supportFragmentManager).first { it is com.zendelix.showcase.framework.SpeedDialFragment }.view, "Skyline"); app.settle(20)
        // Gathers every List value from each slider's arguments and keeps the page configs among
        // them, whatever keys they are stored under.
        val pages = frags(a.supportFragmentManager).filterIsInstance<app.action.KnowledgePageSliderDialogFragment>()
            .flatMap { f -> f.requireArguments().let { b -> b.keySet().flatMap { (b.get(it) as? List<*>).orEmpty() } } }
        assertTrue(pages.filterIsInstance<app.action.KnowledgePageFragment.Config>().any { it.name == "help.skyline" })
        // Drains every started activity; none may be the Skyline activity, so the flow stopped at
        // the help pages.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.none { it.component?.className == "com.zendelix.skyline.SkylineActivity" })
    }

    /** Save offline from the map's download menu: not Pro and without the offline-storage flag, it ends at the offline help page (the Pro check), not the save dialog. */
    @Test fun saveOfflineFromTheMapStopsAtTheProCheck() {
        val a = start()
        map(a).withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.40, 11.42), 13.0)) }; app.settle()
        // firstOrNull lets the failure list the screen's texts if no shown download item exists.
        val item = views(a.window.decorView).firstOrNull { it.id == R.id.item_download && it.isShown }
        assertTrue(texts(a.window.decorView).toString(), item != null); item!!.performClick(); app.settle(20)
        val pages = frags(a.supportFragmentManager).filterIsInstance<app.action.KnowledgePageSliderDialogFragment>()
            .flatMap { f -> f.requireArguments().let { b -> b.keySet().flatMap { (b.get(it) as? List<*>).orEmpty() } } }
        assertTrue(pages.filterIsInstance<app.action.KnowledgePageFragment.Config>().any { it.name == "help.saveoffline" })
        // The help page shows instead of the save dialog, which must not have been added at all.
        assertTrue(frags(a.supportFragmentManager).none { it is SaveOfflineFragment })
    }

    /** Signed in, the create menu of My places opens the new place's point picker; a long press on its map and Done set the point. */
    private fun newPlace(onPicker: (GeometryPickerFragment) -> Unit = {}): LatLng {
        // Each step asserts that its click found its text; the 40 is passed on to the click.
        u.signedIn(); assertTrue(u.click("My places", 40)); assertTrue(u.shown(), u.click("Create point of interest", 40))
        val mv = views(u.a.window.decorView).filterIsInstance<MapView>().first { it.isShown }
        // The map view's centre in its own pixels, used both for the projection and for the
        // touches.
        val x = mv.width / 2f; val y = mv.height / 2f
        var p: LatLng? = null
        // onPicker runs on the picker before the long press, so callers can capture its state
        // while it is open; the centre is projected to the coordinates the picker should take.
        frags(u.a.supportFragmentManager).filterIsInstance<GeometryPickerFragment>().first().also(onPicker).withMapInteraction { p = it!!.map.projection.fromScreenLocation(android.graphics.PointF(x, y)) }
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // A second of idling between down and up, with the up stamped 1000 ms after the down,
        // makes the touch a long press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0)); app.settle()
        assertTrue(u.shown(), u.click("Done"))
        return p!!
    }

    /** Done closes the new place's point picker, and the point it watched stops listening for updates with it. */
    @Test fun pointPickerStopsListeningOnceDone() {
        var point: BroadcastLiveData<GeoJson>? = null
        // The picker's point data must be registered while the picker is open; it is kept to be
        // checked after Done.
        newPlace { point = ViewModelProvider(it)[GeoJsonEditViewModel::class.java].geoJsonData!!.also { d -> assertTrue(d.registered) } }
        // After Done, the picker is gone and the same data object is no longer registered.
        assertTrue(frags(u.a.supportFragmentManager).none { it is GeometryPickerFragment } && !point!!.registered)
    }

    /**
     * The new place's detailed POI in its editor's view model; `!!` throws if the editor has not
     * filled it.
     */
    private fun newPoi() = ViewModelProvider(frags(u.a.supportFragmentManager).filterIsInstance<PoiEditFragment>().first())[PoiEditViewModel::class.java].detailed.value!!

    /** The point picked is the new place's; with a title typed, Discard and Yes close its editor, and nothing is created. */
    @Test fun pointPickedOnTheMapIsTheNewPlaces() {
        val p = newPlace()
        // The POI's point must equal the long-pressed coordinates to within 1e-6 degrees.
        assertEquals(p.latitude, newPoi().point.latitude, 1e-6); assertEquals(p.longitude, newPoi().point.longitude, 1e-6)
        frags(u.a.supportFragmentManager).filterIsInstance<PoiEditFragment>().first().requireView()
            .findViewById<com.zendelix.framework.views.FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Picnic meadow")
        // A typed title makes Discard ask for confirmation; Yes closes the editor, and the sync
        // afterwards sends whatever is left.
        assertTrue(u.shown(), u.click("Discard")); assertTrue(u.shown(), u.click("Yes")); app.sync()
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).none { it is PoiEditFragment } && "Picnic meadow" !in u.shown())
        // The server must list no POI contents for the user after the sync.
        assertEquals(0, u.server("sync/user/content?type=poi").path("contents").size())
    }

    /** Drawn as on a phone, the new place's Description field and its map's scale keep the app's margin from the window's edge. */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    @Test fun categoryPickedForTheNewPlace() {
        newPlace()
        val m = u.a.resources.getDimension(R.dimen.activity_horizontal_margin)
        val scales = views(u.a.window.decorView).filterIsInstance<com.zendelix.showcase.map.MapScaleView>().filter { it.isShown }.toList()
        // Draws each shown scale into a bitmap and takes the first column holding any
        // non-transparent pixel, or the full width if nothing was drawn, which is where its
        // drawing starts.
        val starts = scales.map { s -> android.graphics.Bitmap.createBitmap(s.width, s.height, android.graphics.Bitmap.Config.ARGB_8888).also { s.draw(android.graphics.Canvas(it)) }
            .let { b -> (0 until b.width).firstOrNull { x -> (0 until b.height).any { y -> b.getPixel(x, y) != 0 } } ?: b.width } }
        // The scales' drawing starts and the description field's left edge in the window must all
        // be at least the horizontal margin in pixels.
        assertTrue(starts.toString(), scales.isNotEmpty() && starts.all { it >= m } && IntArray(2).also(u.a.findViewById<View>(R.id.edit_text_poi)::getLocationInWindow)[0] >= m)
        // The category button opens the picker; clicking "Viewpoints" there must set the new POI's
        // category title.
        u.a.findViewById<View>(R.id.button_poi_category).performClick(); app.settle(40)
        assertTrue(u.shown(), u.click("Viewpoints"))
        assertEquals("Viewpoints", newPoi().category?.title)
    }
}

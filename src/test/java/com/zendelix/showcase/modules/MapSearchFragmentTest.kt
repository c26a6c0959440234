package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.showcase.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.lifecycle.ViewModelProvider
import app.common.BillingViewModel
import app.coordinates.CoordinateEditText
import app.coordinates.CoordinateEntryRow
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.utils.UriBuilder
import de.geomobile.tourinfo.R
import com.zendelix.showcase.map.MapSnippetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.google.android.material.tabs.TabLayout
import start.App
import start.frags
import start.texts
import start.touch

fun views(v: View): Sequence<View> = sequenceOf(v) + (if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence())

/** Clicks the nearest clickable parent of the shown text [t] under [v]. */
fun clickText(v: View?, t: String) {
    var x: View? = views(v!!).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == t }
    while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
    x!!.performClick()
}

@RunWith(RobolectricTestRunner::class)
class MapSearchFragmentTest {
    @get:Rule val app = App()

    private fun map(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().first()

    private fun moveTo(f: MapSearchFragment, lat: Double, lng: Double, z: Double) {
        f.withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), z)) }
        app.settle()
    }

    private fun type(f: MapSearchFragment, q: String) {
        val et = views(f.searchFragment.searchToolbar).filterIsInstance<EditText>().first()
        et.requestFocus(); app.settle(); et.setText(q); app.settle(40)
    }

    /** A touch on the Map (0) or List (1) tab. */
    private fun tab(a: MainActivity, i: Int) { touch(a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.view); app.settle(20) }

    private fun openRow(f: MapSearchFragment, t: String) {
        var row: View? = views(f.ooiListFragment!!.requireView()).filterIsInstance<TextView>().first { it.isShown && t in it.text }
        while (!row!!.hasOnClickListeners()) row = row.parent as View
        row.performClick(); app.settle(40)
    }

    /** An area's contents are listed without its people; the button then says it ends the search (also after Back from a row's page), and over another area it lists that one's. */
    @Test fun searchInVisibleAreaListsItsContent() {
        val a = app.start()
        val f = map(a)
        moveTo(f, 47.35, 11.3, 9.0)
        f.startSearchButton.performClick(); app.settle(30)
        val listed = f.ooiListFragment!!.currentSnippets().map { it.title }
        assertTrue(listed.toString(), "Panorama Ridge Walk" in listed && "Anna Berger" !in listed)
        assertEquals("End search", f.startSearchButton.textView.text.toString())
        tab(a, 1)
        openRow(f, "Panorama Ridge Walk")
        a.onBackPressed(); app.settle(30)
        assertEquals("End search", f.startSearchButton.textView.text.toString())
        f.startSearchButton.performClick(); app.settle(30)
        assertTrue(f.ooiListFragment == null)
        assertEquals("Start search", f.startSearchButton.textView.text.toString())
        moveTo(f, 47.26, 11.15, 12.0)
        f.startSearchButton.performClick(); app.settle(30)
        val second = f.ooiListFragment?.currentSnippets()?.map { it.title }
        assertTrue(second.toString(), second != null && "Lakeview Hut" in second && "Sonnalm Hut" !in second)
    }

    /** Text searches in a row, the first after an area search, each list their own results. */
    @Test fun textSearchesInARowEachListTheirResults() {
        val a = app.start()
        val f = map(a)
        moveTo(f, 47.35, 11.3, 9.0)
        f.startSearchButton.performClick(); app.settle(30)
        for ((q, hit, gone) in listOf(Triple("Ridge", "Ridge Webcam", "Lakeview Hut"), Triple("Sonnalm", "Sonnalm Hut", "Ridge Webcam"), Triple("Lakeview", "Lakeview Hut", "Sonnalm Hut"))) {
            type(f, q)
            clickText(f.suggestFragment.view, "Search for $q"); app.settle(30)
            val listed = f.ooiListFragment?.currentSnippets()?.map { it.title }
            assertTrue("$q: $listed", listed != null && hit in listed && gone !in listed)
        }
    }

    /** A recent search picked with the field emptied lists its results again. */
    @Test fun recentSearchPickedWithTheFieldEmptyListsIt() {
        val a = app.start()
        val f = map(a)
        for (q in listOf("Sonn", "Lakeview")) {
            type(f, q)
            clickText(f.suggestFragment.view, "Search for $q"); app.settle(30)
        }
        type(f, "")
        clickText(f.suggestFragment.view, "Search for Sonn"); app.settle(30)
        val listed = f.ooiListFragment?.currentSnippets()?.map { it.title }
        assertTrue(listed.toString(), listed != null && "Sonnalm Hut" in listed && "Lakeview Hut" !in listed)
        // Back takes the list and its filter bar away and leaves the map, whose layer button opens the layer selection.
        a.onBackPressed(); app.settle(30)
        assertTrue(a.findViewById<View>(R.id.filter_bar)?.isShown != true)
        touch(a.findViewById(R.id.button_map_layer_selection)); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is app.mapselection.MapLayerSelectionFragment })
    }

    @Test fun searchResultRowOpensItsPage() {
        val a = app.start()
        val f = map(a)
        type(f, "Ridge")
        clickText(f.suggestFragment.view, "Search for Ridge"); app.settle(30)
        openRow(f, "Panorama Ridge Walk")
        assertTrue(frags(a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
        // Back shows the field with its text; the recent search picked with it emptied lists its results again.
        a.onBackPressed(); app.settle(30)
        assertEquals("Ridge", views(f.searchFragment.searchToolbar).filterIsInstance<EditText>().first().text.toString())
        type(f, "")
        clickText(f.suggestFragment.view, "Search for Ridge"); app.settle(30)
        assertTrue(texts(f.ooiListFragment?.view).any { "Panorama Ridge Walk" in it })
    }

    @Test fun searchAtTheStartShowsNoServerError() {
        val a = app.start()
        map(a).startSearchButton.performClick(); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).none { it is app.dialog2.AlertDialogFragment })
    }

    @Test fun typingAWordSuggestsMatchingContent() {
        val a = app.start()
        val f = map(a)
        type(f, "Sonn")
        val s = texts(f.suggestFragment.view)
        assertTrue(s.toString(), "Sonnalm Hut" in s && "Search for Sonn" in s)
    }

    @Test fun typedCoordinatesMoveTheMapAndEnteringNeedsSignIn() {
        val a = app.start()
        val f = map(a)
        type(f, "47.4 11.4")
        clickText(f.suggestFragment.view, "47.4, 11.4"); app.settle(20)
        f.withMapInteraction { assertEquals(LatLng(47.4, 11.4), it!!.map.cameraPosition.target) }
        type(f, "47")
        clickText(f.suggestFragment.view, "Enter coordinates"); app.settle(20)
        assertTrue(frags(a.supportFragmentManager).any { it.javaClass.simpleName == "ForceLoginDialog" })
    }

    /** Entering coordinates is Pro: an unpaid user gets the Pro offer, whose Get Pro shows the purchase screen; the entry screen (as a Pro user gets it) checks what is typed. */
    @Test fun enterCoordinatesOffersProAndTheEntryScreenRefusesAnInvalidPoint() {
        val u = CommunityJobs(app)
        u.signedIn()
        u.a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__map; app.settle()
        val f = map(u.a)
        type(f, "47")
        clickText(f.suggestFragment.view, "Enter coordinates"); app.settle(20)
        assertTrue(u.shown(), "Entering coordinates is a Pro feature." in u.shown())
        assertTrue(u.click("Get Pro", 20))
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it is app.paywall.PaywallCarouselDialogFragment && it.dialog?.isShowing == true })
        // Signed in, Subscribe hands the plan to the store, which sells nothing here: no sign-in asked, the offer closes, no plan.
        assertTrue(u.click("Pro\nSubscribe"))
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).none { it.tag == "ask_to_login_dialog" || it is app.paywall.PaywallCarouselDialogFragment }
            && ViewModelProvider(u.a)[BillingViewModel::class.java].activePlan.value == null)
        f.navigator.showFragment(CoordinatesEntryFragment.create(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null); app.settle(30)
        val e = frags(u.a.supportFragmentManager).filterIsInstance<CoordinatesEntryFragment>().single().requireView()
        val dms = views(e).filterIsInstance<CoordinateEntryRow>().single { it.type == "dms" }
        views(dms).filterIsInstance<CoordinateEditText>().toList().apply { first().requestFocus() }.zip(listOf("47", "75", "10", "11", "23", "24")).forEach { (t, v) -> t.setText(v) }
        app.settle()
        e.findViewById<View>(R.id.standard_action_button).performClick(); app.settle()
        assertTrue(texts(dms).toString(), u.a.getString(R.string.coordinates_invalidcoordinate) in texts(dms))
    }

    /** Coordinates typed into the entry screen (opened as a Pro user gets it) show their point: the map moves there and shows its card. */
    @Test fun coordinatesTypedInTwoSystemsShowTheirPoint() {
        val a = app.start()
        val f = map(a)
        for ((type, typed, at) in listOf(Triple("dd", listOf("47.4", "11.42"), LatLng(47.4, 11.42)), Triple("utm", listOf("32", "T", "682583", "5253011"), LatLng(47.405, 11.42)))) {
            f.navigator.showFragment(CoordinatesEntryFragment.create(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null); app.settle(30)
            val e = frags(a.supportFragmentManager).filterIsInstance<CoordinatesEntryFragment>().single().requireView()
            val row = views(e).filterIsInstance<CoordinateEntryRow>().single { it.type == type }
            views(row).filterIsInstance<CoordinateEditText>().toList().apply { first().requestFocus() }.zip(typed).forEach { (t, v) -> t.setText(v) }
            app.settle()
            e.findViewById<View>(R.id.standard_action_button).performClick(); app.settle(20)
            // The screen hands the point to the app's map through MainActivity, as the system delivers the intent.
            a.onNewIntent(shadowOf(a).nextStartedActivity); app.settle(40)
            f.withMapInteraction { assertEquals(0.0, it!!.map.cameraPosition.target.distanceTo(at), 5.0) }
            val card = frags(a.supportFragmentManager).filterIsInstance<MapSnippetFragment>().single()
            assertTrue(texts(card.view).toString(), a.getString(R.string.manually_waypoint) in texts(card.view))
        }
    }

    /** Picked suggestions leave only the results: a text search lists contents, no help page (Maps tells of huts), under Map and List tabs
     *  that switch, no map button over the rows; an empty search says "No results" once; an item shows its card; Discover, then Map shows the map. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    fun pickedSuggestionsLeaveOnlyTheResultsAndAnItemShowsItsCard() {
        val a = app.start()
        val f = map(a)
        val buttons = { listOf<View>(f.startSearchButton, a.findViewById(R.id.button_map_layer_selection)).map { v -> IntArray(2).also { v.getLocationInWindow(it) }.toList() } }
        val atStart = buttons()
        type(f, "Hut")
        clickText(f.suggestFragment.view, "Search for Hut"); app.settle(30)
        val listed = f.ooiListFragment?.currentSnippets()?.map { it.title }.orEmpty()
        assertTrue(listed.toString(), f.suggestFragment.isHidden && f.ooiListFragment?.isVisible == true && "Sonnalm Hut" in listed && "Maps" !in listed)
        tab(a, 0)
        assertTrue(!f.ooiListFragment!!.requireView().isShown && f.startSearchButton.alpha == 1f)
        tab(a, 1)
        assertTrue("Sonnalm Hut" in texts(f.ooiListFragment!!.view) && f.startSearchButton.alpha == 0f && f.proFloatingButton.alpha == 0f)
        // Back from the List tab, Back from the Map tab, then End search from the Map tab, end the search: none of its results stay on the map, whose buttons lie where they lay at the start.
        val onMap = { var t = emptyList<String>(); f.withMapInteraction { i -> t = i!!.map.style!!.sources.filterIsInstance<com.mapbox.mapboxsdk.style.sources.GeoJsonSource>()
            .flatMap { it.querySourceFeatures(null) }.filter { it.hasProperty("title") && it.getStringProperty("title") in listed }.map { it.getStringProperty("title") } }; t }
        assertTrue(onMap().toString(), "Sonnalm Hut" in onMap())
        for (end in listOf({ a.onBackPressed() }, { tab(a, 0); a.onBackPressed() }, { tab(a, 0); touch(f.startSearchButton) })) {
            end(); app.settle(30)
            assertEquals("Start search", f.startSearchButton.textView.text.toString())
            assertTrue("${f.snippetViewModel.getSnippetList().size} ${onMap()} ${buttons()} $atStart", f.snippetViewModel.getSnippetList().isEmpty() && onMap().isEmpty() && buttons() == atStart)
            type(f, "Hut")
            clickText(f.suggestFragment.view, "Search for Hut"); app.settle(30)
        }
        type(f, "Zebrafink")
        clickText(f.suggestFragment.view, "Search for Zebrafink"); app.settle(30)
        assertEquals(texts(f.view).toString(), 1, texts(f.view).count { it == "No results" })
        type(f, "Sonn")
        clickText(f.suggestFragment.view, "Sonnalm Hut"); app.settle(30)
        val card = frags(a.supportFragmentManager).filterIsInstance<MapSnippetFragment>().firstOrNull()
        assertTrue(texts(card?.view).toString(), f.suggestFragment.isHidden && "Sonnalm Hut" in texts(card?.view))
        touch(a.findViewById(R.id.appbuilder__menu__bottom_bar__discover)); app.settle(20)
        touch(a.findViewById(R.id.appbuilder__menu__bottom_bar__map)); app.settle(20)
        assertTrue(map(a).requireView().isShown && a.findViewById<View>(R.id.tab_layout).isShown)
    }

    @Test fun createMenuOfMyPlacesOpensTheNewPlace() {
        val u = CommunityJobs(app)
        u.signedIn(); assertTrue(u.click("My places", 40))
        assertTrue(u.shown(), u.click("Create point of interest", 40))
        assertTrue(frags(u.a.supportFragmentManager).any { it is GeometryPickerFragment && it.isVisible })
    }

    @Test fun categorySearchWithTheServerDownShowsOneMessage() {
        val a = app.start()
        a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__categories, 0); app.settle(30)
        app.server.stop()
        val list = frags(a.supportFragmentManager).filterIsInstance<app.consent.CategoryTreeFragment>().single().requireView().findViewById<android.widget.ListView>(R.id.list)
        val row = (0 until list.childCount).first { "Hiking" in texts(list.getChildAt(it)) }
        list.performItemClick(list.getChildAt(row), row, 0); app.settle(60)
        assertEquals(1, frags(a.supportFragmentManager).count { it is app.dialog2.AlertDialogFragment })
    }

    /** The filter bar of a search in the visible area: its filter button offers the content types by their names, and the picked one narrows the list and the map. */
    @Test fun filterPanelTypeNarrowsTheListAndTheMap() {
        val a = app.start()
        val f = map(a)
        moveTo(f, 47.35, 11.3, 9.0)
        f.startSearchButton.performClick(); app.settle(30)
        clickText(f.view, "Filter"); app.settle(20)
        val types = views(frags(a.supportFragmentManager).filterIsInstance<FilterModuleFragment>().single().requireView()).filterIsInstance<android.widget.RadioButton>().toList()
        assertEquals(listOf("All", "Tours", "Points of interest", "Huts"), types.map { it.text.toString() })
        types.first { it.text == "Huts" }.performClick(); app.settle(40)
        tab(a, 1)
        val list = texts(f.ooiListFragment!!.view)
        assertTrue(list.toString(), "Sonnalm Hut" in list && list.none { "Panorama Ridge Walk" in it })
        val onMap = f.snippetViewModel.getCombinedData().value!!.snippets!!.keys.map { it.title }
        assertTrue(onMap.toString(), "Sonnalm Hut" in onMap && "Panorama Ridge Walk" !in onMap)
    }

    /** A search text with a plus (a phone number) reaches the server as typed, read as the stand-in reads it. */
    @Test fun searchTextWithAPlusIsSentAsTyped() {
        val url = SearchQuery.builder().query("+43 512 1234").build().appendAsParams(UriBuilder().scheme("http").authority("localhost:8088")).build()
        assertEquals("+43 512 1234", java.net.URLDecoder.decode(url.rawQuery.substringAfter("query=").substringBefore("&"), "UTF-8"))
    }
}

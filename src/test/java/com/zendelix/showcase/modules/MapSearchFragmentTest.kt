package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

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

    @Test fun searchInVisibleAreaListsItsContent() {
        val a = app.start()
        val f = map(a)
        moveTo(f, 47.35, 11.3, 9.0)
        f.startSearchButton.performClick(); app.settle(30)
        assertTrue(texts(a.window.decorView).any { "Panorama Ridge Walk" in it })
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

    @Test fun createMenuOfMyPlacesOpensTheNewPlace() {
        val u = CommunityJobs(app)
        u.signedIn(); assertTrue(u.click("My places", 40))
        assertTrue(u.shown(), u.click("Create point of interest", 40))
        assertTrue(frags(u.a.supportFragmentManager).any { it is GeometryPickerFragment && it.isVisible })
    }
}

package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class MapSearchFragmentTest {
    @get:Rule val app = App()

    @Test fun searchInVisibleAreaListsItsContent() {
        val a = app.start()
        val f = a.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().first()
        f.withMapInteraction { it!!.map.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(com.mapbox.mapboxsdk.geometry.LatLng(47.35, 11.3), 9.0)) }
        app.settle()
        f.startSearchButton.performClick(); app.settle(30)
        org.junit.Assert.assertTrue(texts(a.window.decorView).any { "Panorama Ridge Walk" in it })
    }
}

package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App

@RunWith(RobolectricTestRunner::class)
class MapSearchFragmentTest {
    @get:Rule val app = App()

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    @Test fun searchInVisibleAreaListsItsContent() {
        val a = app.start()
        val f = a.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().first()
        f.withMapInteraction { it!!.map.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(com.mapbox.mapboxsdk.geometry.LatLng(47.35, 11.3), 9.0)) }
        app.settle()
        f.startSearchButton.performClick(); app.settle(30)
        org.junit.Assert.assertTrue(texts(a.window.decorView).any { "Panorama Ridge Walk" in it })
    }
}

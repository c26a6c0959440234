/*
 * Drives the main drawer in a Robolectric run of the app. The categories entry opens a category
 * tree listing the project's categories, and the content-types entry opens the content-type
 * picker. Picking the first category then replaces the tree with a visible map search page.
 */
package com.zendelix.showcase

import app.consent.CategoryTreeFragment
import app.consent.OoiPickerModule
import de.geomobile.tourinfo.R
import android.widget.ListView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class CategoryTreeFragmentTest {
    @get:Rule val app = App()

    /**
     * Performs the drawer item with the given id, lets the app settle, and returns every text
     * under the window's decor view.
     */
    private fun drawer(a: MainActivity, id: Int): List<String> {
        a.navigationView.menu.performIdentifierAction(id, 0); app.settle(30)
        return texts(a.window.decorView)
    }

    @Test fun drawerOpensCategoryTreeAndContentTypePicker() {
        val a = app.start()
        val tree = drawer(a, R.id.appbuilder__menu__main__categories)
        assertTrue(frags(a.supportFragmentManager).any { it is CategoryTreeFragment })
        assertTrue(tree.toString(), tree.containsAll(listOf("Categories", "Hiking", "Cycling")))
        val types = drawer(a, R.id.appbuilder__menu__main__content_types)
        assertTrue(frags(a.supportFragmentManager).any { it is OoiPickerModule })
        assertTrue(types.toString(), types.containsAll(listOf("Tours", "Points of interest")))
    }

    @Test fun categoryPickShowsItsResults() {
        val a = app.start()
        drawer(a, R.id.appbuilder__menu__main__categories)
        val list = frags(a.supportFragmentManager).filterIsInstance<CategoryTreeFragment>().single().requireView().findViewById<ListView>(R.id.list)
        // Clicks the tree's first row at position 0; the search page must then be visible and the
        // tree gone.
        list.performItemClick(list.getChildAt(0), 0, 0); app.settle(40)
        assertTrue(frags(a.supportFragmentManager).any { it is com.zendelix.showcase.modules.MapSearchFragment && it.isVisible })
        assertTrue(frags(a.supportFragmentManager).none { it is CategoryTreeFragment })
    }
}

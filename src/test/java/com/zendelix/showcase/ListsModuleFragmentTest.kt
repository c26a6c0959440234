package com.zendelix.showcase

import app.consent.ListsModuleFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.modules.OnboardingFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.clickText
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.action.OoiAction
import basket.BasketActions
import com.zendelix.showcase.modules.CommunityJobs
import com.zendelix.showcase.modules.views
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.covers
import start.blank
import start.unreadable
import android.graphics.Rect
import android.widget.Button
import android.widget.ImageButton
import android.view.MotionEvent
import com.zendelix.showcase.modules.MapListModuleFragment
import start.frags
import start.texts
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ListsModuleFragmentTest {
    @get:Rule val app = App()

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    fun recommendedListsWithAndWithoutColourShowAndOpen() {
        val a = app.start(); app.settle(40)
        a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__lists, 0); app.settle(40)
        assertTrue(texts(a.window.decorView).toString(), texts(a.window.decorView).containsAll(listOf("Family favourites", "2 entries")))
        // The page covers the map, and offers no filter: a filter can't narrow the project's lists.
        val page = frags(a.supportFragmentManager).last { it.javaClass == MapListModuleFragment::class.java }.requireView()
        val rect = { v: View -> Rect().also { v.getGlobalVisibleRect(it) } }
        assertTrue(covers(page) && views(page).none { it is Button && it.text == a.getString(R.string.filter) })
        // A row's follower count shows beside its star (ic_starred_12dp, as first-commit CategoryInfoView shows a list's followers).
        val counts = views(a.window.decorView).filter { it.id == R.id.text_starred_count && it.isShown }.map { it as TextView }.toList()
        assertTrue(counts.isNotEmpty() && counts.all { it.compoundDrawablesRelative[0] != null })
        // Drawn as on a phone, a list's picture shows its colour (a list without one too) and its list icon reads there; a row is about as high as its words and picture.
        val rows = views(a.window.decorView).filterIsInstance<RecyclerView>().flatMap { l -> (0 until l.childCount).map(l::getChildAt) }.filter { it.isShown && ("Family favourites" in texts(it) || "Rainy day outings" in texts(it)) }.toList()
        val icons = rows.map { it.findViewById<View>(R.id.image_overlay) }
        assertTrue(rows.map { "${it.height} (${blank(it)} blank)" }.toString(), rows.size == 2 && rows.all { blank(it) < 24 * it.resources.displayMetrics.density })
        assertTrue(unreadable(icons).toString(), icons.all { it.isShown } && unreadable(icons).isEmpty())
        var list: View = views(a.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Family favourites" }
        while (list !is RecyclerView) list = list.parent as View
        list.scrollToPosition(1); app.settle(20)
        assertTrue(texts(a.window.decorView).toString(), "Rainy day outings" in texts(a.window.decorView))
        clickText(a.window.decorView, "Rainy day outings"); app.settle(40)
        assertTrue(frags(a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
        // Back on the list, its rows lie below its toolbar.
        a.onBackPressed(); app.settle(40)
        val back = frags(a.supportFragmentManager).last { it.javaClass == MapListModuleFragment::class.java }.requireView()
        val first = views(back).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Family favourites" }
        assertTrue(rect(first).toString(), rect(back.findViewById(R.id.toolbar)).bottom <= rect(first).top)
        // A tap on Up, where a user's finger lands, goes back from the list.
        val up = rect(views(back.findViewById(R.id.toolbar)).filterIsInstance<ImageButton>().first())
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { MotionEvent.obtain(0, 0, it, up.exactCenterX(), up.exactCenterY(), 0).run { a.window.decorView.dispatchTouchEvent(this); recycle() } }; app.settle(40)
        assertTrue(frags(a.supportFragmentManager).none { it.javaClass == MapListModuleFragment::class.java && it.isVisible })
    }

    /** The drawer's recommended lists, a plain vertical list, can be pulled to refresh. */
    @Test fun recommendedListsCanBePulledToRefresh() {
        val a = app.start(); app.settle(40)
        a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__lists, 0); app.settle(40)
        val page = frags(a.supportFragmentManager).last { it.javaClass == MapListModuleFragment::class.java } as MapListModuleFragment
        val pull = page.ooiListFragment!!.recyclerView.parent
        assertTrue(pull.toString(), pull is SwipeRefreshLayout && pull.isEnabled)
    }

    @Test fun myPageListsButtonOpensMyLists() {
        val a = app.start()
        a.startWithTransitions(OnboardingFragment.newCredentialsInstance("anna", "alpine-anna", false, null), null)
        app.settle(40); a.closeScreen(); app.settle(40)
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__community
        app.settle(30)
        a.findViewById<android.view.View>(R.id.circular_buttons_third_item).performClick(); app.settle(30)
        val lists = frags(a.supportFragmentManager).filterIsInstance<ListsModuleFragment>().first()
        assertTrue(texts(lists.view).toString(), "My collections" in texts(lists.view))
    }

    /** Job A18: My page's See all of My lists shows the Done and Planned lists and the two lists anna made; that of Starred lists the starred one. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    @Test fun myListsShowTheOwnAndTheStarredList() {
        val u = CommunityJobs(app).also { it.signedIn() }
        for ((tour, title) in listOf("2001" to "Ridge walks", "2002" to "Lake loops")) {
            u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/$tour"))); app.settle(40)
            frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.BOOKMARK); app.settle(30)
            val d = frags(u.a.supportFragmentManager).filterIsInstance<BasketActions>().last().dialog as AlertDialog
            views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(title)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); app.settle(30)
        }
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://list/7001"))); app.settle(40)
        frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.STAR_LIST); app.settle(30)
        u.myPage(); assertTrue(u.shown(), u.click("Synchronize now")); app.sync()
        val starred = frags(u.a.supportFragmentManager).first { it.tag == "starred_lists" }
        assertTrue(texts(starred.view).toString(), "Family favourites" in texts(starred.view))
        val seeAll = { tag: String -> frags(u.a.supportFragmentManager).first { it.tag == tag }.requireView().findViewById<View>(R.id.header_button).performClick(); app.settle(40)
            texts(frags(u.a.supportFragmentManager).filterIsInstance<ListsModuleFragment>().single().view).also { u.a.closeScreen(); app.settle(30) } }
        seeAll("own_lists").let { assertTrue(it.toString(), it.containsAll(listOf("My lists", "Done", "Planned", "Ridge walks", "Lake loops"))) }
        assertTrue("Family favourites" in seeAll("starred_lists"))
        u.a.findViewById<android.view.View>(R.id.circular_buttons_third_item).performClick(); app.settle(30)
        assertTrue(u.shown(), "Ridge walks" in u.shown())
        // My collections' rows (lists without a colour) are about as high as their words and picture.
        val rows = views(frags(u.a.supportFragmentManager).filterIsInstance<ListsModuleFragment>().single().requireView()).filterIsInstance<RecyclerView>()
            .flatMap { l -> (0 until l.childCount).map(l::getChildAt) }.filter { it.isShown && it.height > 0 }.toList()
        assertTrue(rows.map { "${it.height} (${blank(it)} blank)" }.toString(), rows.size >= 2 && rows.all { blank(it) < 24 * it.resources.displayMetrics.density })
        // The two own lists are private: the lock drawn in a row's foot corner (SnippetDecoration, 8dp in) reads at 3:1 on the row.
        val list = rows.first().parent as RecyclerView; val drawn = android.graphics.Bitmap.createBitmap(list.width, list.height, android.graphics.Bitmap.Config.ARGB_8888).also { list.draw(android.graphics.Canvas(it)) }
        val lock = android.graphics.BitmapFactory.decodeResource(list.resources, R.drawable.ic_lock_white); val w = lock.width + (16 * list.resources.displayMetrics.density).toInt(); val h = w - lock.width + lock.height
        fun lum(c: Int) = android.graphics.Color.luminance(c or 0xFF000000.toInt()) + 0.05f
        val locks = rows.take(2).map { r -> IntArray(w * h).also { drawn.getPixels(it, 0, w, r.right - w, r.bottom - h, w, h) }.let { px -> val g = lum(px.groupBy { it }.maxBy { it.value.size }.key); px.maxOf { maxOf(lum(it), g) / minOf(lum(it), g) } } }
        assertTrue(locks.toString(), locks.all { it >= 3 })
    }

    /** Job C6: bob stars a list from its page; the page then offers Unfollow, which takes it off his Starred lists. */
    @Test fun starredListOffersUnfollowWhichTakesItOffTheStarredLists() {
        val u = CommunityJobs(app).also { it.signedIn("bob", "lake-bob") }
        val menu = {
            u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://list/7001"))); app.settle(40)
            frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().requireView().findViewById<View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).menu
        }
        val starredAfterSync = {
            u.myPage(); assertTrue(u.shown(), u.click("Synchronize now")); app.sync()
            texts(frags(u.a.supportFragmentManager).first { it.tag == "starred_lists" }.view)
        }
        assertTrue(menu().performIdentifierAction(R.id.ooi_menu_following, 0)); app.settle(30)
        assertTrue("Family favourites" in starredAfterSync())
        val m = menu()
        assertTrue(m.findItem(R.id.ooi_menu_following).run { isVisible && title.toString() == "Unfollow" })
        assertTrue(m.performIdentifierAction(R.id.ooi_menu_following, 0)); app.settle(30)
        assertTrue("Family favourites" !in starredAfterSync())
    }

    /** A real touch at the middle of the tab named [t] of the Map and List tabs of the module whose view is [page]. */
    private fun touchTab(page: View, t: String) {
        val r = Rect().also { page.findViewById<TabLayout>(R.id.tab_layout).run { (0 until tabCount).map { getTabAt(it)!! }.single { it.text == t }.view }.getGlobalVisibleRect(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { MotionEvent.obtain(0, 0, it, r.exactCenterX(), r.exactCenterY(), 0).run { page.rootView.dispatchTouchEvent(this); recycle() } }
        app.settle(20)
    }

    /** Drawer Avalanche reports (map and list) offers no filter, as a filter can't narrow its reports. Its Map tab shows the reports on the
     *  map, below the page's bar, with the list hidden; a touch on List brings their rows back, and one on Map the map again. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
    fun avalancheReportsOfferNoFilterAndTheirTabsSwitchBetweenMapAndList() {
        val a = app.start(); app.settle(40)
        a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__avalanche_reports, 0); app.settle(40)
        val f = frags(a.supportFragmentManager).last { it.javaClass == MapListModuleFragment::class.java } as MapListModuleFragment
        val page = f.requireView()
        val reports = f.ooiListFragment!!.currentSnippets().map { it.title }
        val bar = Rect().also { page.findViewById<View>(R.id.app_bar_start).getGlobalVisibleRect(it) }
        fun onMap(): Boolean {
            val shown = f.snippetViewModel.getCombinedData().value?.snippets?.keys.orEmpty().filter { it.title in reports }
            var seen = false
            f.withMapInteraction { m -> seen = reports.isNotEmpty() && shown.size == reports.size && shown.all { s -> m!!.map.projection.toScreenLocation(LatLng(s.point!!.latitude, s.point!!.longitude)).let { it.y > bar.bottom && it.y < page.height && it.x > 0 && it.x < page.width } } }
            return seen && a.findViewById<View>(R.id.map_fragment).isShown && texts(page).none { it in reports }
        }
        assertTrue(views(page).none { it is Button && it.text == a.getString(R.string.filter) })
        assertTrue(texts(page).toString(), onMap())
        touchTab(page, "List")
        assertTrue(texts(page).toString(), texts(page).containsAll(reports) && covers(page.findViewById(R.id.fragment_container_list)))
        touchTab(page, "Map")
        assertTrue(texts(page).toString(), onMap())
    }
}

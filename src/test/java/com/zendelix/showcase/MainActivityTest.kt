package com.zendelix.showcase

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import pagewidget.TeaserWidgetFragment
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.zendelix.showcase.modules.views
import org.robolectric.annotation.GraphicsMode
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.common.BillingViewModel
import app.common.EmergencyCallFragment
import app.action.KnowledgePageFragment
import app.action.KnowledgePageSliderDialogFragment
import app.menu.OoiNavigation
import app.consent.DiscoverPageFragment
import app.paywall.PaywallCarouselDialogFragment
import com.zendelix.sdk.OAX
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.settings.SettingsFragment
import androidx.lifecycle.ViewModelProvider
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.zendelix.showcase.modules.ModuleType
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.robolectric.Robolectric
import contentserver.ContentServer
import start.App
import start.frags
import start.texts
import start.unseen
import start.wordless
import splash.SplashScreenDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = App()

    private fun drawer(a: MainActivity, id: Int) { a.navigationView.menu.performIdentifierAction(id, 0); app.settle() }
    private fun afterSplash(a: MainActivity) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.settle() }

    @Test
    fun startShowsSplashThenMainScreenWithBottomBarAndTutorialOnce() {
        val a = app.start()
        assertTrue(frags(a.supportFragmentManager).any { it is SplashScreenDialog })
        afterSplash(a)
        assertTrue(frags(a.supportFragmentManager).none { it is SplashScreenDialog })
        assertTrue(a.fragmentAdapter.getCurrentFragment() is MapSearchFragment)
        assertTrue(texts(a.bottomNavigationView).containsAll(listOf("Map", "Track", "Discover", "My page")))
        assertTrue(frags(a.supportFragmentManager).any { it.tag == "tag_tutorial_wizard_dialog" })
        a.showStartupDialogs(true); app.settle()
        assertEquals(1, frags(a.supportFragmentManager).count { it.tag == "tag_tutorial_wizard_dialog" })
    }

    /** The first start's tutorial: Next leads through its pages (four for a new user, who has no navigation), each with its title and text from the content server. */
    @Test
    fun firstStartTutorialShowsItsPagesTexts() {
        val a = app.start(); afterSplash(a)
        val slider = frags(a.supportFragmentManager).single { it.tag == "tag_tutorial_wizard_dialog" }
        val seen = (1..4).map {
            app.settle(20)
            val page = frags(slider.childFragmentManager).filterIsInstance<KnowledgePageFragment>().single { it.isResumed }
            assertTrue(wordless(page.view).toString(), wordless(page.view).isEmpty())
            texts(page.view).also { page.requireView().findViewById<View>(R.id.knowledge_page_next_button).performClick() }
        }
        val titles = listOf("Maps for every outing", "Plan your own route", "Record your tour", "Go Pro")
        assertTrue(seen.toString(), titles.indices.all { titles[it] in seen[it] } && seen.none { "Reload" in it })
        assertTrue(seen.toString(), "Summer and winter maps with trails, huts and sights." in seen[0])
        // Only the first page links to a page of its own: its read-on says so.
        assertTrue(seen.toString(), "Read more" in seen[0] && seen.drop(1).none { "Read more" in it })
        // Closing it searches the map's first view, which lists contents.
        frags(slider.childFragmentManager).filterIsInstance<KnowledgePageFragment>().single { it.isResumed }.requireView().findViewById<View>(R.id.knowledge_page_close).performClick(); app.settle(30)
        val listed = frags(a.supportFragmentManager).filterIsInstance<MapSearchFragment>().single().ooiListFragment?.currentSnippets().orEmpty()
        assertTrue(listed.map { it.title }.toString(), listed.isNotEmpty())
    }

    /** First start with the content server down: the tutorial's page shows its Reload, which loads the page once the server is back. */
    @Test
    fun firstStartTutorialReloadsOnceTheServerIsBack() {
        app.server.stop()
        val a = app.start(); afterSplash(a); app.settle(20)
        val slider = frags(a.supportFragmentManager).single { it.tag == "tag_tutorial_wizard_dialog" }
        fun page() = frags(slider.childFragmentManager).filterIsInstance<KnowledgePageFragment>().single { it.isResumed }
        assertTrue(texts(page().view).toString(), texts(page().view).containsAll(listOf("Something went wrong.", "Reload")) && "Next" !in texts(page().view) && page().requireView().findViewById<ImageView>(R.id.error_image).run { isShown && drawable != null })
        app.server = ContentServer.start(8088)
        page().requireView().findViewById<View>(R.id.button_reload).performClick(); app.settle(20)
        assertTrue(texts(page().view).toString(), texts(page().view).containsAll(listOf("Maps for every outing", "Next")) && "Reload" !in texts(page().view))
    }

    /** A help page whose button signs in (and then opens My page), with no text of its own, labels that button as a login. */
    @Test
    fun helpPageLoginWithRedirectButtonReadsLogin() {
        val a = app.start(); afterSplash(a)
        a.fragmentAdapter.getCurrentFragment()!!.showDialog(KnowledgePageSliderDialogFragment.newInstance(listOf(KnowledgePageFragment.Config(
            OoiNavigation.HelpPage.PELVANIX_VIEW, KnowledgePageFragment.ButtonAction.LOGIN_WITH_REDIRECT))), "login_help_page"); app.settle(20)
        val page = frags(frags(a.supportFragmentManager).single { it.tag == "login_help_page" }.childFragmentManager).filterIsInstance<KnowledgePageFragment>().single()
        assertEquals(a.getString(R.string.login), page.requireView().findViewById<TextView>(R.id.knowledge_page_custom_action_button).text.toString())
    }

    @Test
    fun genericLinkOpensTourPage() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://ooi/2002")))
        app.settle(40)
        assertTrue(frags(a.supportFragmentManager).any { it is OoiDetailsFragment })
        assertTrue("Lakeside Bike Loop" in texts(a.window.decorView))
    }

    @Test
    fun listLinkShowsItsTitle() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://oois/2001,4502?title=My%20picks")))
        app.settle(40)
        assertTrue(texts(a.window.decorView).toString(), "My picks" in texts(a.window.decorView))
    }

    private fun main(a: MainActivity) = texts(a.findViewById(R.id.main_fragment_container))
    private fun tab(a: MainActivity, id: Int) { a.bottomNavigationView.selectedItemId = id; app.settle() }

    /** Tapping the offline download's notification opens the app on its Offline maps page, with no splash and no tutorial put over it. */
    @Test
    fun downloadsLinkOpensOfflineMapsWithoutSplash() {
        val a = app.start(AppNavigation.createDownloadsIntent(RuntimeEnvironment.getApplication()))
        fun dialogs() = frags(a.supportFragmentManager).mapNotNull { it.tag?.takeIf { t -> t.startsWith("tag_") } }
        assertTrue(dialogs().toString(), "tag_splash_screen_dialog" !in dialogs())
        afterSplash(a)
        assertTrue(dialogs().toString(), "tag_tutorial_wizard_dialog" !in dialogs())
        assertTrue(main(a).toString(), main(a).containsAll(listOf("Offline maps", "You have not saved any offline maps yet.")))
    }

    @Test
    fun bottomBarAndDrawerSwitchSections() {
        val ctx = RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, TrackRecorderService::class.java)
        val binder = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get().onBind(intent)
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), binder)
        val a = app.start(); afterSplash(a)
        tab(a, R.id.appbuilder__menu__bottom_bar__track_recorder)
        assertTrue(a.fragmentAdapter.getCurrentFragment() is TrackRecorderModuleFragment)
        tab(a, R.id.appbuilder__menu__bottom_bar__community)
        assertTrue(a.fragmentAdapter.getCurrentFragment() is MyPageFragment)
        drawer(a, R.id.appbuilder__menu__main__more)
        assertTrue(main(a).containsAll(listOf("More", "Tours", "Imprint")))
        tab(a, R.id.appbuilder__menu__bottom_bar__map)
        assertTrue(a.fragmentAdapter.getCurrentFragment() is MapSearchFragment)
    }

    @Test
    fun serverDrawerMenuOpensItsTour() {
        val a = app.start(); afterSplash(a)
        a.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false); app.settle()
        val menu = a.findViewById<ViewGroup>(R.id.remote_menu_fragment_container)
        assertTrue("${a.navigationView.isShown} ${a.findViewById<ViewGroup>(R.id.menu_container)?.childCount}", texts(menu).containsAll(listOf("Lake loop", "Website")))
        fun find(v: View): View? = if (v is TextView && v.text == "Lake loop") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(menu)!!.performClick(); app.settle(40)
        assertTrue("Lakeside Bike Loop" in texts(a.window.decorView))
    }

    /** Get Pro, opened by a guest by the Pro link (the drawer has no Pro button for a guest), shows each panel's title, text and picture (the video
     *  panel's title and text), the dots and a button per plan; the sheet pulled up shows the terms, their link and Compare. A guest's Subscribe
     *  asks to sign in, and nothing is bought. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun proLinkShowsPaywallAndNothingIsBought() {
        val a = app.start(); afterSplash(a)
        a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://pro"))); app.settle(30)
        val paywall = frags(a.supportFragmentManager).filterIsInstance<PaywallCarouselDialogFragment>().single()
        val v = paywall.requireView(); val decor = paywall.dialog!!.window!!.decorView
        // Frames drawn as the device draws them: they also run the pager's scroll to the page picked.
        fun frames() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); repeat(2) { decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))) }; app.settle() }
        fun seen(w: View?) = w != null && w.isShown && w.getGlobalVisibleRect(Rect())
        fun seen(t: String) = views(decor).firstOrNull { it is TextView && it.text.toString() == t && seen(it) }
        val dots = v.findViewById<TabLayout>(R.id.tabDots)
        assertTrue(seen(dots) && seen("Pro\nSubscribe") != null && seen("Pro+\nSubscribe") != null)
        listOf("Offline maps" to "Take the maps with you, without a network.", "Topographic maps" to "Contour lines and paths for every outing.",
            "Your tour from above" to "Fly over your tour before you set off.").forEachIndexed { i, (title, text) ->
            (dots.getChildAt(0) as ViewGroup).getChildAt(i).performClick(); frames()
            val image = (seen(title)?.parent as? View)?.findViewById<ImageView>(R.id.image)
            assertTrue(title, seen(title) != null && seen(text) != null && (i == 2 || image?.drawable is BitmapDrawable && seen(image)))
        }
        // The sheet pulled up by a drag, as the user reads the terms.
        val t0 = SystemClock.uptimeMillis()
        (0..11).forEach { k -> decor.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), if (k == 0) MotionEvent.ACTION_DOWN else if (k < 11) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_UP,
            160f, decor.height - 30f - 20 * k.coerceAtMost(10), 0)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        frames()
        assertTrue(unseen(v).toString(), unseen(v).isEmpty() && listOf("Subscription terms", "Cancel at any time.", "Terms", "Compare Pro and Pro+").all { seen(it) != null })
        // Compare, opened by its link once a finger has rested on the page (which stops the pages' turning by themselves): the toolbar's Up
        // arrow and the white Features, Pro and Pro+ stand out from what lies behind them.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { decor.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), it, decor.width / 2f, decor.height / 4f, 0)) }
        seen("Compare Pro and Pro+")!!.performClick(); frames()
        val compare = views(decor).filterIsInstance<app.paywall.ComparePanelView>().singleOrNull { seen(it) }
        val up = views(v.findViewById(R.id.toolbar)).filterIsInstance<android.widget.ImageButton>().single()
        val head = compare?.let { views(it.findViewById(R.id.table_header)).filterIsInstance<TextView>().filter { seen(it) }.toList() }
        // And so do the Pro and Pro+ pictures and the plans' check marks.
        val marks = (views(compare!!.findViewById(R.id.table_header)) + views(compare.findViewById<ViewGroup>(R.id.table_body).getChildAt(0))).filterIsInstance<ImageView>().toList()
        assertTrue("$head", head?.map { it.text.toString() } == listOf("Features", "Pro", "Pro+") && start.unreadable(head!! + up + marks).isEmpty())
        v.findViewById<View>(R.id.highlightedButton).performClick(); app.settle()
        assertTrue(frags(a.supportFragmentManager).any { it.tag == "ask_to_login_dialog" })
        assertNull(ViewModelProvider(a).get(BillingViewModel::class.java).activePlan.value)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun discoverTabShowsPageWithFeaturedTours() {
        val a = app.start(); afterSplash(a)
        fun buttons() = listOf(R.id.button_compass, R.id.button_map_layer_selection, R.id.button_additional_map_options).map { IntArray(2).also(a.findViewById<View>(it)::getLocationInWindow).toList() }
        val map = buttons()
        tab(a, R.id.appbuilder__menu__bottom_bar__discover); app.settle(20)
        assertTrue(a.fragmentAdapter.getCurrentFragment() is DiscoverPageFragment)
        assertTrue(main(a).toString(), main(a).containsAll(listOf("Discover the valley", "Tours, huts and sights of the valley.", "Panorama Ridge Walk")))
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        // Drawn as on a phone, the featured card is about as high as its picture and words (a line of blank at most), its words keep the app's margin,
        // and the text block below shows its title above its words.
        val card = views(a.findViewById(R.id.discover_content_header_container)).filterIsInstance<com.zendelix.showcase.content.snippet.views.OoiSnippetView>().first()
        val margin = a.resources.getDimension(R.dimen.activity_horizontal_margin)
        fun left(t: TextView) = IntArray(2).also(t::getLocationInWindow)[0] + t.totalPaddingLeft + t.layout.getLineLeft(0)
        val words = views(a.findViewById(R.id.main_fragment_container)).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() in listOf("Panorama Ridge Walk", "Hiking", "Discover the valley", "Tours, huts and sights of the valley.") }.toList()
        assertTrue("${card.height} (${start.blank(card)} blank) ${words.map { "${it.text} ${left(it)}" }}", start.blank(card) < 24 * a.resources.displayMetrics.density && words.size == 4 && words.all { left(it) >= margin } &&
            top(words.single { it.text.toString() == "Discover the valley" }) < top(words.single { it.text.toString() == "Tours, huts and sights of the valley." }))
        // Scrolled to its end, the page's last content lies above the bottom bar, not under it.
        val content = a.findViewById<View>(R.id.discover_content_container)
        (content.parent as View).scrollTo(0, content.height); app.settle()
        assertTrue("${top(content) + content.height} ${top(a.bottomNavigationView)}", top(content) + content.height <= top(a.bottomNavigationView))
        // Back on the map, it shows what it showed before: no Map and List tabs under the search bar, the map's buttons where they were.
        tab(a, R.id.appbuilder__menu__bottom_bar__map); app.settle(20)
        assertTrue("$map ${buttons()}", !a.findViewById<View>(R.id.tab_layout).isShown && buttons() == map)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun discoverPageTeaserShowsItsImageAndText() {
        val a = app.start(); afterSplash(a)
        tab(a, R.id.appbuilder__menu__bottom_bar__discover); app.settle(40)
        val teaser = frags(a.supportFragmentManager).filterIsInstance<TeaserWidgetFragment>().single().requireView()
        assertTrue(texts(teaser).toString(), texts(teaser).containsAll(listOf("Sonnalm terrace", "Cake and views on the ridge.", "Visit the hut")))
        // The image as the user sees it: loaded from the stand-in and laid out.
        val image = teaser.findViewById<ImageView>(R.id.teaser_widget_image)
        assertTrue("${image.drawable} ${image.height}", image.isShown && image.drawable != null && image.height > 0)
        // Drawn as on a phone, the teaser is as high as its words and button, which keep the app's margin and read on its picture.
        val content = teaser.findViewById<View>(R.id.teaser_widget_content)
        val words = listOf(R.id.teaser_widget_title, R.id.teaser_widget_text).map { teaser.findViewById<TextView>(it) }
        assertTrue("${teaser.height} ${content.height} ${words.map { IntArray(2).also(it::getLocationInWindow)[0] + it.totalPaddingLeft }} ${start.unreadable(words)}", teaser.height == content.height &&
            words.all { IntArray(2).also(it::getLocationInWindow)[0] + it.totalPaddingLeft >= it.resources.getDimension(R.dimen.activity_horizontal_margin) } && start.unreadable(words).isEmpty())
    }

    @Test
    fun legalFooterListsPortalPages() {
        val a = app.start(); afterSplash(a)
        drawer(a, R.id.menu_main_static_footer_legal)
        assertTrue(a.fragmentAdapter.getCurrentFragment() is ModuleType)
        assertTrue(main(a).containsAll(listOf("Imprint", "Privacy policy", "Terms and conditions", "Map copyright")))
        val list = a.findViewById<android.widget.ListView>(R.id.list)
        list.performItemClick(list, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Right of revocation" }, 0); app.settle(30)
        val page = frags(a.supportFragmentManager).filterIsInstance<com.zendelix.showcase.modules.WebViewModuleFragment>().last()
        assertTrue(java.net.URL(shadowOf(page.webView).lastLoadedUrl).readText().contains("<h1>Right of revocation</h1>"))
    }
}

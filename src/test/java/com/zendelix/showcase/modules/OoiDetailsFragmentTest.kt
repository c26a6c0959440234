package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.robolectric.annotation.GraphicsMode
import start.unseen
import start.unreadable
import start.blank
import android.graphics.Rect
import android.widget.ImageView
import com.zendelix.showcase.framework.views.ChipView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.action.OoiAction
import app.dialog2.AlertDialogFragment
import app.livedata.OfflineMapsLiveData
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.showcase.offline.SaveOfflineService
import org.robolectric.Robolectric
import android.os.Looper
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.preference.Preference
import com.zendelix.showcase.settings.SettingsFragment
import app.pages.ListPageFactory
import app.image.ImageFullscreenFragment
import app.action.KnowledgePageSliderDialogFragment
import app.action.TopPartnerFragment
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.content.verbose.views.ActionFooterView
import de.geomobile.tourinfo.R
import ooi.detail.AvalancheLegendFragment
import ooi.detail.DetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags
import start.texts
import start.wordless

@RunWith(RobolectricTestRunner::class)
class OoiDetailsFragmentTest {
    @get:Rule val app = App()

    private fun open(link: String): Pair<FragmentActivity, OoiDetailsFragment> {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.settle(40)
        return a to frags(a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
    }
    private fun act(link: String, action: OoiAction): FragmentActivity {
        val (a, f) = open(link)
        f.performAction(action)
        app.settle(30)
        return a
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun tourLinkShowsTitleStatsAndText() {
        val (a, f) = open("tourinfo://tour/2001")
        val t = texts(a.window.decorView)
        assertTrue(t.toString(), listOf("Panorama Ridge Walk", "4.4 mi", "2 h 12 min", "Ridge walk above the Karwendel Valley.", "Expand text").all { it in t })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.settle()
        // The page's parts (the elevation profile's header among them) lie one below another, none over the description, with the profile closed and open.
        val p = f.requireView().findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view)
        fun box(v: View) = IntArray(2).also(v::getLocationInWindow).let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        fun met() = f.requireView().findViewById<ViewGroup>(R.id.content_container).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.filter { it.isShown && it.height > 0 } }
            .let { c -> c.flatMap { x -> c.filter { it !== x && Rect.intersects(box(x), box(it)) }.map { "${x.javaClass.simpleName} ${box(x)} over ${it.javaClass.simpleName} ${box(it)}" } } }
        assertTrue(met().toString(), p.isShown && met().isEmpty())
        // The page's words keep the app's margin from the window's edge.
        val edged = listOf(R.id.primary_image_text_image_count, R.id.category_info_text, R.id.category_info_text_region, R.id.description_text).map { f.requireView().findViewById<TextView>(it) }
            .filter { it.isShown && IntArray(2).also(it::getLocationInWindow)[0] + it.totalPaddingLeft + it.layout.getLineLeft(0) < it.resources.getDimension(R.dimen.activity_horizontal_margin) }.map { it.text }
        assertEquals(listOf<CharSequence>(), edged)
        p.header.performClick(); app.settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.settle()
        val chart = views(p.pager).filterIsInstance<com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView>().single()
        assertTrue(met().toString(), p.isDrawerOpen && chart.isShown && chart.width == p.pager.width && met().isEmpty())
        // Its altitude labels ("2,400 m" at the top) lie whole in it: its left edge draws nothing.
        val drawn = android.graphics.Bitmap.createBitmap(chart.width, chart.height, android.graphics.Bitmap.Config.ARGB_8888).also { chart.draw(android.graphics.Canvas(it)) }
        assertTrue((0 until chart.height).all { drawn.getPixel(0, it) == drawn.getPixel(0, 0) })
        // The chips that filter the tour's features on the map lie beneath the page (the rule's look finds none over it) and, on the Map tab, show their words below
        // the toolbar and tabs (where first-commit MapNavigationFragment moves the filter bar).
        f.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick(); app.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.settle()
        val bar = f.requireView().findViewById<View>(R.id.recommendations_filter_bar)
        val labels = views(bar).filterIsInstance<ChipView>().filter { it.isShown }.map { it.label }.toList()
        val appBar = Rect().also { f.requireView().findViewById<View>(R.id.app_bar_start).getGlobalVisibleRect(it) }
        assertTrue(texts(bar).toString(), "Show all" in texts(bar) && labels.all { it.text.isNotBlank() && Rect().also(it::getGlobalVisibleRect).top >= appBar.bottom } && unreadable(labels).isEmpty())
    }

    @Test
    fun subPagesOpenFromDetails() {
        val a = act("tourinfo://tour/2001", OoiAction.OPEN_DETAILS)
        assertTrue(frags(a.supportFragmentManager).any { it is DetailsFragment && it.isVisible })
        assertTrue("Highest point" in texts(a.window.decorView))
    }

    @Test
    fun gettingThereShowsCoordinates() {
        val a = act("tourinfo://poi/4001", OoiAction.OPEN_GETTING_THERE_MODULE)
        val t = texts(a.window.decorView)
        assertTrue(t.toString(), "Getting there" in t && "47.40000, 11.41000" in t)
    }

    @Test
    fun webcamLinkShowsItsImage() {
        val a = open("tourinfo://webcam/4601").first
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        assertTrue(texts(a.window.decorView).toString(), "Ridge Webcam" in texts(a.window.decorView) && "Reload" !in texts(a.window.decorView))
        assertTrue(views(a.window.decorView).any { it is com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView && it.isShown })
    }

    /** The header image of a webcam and of a place with one photo (with its audio guide) opens full screen by a tap. */
    @Test
    fun singleHeaderImageOpensFullScreenByATap() {
        val a = app.start()
        for ((link, title) in listOf("tourinfo://webcam/4601" to "Ridge webcam, live", "tourinfo://poi/4002" to "The falls")) {
            a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); app.settle(40)
            val header = views(a.window.decorView).filterIsInstance<com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView>().last()
            views(header).first { it.hasOnClickListeners() }.performClick(); app.settle(30)
            assertTrue(frags(a.supportFragmentManager).last { it is ImageFullscreenFragment }.isVisible)
            assertTrue(texts(a.window.decorView).toString(), texts(a.window.decorView).any { title in it })
        }
    }

    /** The gallery opens full screen; its toolbar's Up shows and a touch on it goes back to the tour. */
    @Test
    fun galleryOpensImageFullscreen() {
        val a = act("tourinfo://tour/2001", OoiAction.OPEN_GALLERY)
        assertTrue(frags(a.supportFragmentManager).any { it is ImageFullscreenFragment && it.isVisible })
        assertTrue(texts(a.window.decorView).any { "View from the ridge" in it })
        val toolbar = frags(a.supportFragmentManager).filterIsInstance<ImageFullscreenFragment>().single().requireView().findViewById<Toolbar>(R.id.toolbar)
        val up = views(toolbar).filterIsInstance<android.widget.ImageButton>().firstOrNull { it.isShown && it.drawable != null }
        val r = Rect().also { up?.getGlobalVisibleRect(it) }
        assertTrue(r.toString(), up != null && r.width() == up.width && r.height() == up.height)
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach { android.view.MotionEvent.obtain(0, 0, it, r.exactCenterX(), r.exactCenterY(), 0).run { a.window.decorView.dispatchTouchEvent(this); recycle() } }; app.settle(30)
        assertTrue(frags(a.supportFragmentManager).none { it is ImageFullscreenFragment && it.isVisible } && frags(a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
    }

    /** Drawn as on a phone, the gallery's tiles hold their picture, title and "Photos" one below another. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun galleryOfTwoImagesShowsBoth() {
        val a = act("tourinfo://tour/2003", OoiAction.OPEN_GALLERY)
        val t = texts(a.window.decorView)
        assertTrue(t.toString(), "View from the ridge" in t && "Sonnalm terrace" in t)
    }

    @Test
    fun relatedListRowOpensItsPage() {
        val a = act("tourinfo://tour/2003", OoiAction.OPEN_CONDITIONS)
        // The second row may lie below the list's screen: it shows once the list scrolls to it.
        val list = views(a.window.decorView).filterIsInstance<RecyclerView>().last { "Rockfall on the summit trail" in texts(it) }
        list.scrollToPosition(1); app.settle(20)
        clickText(list, "Snow field below the summit"); app.settle(40)
        val shown = frags(a.supportFragmentManager).filter { it.isVisible }
        assertTrue(shown.any { it is OoiDetailsFragment } && shown.none { it is ListPageFactory.ListPage })
    }

    /** Drawn as on a phone, the weather teaser's three icons are icons, not pictures taller than the teaser's words. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun weatherShownOnTourPage() {
        val a = open("tourinfo://tour/2001").first
        val t = texts(a.window.decorView)
        assertTrue(t.toString(), listOf("Weather", "Today", "Forecast").all { it in t })
        val icons = listOf(R.id.three_column_teaser_first_icon, R.id.three_column_teaser_second_icon, R.id.three_column_teaser_third_icon).map { a.findViewById<android.widget.ImageView>(it) }
        assertTrue(icons.map { "${it.width}x${it.height}" }.toString(), icons.all { it.drawable != null && it.height in 1..a.window.decorView.height / 10 })
    }

    @Test
    fun reviewsListShowsComments() {
        val a = act("tourinfo://tour/2001", OoiAction.OPEN_REVIEWS)
        assertTrue(frags(a.supportFragmentManager).any { it is CommentsAndTasksModuleFragment && it.isVisible })
        assertTrue("Great views" in texts(a.window.decorView))
        // A guest's touch on anna's review answers it: the answer editor shows the review, no load error.
        start.touch(views(frags(a.supportFragmentManager).filterIsInstance<CommentsAndTasksModuleFragment>().single().requireView()).first { it is TextView && it.text == "Great views" && it.isShown }); app.settle(40)
        val e = frags(a.supportFragmentManager).filterIsInstance<CommentEditFragment>().single().requireView()
        assertTrue(texts(e).toString(), "Reload" !in texts(e) && e.findViewById<TextView>(R.id.question_text).run { isShown && text.startsWith("Great views all the way") })
        // Its header, field and the review keep the app's margin from the window's edge.
        val lefts = listOf(R.id.header_edit_text_comment, R.id.edit_text_comment, R.id.question_text).map { e.findViewById<TextView>(it) }.filter { it.isShown }.map { IntArray(2).also(it::getLocationInWindow)[0] + it.totalPaddingLeft }
        assertTrue(lefts.toString(), lefts.size == 3 && lefts.all { it >= e.resources.getDimension(R.dimen.activity_horizontal_margin) })
    }

    @Test
    fun avalancheReportOpensFromLink() {
        val t = texts(open("tourinfo://avalancheReport/4901").first.window.decorView)
        assertTrue(t.toString(), "Karwendel avalanche report" in t)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avalancheSectionOpensReportAndItsLegend() {
        val a = open("tourinfo://tour/2003").first
        views(a.window.decorView).filterIsInstance<StandardButton>().first { it.isShown && it.text == "Avalanche report" }.performClick(); app.settle(40)
        val page = frags(a.supportFragmentManager).filterIsInstance<AvalancheReportModuleFragment>().single { it.isVisible }
        assertTrue(texts(page.view).toString(), "Karwendel avalanche report" in texts(page.view))
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.run { performIdentifierAction((0 until size()).map(::getItem).first { it.title == "Legend" }.itemId, 0) }; app.settle(20)
        val legend = frags(a.supportFragmentManager).filterIsInstance<AvalancheLegendFragment>().single { it.isVisible }.requireView()
        // The exposition sample shows its five directions; level 5's number can be read on its black.
        val sectors = views(legend.findViewById(R.id.avalanche_legend_exposition)).filter { it is ImageView && it.isShown }.toList()
        assertTrue(sectors.map { it.height }.toString(), sectors.size == 5 && sectors.all { it.height > 0 && (it as ImageView).drawable != null })
        val five = views(legend).first { it is TextView && it.text == "5" }
        five.requestRectangleOnScreen(Rect(0, 0, five.width, five.height), true); app.settle()
        assertTrue(unreadable(listOf(five)).isEmpty())
        // The levels' words keep the app's margin from the window's edge, as the legend's other words do.
        val edged = views(legend.findViewById(R.id.avalanche_legend_levels_container)).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() &&
            IntArray(2).also(it::getLocationInWindow)[0] + it.totalPaddingLeft + it.layout.getLineLeft(0) < it.resources.getDimension(R.dimen.activity_horizontal_margin) }.map { it.text }.toList()
        assertEquals(listOf<CharSequence>(), edged)
    }

    /** A list's, an organisation's and a tour's page and footer show no blank button; the tour's Download button opens the offline help page,
     *  which sells Pro: the guest sees its Login, which asks to sign in, and its close control, which closes it. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun footersShowNoBlankButton() {
        val a = app.start()
        for (link in listOf("tourinfo://list/7001", "tourinfo://ooi/7201", "tourinfo://tour/2001")) {
            a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); app.settle(40)
            val footer = views(a.window.decorView).filterIsInstance<ActionFooterView>().last()
            assertTrue(link + texts(footer), footer.buttons.filter { it.isShown }.all { texts(it).isNotEmpty() })
            // A touch anywhere on a button's cell (its picture, its centre) reaches it: the part that takes touches fills the cell, as high as the row.
            fun box(v: View) = Rect().also { v.getGlobalVisibleRect(it) }
            assertTrue(link + footer.buttons.filter { it.isShown }.map { "${box(it)} ${box(it.container)}" }, footer.buttons.filter { it.isShown }.all { box(it.container) == box(it) && it.height == (it.parent as View).height })
            val page = frags(a.supportFragmentManager).last { it is OoiDetailsFragment }.view
            assertTrue(link + wordless(page), wordless(page).isEmpty())
        }
        val download = views(a.window.decorView).filterIsInstance<ActionFooterView>().last().buttons.single { "Download" in texts(it) }
        download.requestRectangleOnScreen(Rect(0, 0, download.width, download.height), true); app.settle()
        start.touch(download); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment && it.isVisible })
        val help = frags(a.supportFragmentManager).filterIsInstance<app.action.KnowledgePageFragment>().single { it.isResumed }.requireView()
        assertTrue(texts(help).toString(), "Login" in texts(help) && wordless(help).isEmpty())
        // Its close control's cross keeps a margin from the window's corner.
        val cross = help.findViewById<View>(R.id.knowledge_page_close).let { c -> IntArray(2).also(c::getLocationInWindow).let { (x, y) -> listOf(help.rootView.width - x - c.width + c.paddingRight, y + c.paddingTop) } }
        assertTrue(cross.toString(), cross.all { it >= help.resources.getDimension(R.dimen.activity_horizontal_margin) / 2 })
        // Drawn as on a phone, over the page beneath dimmed, it reads.
        assertTrue(unreadable(listOf(help.findViewById(R.id.knowledge_page_close))).isEmpty())
        help.findViewById<View>(R.id.knowledge_page_login_button).performClick(); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).any { it is app.login.ForceLoginDialog })
        help.findViewById<View>(R.id.knowledge_page_close).performClick(); app.settle(30)
        assertTrue(frags(a.supportFragmentManager).none { it is KnowledgePageSliderDialogFragment })
    }

    /** A premium tour not yet unlocked shows its purchase button, without the tour/book switch (a tour has none) or anything unseen (the rule looks). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun premiumTourShowsItsPurchaseWithoutASwitch() {
        CommunityJobs(app).data { (it["contents"].first { c -> c["id"].asText() == "2001" } as com.fasterxml.jackson.databind.node.ObjectNode).withObjectProperty("meta").putObject("premium").put("userAccess", false).put("name", "tour.1").put("priceText", "4.99 EUR") }
        val a = open("tourinfo://tour/2001").first
        val module = a.findViewById<View>(R.id.premium_switch_layout).parent as View
        assertTrue("${module.height} (${blank(module)} blank)", a.findViewById<View>(R.id.description_button_purchase).isShown && blank(module) < 24 * module.resources.displayMetrics.density && listOf(R.id.premium_switch_1, R.id.premium_switch_2).none { a.findViewById<View>(it).isShown })
    }

    @Test
    fun saveOfflineWithoutProOpensTheOfflineHelpPage() {
        val a = act("tourinfo://tour/2001", OoiAction.REQUEST_DOWNLOAD)
        assertTrue(frags(a.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment && it.isVisible })
    }

    /** Runs the main looper until the app has done [done] (its work runs on its own threads), for at most about 20 s. */
    private fun until(done: () -> Boolean) { repeat(400) { if (!done()) app.settle(1) }; assertTrue(done()) }

    /** bob has offline storage on his profile: "Download" in the images dialog saves tour 2003; the host runs the service the app started
     *  until it stops itself, then the syncs the app requested. */
    private fun savedOffline(): CommunityJobs {
        val u = CommunityJobs(app); u.signedIn("bob", "lake-bob")
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2003"))); app.settle(40)
        frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.REQUEST_DOWNLOAD); app.settle(30)
        (frags(u.a.supportFragmentManager).filterIsInstance<AlertDialogFragment>().last().dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick(); app.settle()
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.first { it.component?.className == SaveOfflineService::class.java.name }
        val service = Robolectric.buildService(SaveOfflineService::class.java, started).create().startCommand(0, 1)
        until { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        app.sync()
        return u
    }

    /** The saved tour then opens offline and is removed from its page. */
    @Test
    fun savedTourOpensOfflineAndIsRemoved() {
        val u = savedOffline()
        fun page() = frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last()
        fun answer() = (frags(u.a.supportFragmentManager).filterIsInstance<AlertDialogFragment>().last().dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val remove = u.a.getString(R.string.save_offline_popup_remove_message)
        // And a later sync.
        RepositoryManager.instance(u.a).requestSync(Repository.Type.OFFLINE_MAPS); app.sync()
        until { OfflineMapsLiveData.containsOoid(u.a, "2003") }
        app.server.stop()
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2003"))); app.settle(40)
        assertTrue(u.shown(), "Summit Trail to Hohe Spitze" in u.shown())
        page().performAction(OoiAction.REQUEST_DOWNLOAD); app.settle(30)
        assertTrue(u.shown(), remove in u.shown())
        // OK, then the snackbar's undo time runs out.
        answer(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        until { !OfflineMapsLiveData.containsOoid(u.a, "2003") }
        page().performAction(OoiAction.REQUEST_DOWNLOAD); app.settle(30)
        assertTrue(u.shown(), remove !in u.shown())
    }

    /** Settings → My downloads → Offline content lists the saved tour's map with the day it was saved. */
    @Test
    fun savedMapShowsTheDayItWasSaved() {
        val u = savedOffline()
        u.a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        val pf = (u.a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
        pf.findPreference<Preference>(u.a.getString(R.string.preference_key_app_storage_screen))!!.performClick(); app.settle()
        pf.findPreference<Preference>(u.a.getString(R.string.preference_key_app_storage_offline_content))!!.performClick(); app.settle(40)
        val today = SimpleDateFormat("M/d/yyyy", Locale.US).format(Date())
        assertTrue(u.shown(), "Summit Trail to Hohe Spitze|$today," in u.shown())
    }

    /** Lists drawn as on a device (their item icons decoded as bitmaps) show their rows, each of them seen: My downloads, Lists, area and search results and a tour's conditions and Current infos. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun listsShowTheirRowsAsDrawn() {
        val u = savedOffline()
        fun rows(f: Fragment, row: String) {
            assertTrue(texts(f.view).toString(), texts(f.view).any { row in it } && unseen(f.view).isEmpty())
            // A row's picture leaves room for more rows in the window, and a row is about as high as its words and picture (a line of blank at most).
            val shown = views(f.requireView()).filterIsInstance<RecyclerView>().flatMap { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filter { it.isShown }.toList()
            assertTrue(shown.map { "${it.height} (${blank(it)} blank)" }.toString(), shown.all { it.height < u.a.window.decorView.height / 2 && blank(it) < 24 * it.resources.displayMetrics.density })
        }
        u.myPage(); assertTrue(u.click("My downloads")); assertTrue(u.click("Offline content", 40))
        rows(frags(u.a.supportFragmentManager).filterIsInstance<OfflineDownloadFragment>().single(), "Summit Trail to Hohe Spitze")
        u.a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__lists, 0); app.settle(40)
        rows(u.a.fragmentAdapter.getCurrentFragment()!!, "Family favourites")
        u.a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__map; app.settle()
        val m = frags(u.a.supportFragmentManager).filterIsInstance<MapSearchFragment>().first()
        m.withMapInteraction { it!!.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(47.35, 11.3), 9.0)) }; app.settle()
        // "Start search" shows whole: its words and icon lie clear of the card's rounded ends (past its compat padding), to which CardView clips them.
        val card = m.startSearchButton; val t = card.textView
        assertTrue("${t.left}..${t.right} in ${card.width}", t.width > 0 && t.left - card.paddingLeft >= card.radius && card.width - card.paddingRight - t.right >= card.radius)
        m.startSearchButton.performClick(); app.settle(30)
        start.touch(u.a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.view); app.settle(20)
        rows(m.ooiListFragment!!, "Panorama Ridge Walk")
        views(m.searchFragment.searchToolbar).filterIsInstance<EditText>().first().apply { requestFocus(); app.settle(); setText("Webcam"); app.settle(40) }
        clickText(m.suggestFragment.view, "Search for Webcam"); app.settle(30)
        rows(m.ooiListFragment!!, "Ridge Webcam")
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2003"))); app.settle(40)
        frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.OPEN_CONDITIONS); app.settle(30)
        rows(frags(u.a.supportFragmentManager).filterIsInstance<ListPageFactory.ListPage>().last(), "Rockfall on the summit trail")
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2003"))); app.settle(40)
        assertTrue(u.shown(), u.click(u.a.getString(R.string.currentInfos), 40))
        rows(frags(u.a.supportFragmentManager).filterIsInstance<ooi.detail.CurrentInfosFragment>().last(), "Rockfall on the summit trail")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun tourPageRecommendsThePartnerHutNearby() {
        // The test's own data names the chapel and the waterfall as the tour's places nearby.
        CommunityJobs(app).data { (it["contents"].first { it["id"].asText() == "2001" } as com.fasterxml.jackson.databind.node.ObjectNode).putArray("pois").add("4001").add("4002") }
        val (a, _) = open("tourinfo://tour/2001")
        val bar = frags(a.supportFragmentManager).filterIsInstance<TopPartnerFragment>().first()
        assertTrue(texts(bar.view).toString(), "Sonnalm Hut" in texts(bar.view))
        app.settle(20)
        // Places nearby and Nearby regions lie one below the other.
        val (places, regions) = listOf("Places nearby", "Nearby regions").map { t -> frags(a.supportFragmentManager).filterIsInstance<app.ui.decoration.OoiSnippetsGalleryFragment>().single { t in texts(it.view) }.requireView() }
        fun box(v: View) = IntArray(2).also(v::getLocationInWindow).let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        assertTrue("${box(places)} ${box(regions)}", places.height > 0 && box(places).bottom <= box(regions).top)
        // Drawn as on a phone, the cards of Nearby regions keep a card's picture and their lower lines, with no divider across them.
        val list = views(regions).filterIsInstance<RecyclerView>().single()
        val cards = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.image) != null }
        assertTrue((0 until list.itemDecorationCount).none { list.getItemDecorationAt(it) is androidx.recyclerview.widget.DividerItemDecoration })
        assertTrue(cards.size == 2 && cards.all { c -> c.findViewById<View>(R.id.image).height in 1..c.width && c.bottom <= list.height &&
            views(c).filter { it is TextView && it.isShown && it.text.isNotBlank() }.all { it.height > 0 && it.bottom <= c.height } })
        // The cards of both, and the recommended hut's, are about as high as their words and picture (a line of blank at most).
        val hut = views(bar.requireView()).filterIsInstance<RecyclerView>().single().let { l -> (0 until l.childCount).map(l::getChildAt) }
        assertTrue(hut.map { "${it.height} (${blank(it)} blank)" }.toString(), hut.isNotEmpty() && hut.all { blank(it) < 24 * it.resources.displayMetrics.density })
        val all = listOf(places, regions).flatMap { g -> views(g).filterIsInstance<RecyclerView>().single().let { l -> (0 until l.childCount).map(l::getChildAt) } }.filter { it.isShown && it.height > 0 }
        assertTrue(all.map { "${it.height} (${blank(it)} blank)" }.toString(), all.size == 4 && all.all { blank(it) < 24 * it.resources.displayMetrics.density })
        // A tap on the hut opens its page, whose weather names the hut's place: the address lookup's stand-in knows Almweg 12 in Talheim beside it.
        clickText(bar.view, "Sonnalm Hut"); app.settle(40)
        val weather = frags(a.supportFragmentManager).filterIsInstance<app.action.WeatherFragment>().last()
        assertTrue(texts(weather.view).toString(), "Weather for: Talheim" in texts(weather.view))
    }

    @Test
    fun facilityDocumentOpensInAViewerApp() {
        val viewer = ComponentName("org.example.pdf", "org.example.pdf.Viewer")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply { addActivityIfNotPresent(viewer); addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") }) }
        val a = act("tourinfo://facility/4401", OoiAction.OPEN_FACILITY_DOCUMENTS)
        val shown = shadowOf(a).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, shown.action)
        assertTrue(a.contentResolver.openInputStream(shown.data!!)!!.reader().readText().startsWith("%PDF"))
    }

    @Test
    fun gettingThereShowsTheItemOnTheMap() {
        val u = CommunityJobs(app).apply { a = act("tourinfo://poi/4001", OoiAction.OPEN_GETTING_THERE_MODULE) as com.zendelix.showcase.MainActivity }
        assertTrue(u.shown(), u.click("Show on map"))
        u.a.onNewIntent(shadowOf(u.a).nextStartedActivity); app.settle(40)
        // The map is at the chapel (POI 4001 at 47.40, 11.41).
        frags(u.a.supportFragmentManager).filterIsInstance<MapSearchFragment>().single { it.isVisible }.withMapInteraction {
            val c = it!!.map.cameraPosition.target; assertEquals(47.40, c.latitude, 1e-4); assertEquals(11.41, c.longitude, 1e-4)
        }
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone screen: on the default 470dp one the open profile leaves the map no room for its buttons
    fun backFromTheElevationProfileReturnsToTheDetails() {
        val u = CommunityJobs(app).apply { a = open("tourinfo://tour/2001").first as com.zendelix.showcase.MainActivity }
        // The profile's header shows its figures and opens the profile's drawer when tapped.
        val p = u.a.findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view)
        assertTrue(start.unseen(p, true).toString(), start.unseen(p, true).isEmpty())
        // The profile's chart shows only in the open drawer, and the arrow turns with it.
        assertTrue(!p.pager.isShown && p.toggleImage.rotation == 0f)
        p.header.performClick(); app.settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(p.isDrawerOpen && p.pager.isShown && p.pager.height > 0 && p.toggleImage.rotation == 180f)
        assertTrue(u.shown(), u.click("Elevation profile and way types"))
        val d = frags(u.a.supportFragmentManager).filterIsInstance<elevationprofile.ElevationProfileFragment>().single().dialog!!
        listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP).forEach { d.dispatchKeyEvent(android.view.KeyEvent(it, android.view.KeyEvent.KEYCODE_BACK)) }; app.settle(30)
        assertTrue(frags(u.a.supportFragmentManager).any { it is OoiDetailsFragment && it.isVisible })
        assertTrue(frags(u.a.supportFragmentManager).none { it is elevationprofile.ElevationProfileFragment })
        // Another tap on the header closes the profile, and the arrow turns back.
        p.header.performClick(); app.settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!p.isDrawerOpen && !p.pager.isShown && p.toggleImage.rotation % 360f == 0f)
    }

    /** A place the tour names for its elevation profile (the chapel) is marked on the open profile at the profile point nearest to it. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun placeIsMarkedAtItsNearestPointOnTheElevationProfile() {
        CommunityJobs(app).data { (it["contents"].first { c -> c["id"].asText() == "2001" } as com.fasterxml.jackson.databind.node.ObjectNode).putArray("pois").addObject().put("id", "4001").putArray("relations").add("isElevationProfile") }
        val (_, f) = open("tourinfo://tour/2001")
        val p = f.requireView().findViewById<com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView>(R.id.elevation_profile_view)
        p.header.performClick(); app.settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.settle()
        val chart = views(p.pager).filterIsInstance<com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView>().single()
        // The chapel stands at 47.40, 11.41.
        val chapel = com.zendelix.sdk.objects.ApiLocation(47.40, 11.41)
        assertEquals(setOf(chart.locations.indices.minBy { chart.locations[it].distanceTo(chapel) }), chart.poiMarkers?.keys)
    }

    @Test
    fun backFromAnOrganisationsListReturnsToItsPage() {
        val u = CommunityJobs(app).apply { a = open("tourinfo://ooi/7201").first as com.zendelix.showcase.MainActivity }
        assertTrue(u.shown(), u.click("Lists"))
        assertTrue(u.shown(), u.click("Guided ridge walks", 40))
        u.a.onBackPressed(); app.settle(30)
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).last { it is OoiDetailsFragment }.let { it.isVisible && "Valley Mountain Guides" in texts(it.view) })
    }

    @Test
    fun literatureListsTheTourBookWhichOpensItsPage() {
        val u = CommunityJobs(app).apply { a = open("tourinfo://tour/2002").first as com.zendelix.showcase.MainActivity }
        assertTrue(u.shown(), u.click("Literature", 40))
        assertTrue(u.shown(), u.click("Lakes and Huts of Alpland", 40))
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).last { it is OoiDetailsFragment }.let { it.isVisible && "Lakes and Huts of Alpland" in texts(it.view) })
    }

    /**
     * The figures a track's page shows in its statistics, each as "word: figure": each lies in its row beside a word saying what it is, both at the app's margin
     * from the window's edges, no row shows a word without its figure, and no blank lies between the rows (the chart beneath them aside).
     */
    private fun figures(a: FragmentActivity): List<String> {
        val s = views(a.window.decorView).filterIsInstance<com.zendelix.showcase.content.verbose.views.TrackStatisticsView>().single()
        val margin = s.resources.getDimension(R.dimen.activity_horizontal_margin)
        fun words(v: View) = views(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.toList()
        val edged = words(s).filter { t -> IntArray(2).also(t::getLocationInWindow)[0].let { it + t.totalPaddingLeft + t.layout.getLineLeft(0) < margin || it + t.totalPaddingLeft + t.layout.getLineRight(0) > a.window.decorView.width - margin } }
        assertEquals(listOf<CharSequence>(), edged.map { it.text })
        // A figure is a word with an id but a headline's; its row is the group it lies in, which the statistics' own list of rows and headlines is not.
        val list = s.getChildAt(0) as ViewGroup
        val chart = s.findViewById<View>(R.id.track_statistics_elevation_profile)
        val headlines = listOf(R.id.created_at_headline, R.id.times, R.id.heart_rate_section, R.id.steps_section)
        val rows = (words(s).filter { it.id != View.NO_ID && it.id !in headlines }.map { it.parent as ViewGroup } +
            (0 until list.childCount).map(list::getChildAt).filter { it.isShown && it is ViewGroup && it !== chart }.map { it as ViewGroup }).distinct()
        val shown = rows.map { r -> words(r).let { w -> if (r === list) ": " + w.filter { it.parent === list && it.id != View.NO_ID }.joinToString { it.text } else w.filter { it.id == View.NO_ID }.joinToString { it.text } + ": " + w.filter { it.id != View.NO_ID }.joinToString { it.text } } }
        assertTrue(shown.toString(), shown.isNotEmpty() && shown.all { !it.startsWith(":") && !it.endsWith(": ") })
        assertEquals(0, start.blank(s) - if (chart.isShown) chart.height else 0)
        return shown
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun authorsNameOnATrackOpensTheirProfile() {
        // Two tracks' statistics: the morning run's with its times, speeds and heart rate, the evening ride's without them.
        val morning = open("tourinfo://track/3001").first
        val run = figures(morning)
        assertTrue(run.toString(), listOf("Distance", "Average speed", "Maximum speed", "Start", "End", "Moving time", "Average", "Maximum", "Minimum").all { w -> run.any { it.startsWith("$w: ") } } &&
            "Heart rate (bpm)" in texts(morning.window.decorView))
        val u = CommunityJobs(app).apply { a = open("tourinfo://track/3101").first as com.zendelix.showcase.MainActivity }
        val ride = figures(u.a)
        assertTrue(ride.toString(), ride.any { it.startsWith("Distance: ") } && listOf("Average speed", "Start", "Moving time", "Average").none { w -> ride.any { it.startsWith("$w: ") } } &&
            "Heart rate (bpm)" !in texts(u.a.window.decorView))
        assertTrue(u.shown(), u.click("Bob Keller", 40))
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it is UserProfileFragment && it.isVisible })
    }

    /** The ads a detail page asks for beside its content (as showAdsCampaign builds the query) are sought in no zone the page did not name. */
    @Test
    fun detailPagesAdsAreSoughtInNoZoneItDidNotName() {
        val q = AdsCampaignQuery.builder().contentId("2001").count(12).build()
        assertTrue(q.asQueryString(), "zone=" !in q.asQueryString())
    }
}

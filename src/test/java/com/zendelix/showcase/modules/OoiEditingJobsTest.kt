package com.zendelix.showcase.modules

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.edit.EditImagesFragment
import app.feed.view.FeedItemView
import app.action.OoiAction
import app.format.FormattedText
import basket.BasketActions
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.RatingView
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.App
import start.covers
import start.frags
import start.touch
import start.unnamed
import start.unseen
import start.wordless
import java.io.File

/** Detail-menu and editor jobs of a signed-in user (bob, who owns track 3101, POI 4101, tour 2101, gastronomy 4201 and image 5201). */
@RunWith(RobolectricTestRunner::class)
class OoiEditingJobsTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)


    /** Signs in as bob, syncs his own content from My page, then opens [link] as from outside the app. */
    private fun open(link: String): OoiDetailsFragment {
        u.signedIn("bob", "lake-bob")
        assertTrue(u.shown(), u.click("Synchronize now")); app.sync()
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); app.settle(40)
        return frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
    }

    /** Types [text] into the open comment editor, saves and syncs. */
    private fun writeComment(text: String) {
        val e = frags(u.a.supportFragmentManager).filterIsInstance<CommentEditFragment>().last().requireView()
        // The field's header stands above it.
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty() && e.findViewById<View>(R.id.header_edit_text_comment).bottom <= e.findViewById<View>(R.id.edit_text_comment).top)
        // Its words (the field's hint while empty) and stars keep the app's margin from the window's edge.
        assertEquals(listOf<String>(), edged(e))
        e.findViewById<EditText>(R.id.edit_text_comment).setText(text)
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
    }

    /** The words (a field's hint while empty) and stars of comment editor [e] that start nearer the window's edge than the app's margin. */
    private fun edged(e: View): List<String> = views(e).filter { it.isShown }.mapNotNull { v -> fun x(w: View) = IntArray(2).also(w::getLocationInWindow)[0]
        when { v is TextView && (v.text.isNotBlank() || !v.hint.isNullOrBlank()) -> "${v.text.ifBlank { v.hint }}" to x(v) + v.totalPaddingLeft + (v.layout?.getLineLeft(0) ?: 0f)
            v is RatingView -> "stars" to (v.stars.filter { it.isShown }.minOfOrNull(::x) ?: Int.MAX_VALUE).toFloat()
            else -> null } }.filter { it.second < e.resources.getDimension(R.dimen.activity_horizontal_margin) }.map { "${it.first} at ${it.second}" }.toList()

    /** The stars of the open comment editor. */
    private fun editorStars() = frags(u.a.supportFragmentManager).filterIsInstance<CommentEditFragment>().last().requireView().findViewById<RatingView>(R.id.rating_view)

    /** The ratings of tour 2001's (or [id]'s) reviews on the server. */
    private fun serverRatings(id: String = "2001"): List<Double>? {
        var ratings: List<Double>? = null
        Thread { ratings = relatedToTour(RelatedQuery.Type.REVIEWS, id).orEmpty().map { (OAX(u.a).contents().loadOoi(it).sync() as Comment).assessment } }.apply { start(); join(20000) }
        return ratings
    }

    /** Taps the open page's edit button and gives the view of its [T] editor, whose title is set to [title]. */
    private inline fun <reified T : Fragment> editTitle(title: String): View {
        u.a.findViewById<View>(R.id.fab_edit).performClick(); app.settle(30)
        val e = frags(u.a.supportFragmentManager).filterIsInstance<T>().single().requireView()
        e.findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText(title)
        return e
    }

    /** Taps the editor [e]'s row [id], checks that the choices and fields of its [T] page each say what they are, does [on] there and goes Back. */
    private inline fun <reified T : Fragment> row(e: View, id: Int, on: (View) -> Unit = {}) {
        e.findViewById<View>(id).performClick(); app.settle(30)
        val p = frags(u.a.supportFragmentManager).filterIsInstance<T>().single().requireView()
        assertTrue(unnamed(p).toString(), unnamed(p).isEmpty() && covers(p)); on(p)
        u.a.onBackPressed(); app.settle(30)
    }

    /** Opens bob's POI 4101 in its editor, gives it the title [title], saves and syncs. */
    private fun retitleOwnPoi(title: String) {
        open("tourinfo://poi/4101")
        val e = editTitle<PoiEditFragment>(title)
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
    }

    /** The ids the server relates to tour 2001 (or [id]) under [type], as the app's list pages load them. */
    private fun relatedToTour(type: RelatedQuery.Type, id: String = "2001"): List<String>? {
        val q = RelatedQuery.builder().id(id).type(type).build()
        var ids: List<String>? = null
        Thread { ids = OAX(u.a).contents().getRelated().findIds(q).sync()?.ids }.apply { start(); join(20000) }
        return ids
    }

    /** The detail page's menu, as its toolbar offers it. */
    private fun menu(f: OoiDetailsFragment) = f.requireView().findViewById<View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun starringAListFromItsDetails() {
        val f = open("tourinfo://list/7001")
        assertTrue(menu(f).performIdentifierAction(R.id.ooi_menu_following, 0)); app.settle(30); app.sync()
        assertTrue(RepositoryManager.instance(u.a).starredBaskets.isStarred(Identifiable { "7001" }))
        // The list's page, pulled to refresh, counts bob among its followers.
        f.refreshContent(); app.settle(30)
        assertTrue(u.shown(), "1 followers" in u.shown().split("|"))
    }

    /** Tour 2002 has no reviews yet: its page's Write a review takes the first, saved without a star, which the page and its reviews
     *  then show; Write a review opens it again with five stars to pick, and the one picked rates it. */
    @Test
    fun writtenReviewShowsAmongTheReviews() {
        val f = open("tourinfo://tour/2002")
        assertTrue(u.shown(), u.click("Write a review"))
        writeComment("Lovely ride with the kids")
        // The page's reviews section loaded the list before: a pull on the page (refreshContent) updates it; the page opened again
        // shows what it loaded.
        f.refreshContent(); app.settle(40)
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2002"))); app.settle(40)
        val t = start.texts(frags(u.a.supportFragmentManager).filterIsInstance<app.action.RatingsPreviewFragment>().last().view)
        assertTrue(t.toString(), "Lovely ride with the kids" in t)
        frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.OPEN_REVIEWS); app.settle(30)
        assertTrue(u.shown(), "Lovely ride with the kids" in u.shown())
        u.a.onBackPressed(); app.settle(30)
        assertTrue(u.shown(), u.click("Write a review"))
        assertTrue(editorStars().stars.all { it.isShown && it.width > 0 && it.height > 0 })
        editorStars().stars[2].performClick()
        writeComment("Lovely ride with the kids")
        assertEquals(listOf(3.0), serverRatings("2002"))
    }

    /** Tour 2001's page, New review, four stars and a text, saved; the tour's page. */
    private fun fourStarReviewOnTour2001(): OoiDetailsFragment {
        val f = open("tourinfo://tour/2001")
        f.performAction(OoiAction.NEW_REVIEW); app.settle(30)
        editorStars().stars[3].performClick()
        writeComment("Four stars for the ridge")
        return f
    }

    @Test
    fun fourStarReviewReachesTheServerWithItsRating() {
        fourStarReviewOnTour2001()
        assertTrue(serverRatings().toString(), 4.0 in serverRatings().orEmpty())
    }

    /** A 4-star review on tour 2001, which has anna's 5-star one: the page's reviews show it first, rated 4.5 from two reviews. */
    @Test
    fun savedReviewShowsFirstOnThePageWithTheRating() {
        val f = fourStarReviewOnTour2001()
        // A pull on the page (refreshContent) loads it anew; the page opened again shows what it loaded.
        f.refreshContent(); app.settle(40)
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        val t = start.texts(frags(u.a.supportFragmentManager).filterIsInstance<app.action.RatingsPreviewFragment>().last().view)
        assertTrue(t.toString(), "4.5" in t && "(2)" in t && "Write a review" in t && t.indexOf("Four stars for the ridge") in 0 until t.indexOf("Great views"))
        // The summary and each review show their stars (the section lies in the page's scroll view); a tap on the summary's stars
        // opens the reviews, whose stars show bob's rating.
        val s = frags(u.a.supportFragmentManager).filterIsInstance<app.action.RatingsPreviewFragment>().last().requireView()
        val stars = views(s).filterIsInstance<RatingView>().filter { it.isShown }.toList()
        assertTrue(unseen(s, true).toString(), unseen(s, true).isEmpty() && stars.map { it.rating } == listOf(4.5, 4.0, 5.0))
        generateSequence<View>(stars[0].stars[0]) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick(); app.settle(30)
        val m = frags(u.a.supportFragmentManager).filterIsInstance<CommentsAndTasksModuleFragment>().last().requireView()
        assertTrue(unseen(m).toString(), unseen(m).isEmpty() && m.findViewById<RatingView>(R.id.rating_view).run { isShown && rating == 4.0 })
    }

    @Test
    fun publicTourOffersBookmarkDownloadAndItsGpxWithItsPoints() {
        val f = open("tourinfo://tour/2001")
        assertTrue(listOf(R.id.ooi_menu_bookmark, R.id.ooi_menu_download).all { menu(f).findItem(it) != null })
        assertTrue(menu(f).performIdentifierAction(R.id.ooi_menu_export_gpx, 0)); app.settle(40)
        val share = generateSequence { shadowOf(u.a).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val gpx = u.a.contentResolver.openInputStream(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.reader().readText()
        assertEquals(gpx, 5, Regex("<trkpt ").findAll(gpx).count())
    }

    @Test
    fun routeSentToTheConnectedAccountAnswersItsState() {
        u.signedIn()
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        val f = frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
        assertTrue(menu(f).performIdentifierAction(R.id.ooi_menu_connected_accounts_send_route, 0)); app.settle(40)
        assertTrue(u.shown(), u.a.getString(R.string.connectedAccounts_sentToGarminSuccess) in u.shown())
    }

    @Test
    fun ownTrackConvertsToARouteThatOpensOnItsPage() {
        val f = open("tourinfo://track/3101")
        assertTrue(menu(f).performIdentifierAction(R.id.ooi_menu_convert_track_to_route, 0)); app.settle(30)
        assertTrue(u.shown(), u.click(u.a.getString(R.string.createRoute)))
        val e = frags(u.a.supportFragmentManager).filterIsInstance<TourEditFragment>().single().requireView()
        e.findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Lake loop route")
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync(); app.settle(30)
        val id = u.server("sync/user/content?type=tour").path("contents").map { it.path("id").asText() }.single { it != "2101" }
        assertEquals("Lake loop route", u.server("contents/$id").path("contents")[0].path("title").asText())
        // The new tour's page, which asks whether to make a video of the route.
        assertTrue(u.shown(), "Lake loop route" in u.shown() && u.a.getString(R.string.dialog_title_save_tour) in u.shown())
    }

    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the Reset buttons' pictures as a device draws them
    @Test
    fun ownTourEditedFromItsDetailsEndsOnItsPage() {
        // Words keep the app's margin from the window's edges: the page's footer, the editor's switches and the Details page's labels and months.
        fun edged(w: List<android.widget.TextView>) = w.filter { t -> val x = IntArray(2).also(t::getLocationInWindow)[0] + t.totalPaddingLeft; val m = t.resources.getDimension(R.dimen.activity_horizontal_margin)
            (0 until t.layout.lineCount).any { x + t.layout.getLineLeft(it) < m || x + t.layout.getLineRight(it) > t.rootView.width - m } }.map { t -> t.text }
        val page = open("tourinfo://tour/2101").requireView()
        assertTrue(covers(page.findViewById(R.id.scroll_container)))
        assertEquals(listOf<CharSequence>(), edged(views(page).filterIsInstance<com.zendelix.showcase.framework.views.IconButton>().filter { it.isShown }.map { it.title }.toList()))
        val e = editTitle<TourEditFragment>("Lake shore loop")
        assertTrue(unnamed(e).toString() + start.unseen(e), covers(e) && unnamed(e).isEmpty() && start.unseen(e).isEmpty() && start.texts(e).containsAll(listOf("Save", "Preview", "Delete", "Category")))
        assertEquals(listOf<CharSequence>(), edged(listOf(R.id.switch_publish, R.id.switch_show_on_map).map { id -> e.findViewById(id) }))
        // The editor's rows, each page's choices and fields saying what they are: a category from Category, Ski touring's Specific details with a check box per direction.
        e.findViewById<View>(R.id.selection_button_category).performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Ski touring"))
        row<app.edit.EditSpecificDetailsFragment>(e, R.id.selection_button_specific_details) { assertTrue(start.texts(it).containsAll(listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW"))) }
        // Details: each duration's choice stands with its own duration; the four ratings show their labels and circles, and a touch on stamina's third circle rates it 3.
        row<app.edit.TourDetailsEditFragment>(e, R.id.selection_button_details) { val t = start.texts(it)
            assertTrue(t.toString(), t.indexOf("Own duration") == t.indexOf("Calculated duration") + 2 && t.containsAll(listOf("Ascent", "Descent", "Highest point", "Lowest point", "Experience", "Landscape", "Stamina", "Technique")))
            assertEquals(listOf<CharSequence>(), edged(views(it).filterIsInstance<android.widget.TextView>().filter { l -> l.isShown && (l.text.toString() in listOf("Ascent", "Descent", "Experience", "Stamina") || l.parent is com.zendelix.showcase.framework.views.SeasonsView) }.toList()))
            val circles = views(it).filterIsInstance<ClassificationView>().flatMap { r -> r.circles.asSequence() }.toList()
            assertTrue(circles.map { c -> "${c.width}x${c.height}" }.toString(), circles.size == 24 && circles.all { c -> c.isShown && c.width > c.paddingLeft + c.paddingRight && c.height > c.paddingTop + c.paddingBottom })
            touch(it.findViewById<ClassificationView>(R.id.edit_tour_stamina).circles[2]); app.settle()
            // The Reset buttons of ascent, descent, lowest and highest point read on their grey.
            assertEquals(listOf<String>(), start.unreadable(listOf(R.id.reset_ascent, R.id.reset_descend, R.id.reset_min_altitude, R.id.reset_max_altitude).map { id -> it.findViewById(id) })) }
        // Getting there, typed and left with Back at once.
        row<app.edit.GettingThereFragment>(e, R.id.selection_button_getting_there) { it.findViewById<FloatingLabelLayout>(R.id.edit_text_getting_there).editText!!.setText("Bus 4 to the jetty.")
            assertEquals(listOf<CharSequence>(), edged(listOf(it.findViewById(R.id.switch_public_transport_friendly)))) }
        row<app.edit.EditTourDescriptionFragment>(e, R.id.selection_button_description) { it.findViewById<FloatingLabelLayout>(R.id.edit_text_long).editText!!.setText("Flat along the shore.") }
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync(); app.settle(30)
        assertEquals("Lake shore loop", u.server("contents/2101").path("contents")[0].path("title").asText())
        assertEquals("Bus 4 to the jetty.", u.server("contents/2101?display=verbose").path("contents")[0].path("texts").path("gettingThere").asText())
        assertEquals(3, u.server("contents/2101").path("contents")[0].path("ratingInfo").path("stamina").asInt())
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).none { it is TourEditFragment } && u.a.getString(R.string.pleaseWait) !in u.shown())
        assertTrue(u.shown(), listOf("Lake shore loop", "Ski touring", "Flat along the shore.").all { it in u.shown() })
    }

    /** The preview of bob's tour from its editor offers Publish on its one bottom button. */
    @Test
    fun ownTourPreviewOffersPublish() {
        open("tourinfo://tour/2101")
        u.a.findViewById<View>(R.id.fab_edit).performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Preview"))
        val p = frags(u.a.supportFragmentManager).last { it is OoiDetailsFragment }.requireView()
        assertTrue(start.texts(p).toString(), u.a.getString(R.string.publish) in start.texts(p) && wordless(p).isEmpty())
    }

    /** A GPX file opened while the server offers no routing tree for tours (their categories' root is of no type) gives bob a tour
     *  without a category: its editor opens, and so does its Details page. */
    @Test
    fun ownTourWithoutACategoryOpensInTheEditorAndItsDetails() {
        u.data { (it["categories"].first { c -> c["id"].asText() == "10" } as com.fasterxml.jackson.databind.node.ObjectNode).put("ooiType", "none")
            .path("category").forEach { c -> (c as com.fasterxml.jackson.databind.node.ObjectNode).put("ooiType", "tour") } }
        u.signedIn("bob", "lake-bob")
        val gpx = File(u.a.cacheDir, "shore.gpx").apply { writeText("<gpx><trk><name>Shore walk</name><trkseg><trkpt lat=\"47.25\" lon=\"11.12\"/><trkpt lat=\"47.26\" lon=\"11.14\"/></trkseg></trk></gpx>") }
        // The editor binds the tour in a posted callback: an exception there reaches the main thread's handler, not the test.
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, t -> crash = t }
        u.a = app.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))); app.settle(60)
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(null, crash)
        val e = frags(u.a.supportFragmentManager).filterIsInstance<TourEditFragment>().single().requireView()
        assertTrue(start.texts(e).toString(), "Category" in start.texts(e) && "Tours" !in start.texts(e))
        row<app.edit.TourDetailsEditFragment>(e, R.id.selection_button_details)
    }

    @Test
    fun ownGastronomyOpensFromItsLinkAndIsEdited() {
        open("tourinfo://gastro/4201")
        assertTrue(u.shown(), "Kiosk at the jetty" in u.shown())
        val e = editTitle<GastronomyEditModule>("Kiosk on the pier")
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty())
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync(); app.settle(30)
        assertEquals("Kiosk on the pier", u.server("contents/4201").path("contents")[0].path("title").asText())
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).none { it is GastronomyEditModule } && "Kiosk on the pier" in u.shown())
    }

    /** bob's photo opens from My photos; its editor takes a new title and, through License information, a licence, author and source, and saves them all. */
    @Test
    fun ownPhotoOpensFromMyPhotosAndItsEditorsSave() {
        u.signedIn("bob", "lake-bob")
        assertTrue(u.shown(), u.click("Synchronize now")); app.sync()
        assertTrue(u.shown(), u.click("My photos"))
        assertTrue(u.shown(), u.click("Boats at the jetty", 40))
        assertTrue(u.shown(), "Boats at the jetty" in u.shown() && "My photos" !in u.shown())
        val full = frags(u.a.supportFragmentManager).filterIsInstance<app.image.ImageFullscreenFragment>().single().requireView()
        assertTrue(wordless(full).toString(), full.findViewById<View>(R.id.fab_edit).isShown && wordless(full).isEmpty())
        editTitle<EditImageFragment>("Boats at dusk")
        row<LicenseEditFragment>(frags(u.a.supportFragmentManager).filterIsInstance<EditImageFragment>().single().requireView(), R.id.edit_button) {
            assertTrue(u.shown(), u.click("CC BY 4.0")); it.findViewById<EditText>(R.id.author).setText("Bob Lake"); it.findViewById<EditText>(R.id.source).setText("Lake club")
        }
        frags(u.a.supportFragmentManager).filterIsInstance<EditImageFragment>().single().requireView().findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
        val photo = u.server("contents/5201").path("contents")[0]
        val meta = photo.path("meta")
        assertEquals(photo.toString(), listOf("Boats at dusk", "1", "Bob Lake", "Lake club"), listOf(photo.path("title").asText(), meta.path("license").path("id").asText(), meta.path("author").path("name").asText(), meta.path("source").path("name").asText()))
        u.a.onBackPressed(); app.settle(30)
        assertTrue(u.shown(), u.click("Boats at dusk", 40) && "Photo: Bob Lake, CC BY 4.0, Lake club" in u.shown().split("|"))
    }

    @Test
    fun ownPoiEditedFromItsDetails() {
        retitleOwnPoi("Bench with a view")
        assertTrue(u.shown(), "Bench with a view" in u.shown())
    }

    @Test
    fun ownPoiTitleAndTextSavedRightAfterTypingAreBothKept() {
        open("tourinfo://poi/4101")
        val e = editTitle<PoiEditFragment>("Bench in the sun")
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty())
        e.findViewById<EditText>(R.id.edit_text_poi).setText("Warm at noon.")
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
        assertTrue(u.shown(), "Bench in the sun" in u.shown() && "Warm at noon." in u.shown())
    }

    @Test
    fun reportedConditionShowsAmongTheTourConditions() {
        val f = open("tourinfo://tour/2001")
        f.performAction(OoiAction.NEW_CONDITION); app.settle(30)
        assertTrue(u.shown(), u.click("Done"))
        val e = frags(u.a.supportFragmentManager).filterIsInstance<ConditionEditFragment>().first().requireView()
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty())
        e.findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Fallen tree")
        e.findViewById<EditText>(R.id.edit_text_condition_text).setText("Fallen tree below the ridge")
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync(); app.sync()
        // The tour's conditions as its list loads them (tour 2001 has none of its own).
        val ids = relatedToTour(RelatedQuery.Type.CONDITIONS)
        assertTrue(ids.toString(), ids?.size == 1)
        f.performAction(OoiAction.OPEN_CONDITIONS); app.settle(30)
        assertTrue(u.shown(), "Fallen tree" in u.shown())
        // After a pull on the page (refreshContent), the page opened again lists it under Current infos.
        f.refreshContent(); app.settle(40)
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        assertTrue(u.shown(), u.click(u.a.getString(R.string.currentInfos), 40))
        val infos = frags(u.a.supportFragmentManager).filterIsInstance<ooi.detail.CurrentInfosFragment>().single()
        assertTrue(u.shown(), "Fallen tree" in start.texts(infos.view))
    }

    @Test
    fun recentlyViewedListSyncsFromThePendingScreen() {
        retitleOwnPoi("Bench at dusk")
        u.myPage()
        // The snackbar that says so leaves Sign out, at the page's end, to a touch: it asks to sign out.
        val page = u.a.findViewById<androidx.core.widget.NestedScrollView>(R.id.layout_logged_in).also { it.scrollTo(0, it.getChildAt(0).height); app.settle() }
        start.touch(page.findViewById(R.id.my_page_logout)); app.settle()
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it.tag == "logout_dialog" } && u.click("No"))
        assertTrue(u.shown(), "1 element waits to be synchronized" in u.shown() && u.click("View"))
        frags(u.a.supportFragmentManager).filterIsInstance<PendingSyncModule>().single().requireView().findViewById<View>(R.id.button_synchronize).performClick()
        app.sync(); u.myPage()
        assertTrue(u.shown(), "waits to be synchronized" !in u.shown())
    }

    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** Opens tour 2001 and bookmarks it into a new list, "Ridge walks"; gives the tour's page. */
    private fun bookmarkIntoNewList(): OoiDetailsFragment {
        val f = open("tourinfo://tour/2001")
        f.performAction(OoiAction.BOOKMARK); app.settle(30)
        val d = frags(u.a.supportFragmentManager).filterIsInstance<BasketActions>().first().dialog as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText("Ridge walks")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); app.settle(30)
        return f
    }

    @Test
    fun bookmarkedTourGoesToANewList() {
        val f = bookmarkIntoNewList()
        assertTrue(u.shown(), "Added to Ridge walks" in u.shown()); app.sync()
        f.performAction(OoiAction.BOOKMARK); app.settle(30)
        assertTrue(u.shown(), "Ridge walks" in u.shown())
    }

    @Test
    fun renamedListReachesTheServerAndThePendingScreenListsWhatWaits() {
        bookmarkIntoNewList()
        u.myPage(); assertTrue(u.shown(), u.click("Synchronize now")); app.sync()
        u.a.findViewById<View>(R.id.circular_buttons_third_item).performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Ridge walks", 40))
        val e = editTitle<BasketEditFragment>("Ridge trails")
        assertTrue(unnamed(e).toString(), unnamed(e).isEmpty())
        e.findViewById<View>(R.id.button_left).performClick(); app.settle(30); app.sync()
        val lists = u.server("sync/user/content?type=list").path("contents").map { u.server("contents/" + it.path("id").asText()).path("contents")[0].path("title").asText() }
        assertTrue(lists.toString(), "Ridge trails" in lists)
        // Opening the tour again puts the recently viewed list in the queue: the pending screen lists it.
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        u.myPage(); assertTrue(u.shown(), "1 element waits to be synchronized" in u.shown() && u.click("View"))
        val p = frags(u.a.supportFragmentManager).filterIsInstance<PendingSyncModule>().single()
        assertTrue(start.texts(p.view).toString(), "Recently viewed" in start.texts(p.view))
    }

    /** The new list, opened before its first sync, goes to recently viewed; synchronized from the pending screen, the server's recently viewed holds the list's server id. */
    @Test
    fun pendingScreenListsANewListByName() {
        bookmarkIntoNewList()
        u.myPage(); u.a.findViewById<View>(R.id.circular_buttons_third_item).performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Ridge walks", 40))
        u.myPage(); assertTrue(u.shown(), "2 elements wait to be synchronized" in u.shown() && u.click("View"))
        val p = frags(u.a.supportFragmentManager).filterIsInstance<PendingSyncModule>().single()
        // The new list and the recently viewed one (the tour was opened) both show whole within the list, scrolled to as a user does:
        // the list is scrolled on until the row is laid out (a row taller than the list leaves the next one unbound), then to its name.
        val list = views(p.requireView()).filterIsInstance<RecyclerView>().first()
        val row = { name: String -> var v = u.find(p.view, name); while (v == null && list.canScrollVertically(1)) { list.scrollBy(0, list.height / 2); v = u.find(p.view, name) }; v }
        val whole = { name: String -> row(name)?.let { v -> v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true); Rect().let { r -> v.getGlobalVisibleRect(r) && r.height() == v.height } } == true }
        assertTrue(start.texts(p.view).toString(), covers(p.requireView()) && whole("Ridge walks") && whole("Recently viewed"))
        p.requireView().findViewById<View>(R.id.button_synchronize).performClick(); app.settle(30); app.sync()
        val lists = u.server("sync/user/content?type=list").path("contents").map { u.server("contents/" + it.path("id").asText()).path("contents")[0] }
        val viewed = lists.single { it.path("title").asText() == "Recently viewed" }.path("items").map { it.path("id").asText() }
        assertTrue(viewed.toString(), lists.single { it.path("title").asText() == "Ridge walks" }.path("id").asText() in viewed && viewed.none { it.startsWith("baskets:") })
    }

    @Test
    fun askedQuestionGoesToTheTourQuestions() {
        val f = open("tourinfo://tour/2001")
        // The tour's questions show no stars; their Add button opens a question's editor, which shows none either.
        f.performAction(OoiAction.OPEN_QUESTIONS); app.settle(30)
        val m = frags(u.a.supportFragmentManager).filterIsInstance<CommentsAndTasksModuleFragment>().last().requireView()
        assertTrue(wordless(m).toString(), wordless(m).isEmpty() && views(m).none { it is RatingView && it.isShown })
        m.findViewById<View>(R.id.fab_add).performClick(); app.settle(30)
        assertTrue(views(frags(u.a.supportFragmentManager).filterIsInstance<CommentEditFragment>().last().requireView()).none { it is RatingView && it.isShown })
        writeComment("Is the ridge path open in winter?")
        // Having asked, bob writes a review: the page's Write a review and the reviews' Add button open a new review with stars,
        // and a star picked in the reviews opens one with that rating. Back from a new review asks about it; No leaves it unsaved.
        val discard = { u.a.onBackPressed(); app.settle(30); assertTrue(u.shown(), u.click("No")) }
        u.a.onBackPressed(); app.settle(30)
        assertTrue(u.shown(), u.click("Write a review") && editorStars().isShown)
        discard()
        f.performAction(OoiAction.OPEN_REVIEWS); app.settle(30)
        val r = frags(u.a.supportFragmentManager).filterIsInstance<CommentsAndTasksModuleFragment>().last().requireView()
        assertTrue(unseen(r).toString(), unseen(r).isEmpty() && r.findViewById<View>(R.id.fab_add).isShown && r.findViewById<View>(R.id.rating_view).isShown)
        assertTrue(u.shown(), u.click("Add"))
        assertTrue(editorStars().isShown); discard()
        r.findViewById<RatingView>(R.id.rating_view).stars[2].performClick(); app.settle(30)
        assertEquals(3.0, editorStars().rating, 0.0)
        writeComment("Steep but worth it")
        // The tour's questions as the server lists them (its review 4801 is none), and its reviews.
        val ids = relatedToTour(RelatedQuery.Type.QUESTIONS)
        assertTrue("$ids ${serverRatings()}", ids?.size == 1 && serverRatings().orEmpty().sorted() == listOf(3.0, 5.0))
    }

    @Test
    fun answerShowsAmongTheQuestionAnswers() {
        val f = open("tourinfo://tour/2001")
        f.performAction(OoiAction.NEW_QUESTION); app.settle(30)
        writeComment("Is the ridge path open in winter?")
        // Related lists are served from the app's cache for a while: a pull on the details page (refreshContent) updates them.
        f.refreshContent(); app.settle(30)
        f.performAction(OoiAction.OPEN_QUESTIONS); app.settle(30)
        // The Answer of the question in the opened list (the page beneath shows its review's Answer too).
        u.find(frags(u.a.supportFragmentManager).filterIsInstance<CommentsAndTasksModuleFragment>().last().view, u.a.getString(R.string.answer))!!.performClick(); app.settle(30)
        writeComment("Yes, with snowshoes")
        // The next sync brings the own question back with its answer.
        RepositoryManager.instance(u.a).requestSync(Repository.Type.COMMENTS); app.sync()
        f.performAction(OoiAction.OPEN_QUESTIONS); app.settle(30)
        assertTrue(u.shown(), u.click(FormattedText.createFromQuantity(u.a, R.plurals.answer_quantity, 1).build()))
        assertTrue(u.shown(), "Yes, with snowshoes" in u.shown())
    }

    @Test
    fun galleryPhotoOfAReviewShowsAmongTheTourImages() {
        val f = open("tourinfo://tour/2001")
        f.performAction(OoiAction.NEW_REVIEW); app.settle(30)
        // The editor's add-photo tile, the picker's gallery button, and a photo the gallery hands back.
        val tiles = frags(u.a.supportFragmentManager).filterIsInstance<EditImagesFragment>().last().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        tiles.getChildAt(0).performClick(); app.settle(30)
        assertTrue(u.shown(), u.click("Choose an image", 10))
        val photo = Uri.fromFile(File.createTempFile("ridge", ".jpg").apply { writeText("jpeg bytes") })
        shadowOf(u.a).receiveResult(shadowOf(u.a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo)); app.settle(30)
        // The sync after the photo's upload brings the review its server id (the tour's community images list the photos of its comments).
        writeComment("View from the ridge"); app.sync()
        val ids = relatedToTour(RelatedQuery.Type.COMMUNITY_IMAGES)
        assertTrue(ids.toString(), ids?.size == 1)
        // The photo, saved without a title, shows its picture in bob's news feed on My page, as his other photo does.
        u.myPage(); app.settle(30)
        val photos = views(u.a.window.decorView).filterIsInstance<FeedItemView>().filter { "Bob Keller shared a photo" in start.texts(it) }.toList()
        assertTrue(u.shown(), photos.size == 2 && photos.all { r -> views(r).filterIsInstance<ImageView>().drop(1).first().run { isShown && height > 0 && drawable != null } })
    }

    /** Organisation 7201's page offers a guest Follow; bob's Follow turns into Following and the server's following list holds
     *  it, and Following asks to Unfollow, which takes it off. */
    @Test
    fun followedOrganisationFromItsDetails() {
        u.a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://organisation/7201"))); app.settle(40)
        assertTrue(u.shown(), "Follow" in u.shown().split("|"))
        open("tourinfo://organisation/7201")
        val following = { u.server("sync/user/social?type=following").path("contents").map { it.path("id").asText() } }
        assertTrue(u.shown(), u.click("Follow")); app.sync()
        assertTrue(u.shown(), "Following" in u.shown().split("|"))
        assertEquals(listOf("7201"), following())
        assertTrue(u.click("Following")); assertTrue(u.shown(), u.click("Unfollow")); app.sync()
        assertTrue(u.shown(), "Follow" in u.shown().split("|"))
        assertEquals(listOf<String>(), following())
    }

    /** Another user's tour and track kept for editing each stay in their own id cache. */
    @Test
    fun foreignTourAndTrackKeepTheirOwnIdCaches() {
        u.a = app.start()
        val m = RepositoryManager.instance(u.a)
        m.set(RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE, setOf("2001"))
        m.set(RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE, setOf("3001"))
        assertEquals(setOf("2001"), m.get(RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE))
    }
}

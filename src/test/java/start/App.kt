package start

import android.content.Context
import android.content.Intent
import app.healthconnect.HealthConnectManager
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.graphics.Rect
import android.widget.AbsListView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.snackbar.Snackbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.zendelix.framework.views.SelectionButton
import com.google.android.material.textfield.TextInputLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import android.content.SyncResult
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.RepositoryManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.livedata.MapContentViewModel
import app.livedata.OfflineMapsLiveData
import app.livedata.SensorLiveData
import app.livedata.UserMapsLiveData
import app.livedata.UserProfileLoader
import app.location.HighPriorityLocationLiveData
import app.location.MediumPriorityLocationLiveData
import app.util.PlayerHolder
import com.zendelix.sdk.api.sync.framework.AccountUtils
import com.zendelix.sdk.api.sync.framework.SyncAdapter
import com.zendelix.showcase.MainActivity
import contentserver.ContentServer
import org.junit.rules.ExternalResource
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.ActionMenuView
import android.content.res.ColorStateList
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDrawable
import org.xmlpull.v1.XmlPullParser
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.google.android.material.shape.MaterialShapeDrawable
import de.geomobile.tourinfo.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

/**
 * The app as its host runs it, for the job tests: the content server stand-in on the manifest's
 * API server port during each test, and MainActivity started with an optional intent.
 */
class App : ExternalResource() {
    lateinit var server: ContentServer

    override fun before() {
        server = ContentServer.start(8088)
    }

    /** What [settle] found unseen on the screens the test opened, each named by its fragment (or activity, dialog). */
    private val unseenOnScreens = sortedSetOf<String>()

    /** What [settle] found seen badly there: a page's word over the map, a control over another or over a page's start, a snackbar over a bottom bar item, a picture too large for its row or card, words over words, words broken, a word or a toolbar's icon below 3:1 on its background, tappable pictures alike, a page a touch passes through to the map. */
    private val seenBadly = sortedSetOf<String>()

    override fun after() {
        server.stop()
        // The next test is a new app process: the process singletons this test's application made go.
        listOf(RepositoryManager::class.java to "unique", LocalBroadcastManager::class.java to "mInstance",
            HighPriorityLocationLiveData::class.java to "instance", MediumPriorityLocationLiveData::class.java to "instance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance", sensor.CompassSensor::class.java to "instance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A Health Connect service a test gave the host goes with the host.
        ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowServiceManager::class.java, "binderServices").remove(Context.HEALTHCONNECT_SERVICE)
        // And the signed-in user's profile loader and the map's loaders: a stale map loader never hands the new map its items, so the map never gets ready;
        // a stale offline maps loader never sees the maps saved in the new process.
        listOf(UserProfileLoader, MapContentViewModel, UserMapsLiveData, SensorLiveData, HealthConnectManager, OfflineMapsLiveData).forEach { h -> PlayerHolder::class.java.run {
            val made = h.javaClass.enclosingClass.declaredConstructors.single { it.parameterCount == 1 }.apply { isAccessible = true }
            getDeclaredField("instance").apply { isAccessible = true }.set(h, null)
            getDeclaredField("creator").apply { isAccessible = true }.set(h, { a: Any -> made.newInstance(a) })
        } }
        if (unseenOnScreens.isNotEmpty()) throw AssertionError("Shown but unseen (no size, or outside the window): $unseenOnScreens")
        if (seenBadly.isNotEmpty()) throw AssertionError("Shown but seen badly (over the map, over another control, a page's start or the bottom bar, a picture too large for its row, words over words, words broken, below 3:1 on its background, alike another tappable picture, letting touches through to the map): $seenBadly")
    }

    fun start(intent: Intent? = null): MainActivity {
        // The host's network reaches the internet, as a device's does.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /** Runs the main looper until the screen has settled (network answers arrive on other threads). */
    fun settle(rounds: Int = 15) { repeat(rounds) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }; look() }

    /** Adds what's [unseen] in the resumed activities' and the shown dialogs' laid out windows to [unseenOnScreens], what's seen [badly] there to [seenBadly]. */
    private fun look() {
        val activities = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        val fragments = activities.filterIsInstance<FragmentActivity>().flatMap { frags(it.supportFragmentManager) }.filter { it.view != null }
        (activities.map { it.window to it } + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! to it }).forEach { (w, owner) ->
            hidden(w.decorView).forEach { v ->
                val screen = generateSequence(v) { it.parent as? View }.firstNotNullOfOrNull { p -> fragments.find { it.view === p } } ?: owner
                unseenOnScreens += "${screen.javaClass.simpleName}: ${name(v)}"
            }
            badly(w.decorView).forEach { (v, what) ->
                val screen = generateSequence(v) { it.parent as? View }.firstNotNullOfOrNull { p -> fragments.find { it.view === p } } ?: owner
                seenBadly += "${screen.javaClass.simpleName}: ${name(v)} $what"
            }
        }
    }

    /** Runs the syncs the app has requested, as the system's sync framework does on a device. */
    fun sync() {
        val context = RuntimeEnvironment.getApplication()
        val account = AccountUtils.createOrGetAccount(context)
        SyncAuthority.values().map { it.asString(context) }.forEach { authority ->
            val status = ShadowContentResolver.getStatus(account, authority, true)
            if (status.syncRequests > 0) {
                status.syncRequests = 0
                SyncAdapter(context).onPerformSync(account, status.syncExtras, authority, null, SyncResult())
            }
        }
        settle()
    }
}

/** The texts a user sees under [v]. */
fun texts(v: View?): List<String> = when {
    v == null || !v.isShown -> emptyList()
    v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The ids of the buttons and selection rows under [v] that a user sees without a word (an image button: without a picture or description; a plain View: neither). */
fun wordless(v: View?): List<String> = when {
    v == null || !v.isShown -> emptyList()
    v is SelectionButton && v.text.isBlank() || v is Button && v.text.isBlank() || v is ImageButton && v.drawable == null && v.contentDescription.isNullOrBlank() -> listOf(v.resources.getResourceEntryName(v.id))
    v.javaClass == View::class.java && v.hasOnClickListeners() -> listOf(v.resources.getResourceEntryName(v.id)) // a plain View tapped as a control
    v is ViewGroup -> (0 until v.childCount).flatMap { wordless(v.getChildAt(it)) }
    else -> emptyList()
}

/** [wordless] under [v], and the text fields a user sees there with no hint; either is named by a shown text whose labelFor is it. */
fun unnamed(v: View?): List<String> {
    fun shown(w: View): List<View> = if (!w.isShown) emptyList() else listOf(w) + ((w as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
    val all = v?.let(::shown).orEmpty()
    val labelled = all.filter { it is TextView && it.text.isNotBlank() && it.labelFor != View.NO_ID }.map { it.labelFor }
    return wordless(v).filter { n -> labelled.none { v!!.resources.getResourceEntryName(it) == n } } + all.filter { it is EditText && it.hint.isNullOrBlank() && it.id !in labelled }
        .map { f -> ((f.parent?.parent as? TextInputLayout) ?: f).let { if (it.id == View.NO_ID) "EditText" else it.resources.getResourceEntryName(it.id) } }
}

/** The texts, pictures and controls under [v] that are shown but that a user can't see: with no size, or wholly outside the window where no scrolling view, pager, drawer or bottom sheet holds them. */
fun unseen(v: View?, scrolls: Boolean = false): List<String> = hidden(v, scrolls).map(::name)

private fun id(v: View) = runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

private fun name(v: View) = id(v) ?: "${v.javaClass.simpleName} ${(v as? TextView)?.text ?: ""} in ${generateSequence(v.parent as? View) { it.parent as? View }.firstNotNullOfOrNull(::id)}"

private fun hidden(v: View?, scrolls: Boolean = false): List<View> = when {
    // A view waiting for its layout (a text or picture that just came in) is looked at once it is laid out; a picture view still loading has nothing to see.
    v == null || !v.isShown || v.isLayoutRequested -> emptyList()
    (v is TextView && (v.text.isNotBlank() || !v.hint.isNullOrBlank()) || v is ImageView && v.drawable != null || v !is TextView && v !is ImageView && v.hasOnClickListeners()) &&
        (v.width == 0 || v.height == 0 || !scrolls && !v.getGlobalVisibleRect(Rect())) -> listOf(v)
    v is ViewGroup -> (0 until v.childCount).flatMap { hidden(v.getChildAt(it), scrolls || v is ScrollView || v is NestedScrollView || v is HorizontalScrollView ||
        v is RecyclerView || v is AbsListView || v is ViewPager || v is ViewPager2 || v is DrawerLayout ||
        (v.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is BottomSheetBehavior<*>) }
    else -> emptyList()
}

/** A finger's touch on [v], which a user sees (shown, nothing it lies in at alpha 0, on the screen), where it lands in [v]'s window. */
fun touch(v: View) {
    val r = Rect()
    if (!v.isShown || generateSequence(v) { it.parent as? View }.any { it.alpha == 0f } || !v.getGlobalVisibleRect(r)) throw AssertionError("Not seen: ${name(v)}")
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { MotionEvent.obtain(0, 0, it, r.exactCenterX(), r.exactCenterY(), 0).run { v.rootView.dispatchTouchEvent(this); recycle() } }
}

/** Every fragment under [fm], nested ones too. */
fun frags(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + frags(it.childFragmentManager) }

/** Whether what lies beneath [v] (the map under a page, an editor under its sub-page) is hidden all over [v]'s area, each point of it under a shown view of [v] with an opaque background, and a touch on [v]'s foot stops in [v]. */
fun covers(v: View): Boolean {
    fun opaque(w: View): Boolean = w.background.let { it is android.graphics.drawable.ColorDrawable && it.alpha == 255 ||
        it is com.google.android.material.shape.MaterialShapeDrawable && it.fillColor?.defaultColor?.let(android.graphics.Color::alpha) == 255 }
    fun shown(w: View): List<View> = if (!w.isShown) emptyList() else listOf(w) + ((w as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
    val rects = shown(v).filter(::opaque).map { w -> Rect().also { w.getGlobalVisibleRect(it) } }
    val area = Rect().also { v.getGlobalVisibleRect(it) }
    val taken = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).map { MotionEvent.obtain(0, 0, it, v.width / 2f, v.height - 2f, 0).let { e -> v.dispatchTouchEvent(e).also { e.recycle() } } }.first()
    return taken && !area.isEmpty && (0..10).all { i -> (0..10).all { j -> val x = area.left + (area.width() - 1) * i / 10; val y = area.top + (area.height() - 1) * j / 10; rects.any { it.contains(x, y) } } }
}

/** The plain colour [d] fills with: null where it fills nothing, [UNKNOWN] where not one plain opaque colour (a picture, a gradient, a see-through colour). */
private fun fill(d: Drawable?): Long? = when (d) {
    null -> null
    is ColorDrawable -> d.color.toLong()
    is GradientDrawable -> if (d.colors != null) UNKNOWN else d.color?.getColorForState(d.state, 0)?.toLong()
    is MaterialShapeDrawable -> d.fillColor?.getColorForState(d.state, 0)?.toLong()
    is DrawableWrapper -> fill(d.drawable)
    is StateListDrawable -> fill(d.current)
    is LayerDrawable -> (d.numberOfLayers - 1 downTo 0).filter { d.getId(it) != android.R.id.mask }.firstNotNullOfOrNull { fill(d.getDrawable(it)) }
    else -> UNKNOWN
}?.let(::opaque)

private fun opaque(c: Long) = if (c == UNKNOWN) c else when (android.graphics.Color.alpha(c.toInt())) { 0 -> null; 255 -> c; else -> UNKNOWN }

/** What [v]'s background fills with; a background tint (a material button's colour) paints over its drawable's. */
private fun paint(v: View): Long? = v.background?.let { d -> ViewCompat.getBackgroundTintList(v)?.let { opaque(it.getColorForState(v.drawableState, 0).toLong()) } ?: fill(d) }

private const val UNKNOWN = 1L shl 40
private const val MAP = 1L shl 41

/** The first opaque colour drawn behind [v] (its own background, an earlier sibling's under it, an ancestor's, the window's last); [MAP] where a page lets the shown map beneath through; [UNKNOWN] where a picture lies behind. */
private fun behind(v: View): Long? {
    var c = v
    var w = v
    while (true) {
        paint(c)?.let { return it }
        val p = c.parent as? ViewGroup ?: return null
        if (p.id == R.id.main_fragment_container && p.rootView.findViewById<View>(R.id.map_fragment)?.isShown == true) return MAP
        // Where [v] lies in [p] (also on a pager's other page), under which earlier siblings; a scrolled word passes over what lies behind its scrolling view.
        if (c is ScrollView || c is NestedScrollView || c is RecyclerView || c is AbsListView) w = c
        val r = Rect(0, 0, w.width, w.height).also { p.offsetDescendantRectToMyCoords(w, it) }
        for (i in p.indexOfChild(c) - 1 downTo 0) {
            val s = p.getChildAt(i)
            if (!s.isShown || !Rect().let { s.getHitRect(it); it.contains(r.centerX(), r.centerY()) }) continue
            (paint(s) ?: UNKNOWN.takeIf { s is ImageView && s.drawable != null || s is com.mapbox.mapboxsdk.maps.MapView })?.let { return it }
        }
        c = p
    }
}

private val animator = View::class.java.getDeclaredField("mAnimator").apply { isAccessible = true }
private val animations = listOf("mAnimatorMap", "mPendingAnimations").map { android.view.ViewPropertyAnimator::class.java.getDeclaredField(it).apply { isAccessible = true } }

/** Whether [v] is drawn see-through (alpha 0) or still moves or fades there (its or a view's it lies in animate() not yet at its end, as the test's clock stands). */
private fun moving(v: View) = generateSequence(v) { it.parent as? View }.any { w -> w.alpha == 0f ||
    animator.get(w)?.let { a -> animations.any { f -> f.get(a).let { it is Map<*, *> && it.isNotEmpty() || it is Collection<*> && it.isNotEmpty() } } } == true }

/** Whether [v] lies in a view that scrolls it (what lies over it moves off as the user scrolls). */
private fun scrolled(v: View) = scrollers(v).any()

/** The scrolling views that [v] lies in. */
private fun scrollers(v: View) = generateSequence(v.parent as? View) { it.parent as? View }.filter(::scrolls)

/** Whether [v] scrolls what it holds. */
private fun scrolls(v: View) = v is ScrollView || v is NestedScrollView || v is HorizontalScrollView || v is RecyclerView || v is AbsListView

/** The shown texts and controls under [root] seen badly: a page's word with the map beneath showing through, a tappable control over another control, a toolbar's title or a page's words and pictures, a picture too large for its list's row or card, words over words, a word or a toolbar's icon below 3:1 on its background ([faint]), tappable pictures [alike], a snackbar over a bottom bar's item, a page a touch passes through to the map ([through]). */
private fun badly(root: View): List<Pair<View, String>> {
    val shown = mutableListOf<View>()
    // The platform's own dialogs' views (android: ids) are drawn as the platform draws them.
    fun walk(v: View) { if (!v.isShown || v.isLayoutRequested || v.width == 0 || v.height == 0) return; if (v.id == View.NO_ID || v.id ushr 24 != 1) shown += v; (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } }
    walk(root)
    val found = mutableListOf<Pair<View, String>>()
    shown.filterIsInstance<TextView>().filter { it.text.isNotBlank() }.forEach { t ->
        val b = behind(t)
        if (b == MAP) found += t to "over the map"
    }
    found += faint(root)
    found += alike(root)
    found += through(root)
    fun rect(v: View) = Rect().takeIf { v.getGlobalVisibleRect(it) }
    // A snackbar lies above the bottom bar, not on its items.
    val items = shown.filterIsInstance<NavigationBarItemView>()
    shown.filterIsInstance<Snackbar.SnackbarLayout>().forEach { s -> items.filter { i -> rect(s)?.let { r -> rect(i)?.let(r::intersect) } == true }
        .forEach { found += s to "over the bottom bar's ${it.itemData?.title}" } }
    val map = root.findViewById<View>(R.id.map_fragment)
    fun inMap(v: View) = map != null && generateSequence(v) { it.parent as? View }.any { it === map }
    fun tappable(v: View) = v.hasOnClickListeners() && (v !is TextView || v.text.isNotBlank()) && (v !is ImageView || v.drawable != null)
    val controls = shown.filter { v -> !scrolled(v) && (tappable(v) || v is TextView && v.parent is Toolbar && v.text.isNotBlank()) }
    // A control in a bar that scrolls only sideways (a row of chips) stays where it is over the page, as one outside any scrolling view.
    fun across(s: View) = s is HorizontalScrollView || s is RecyclerView && s.layoutManager?.canScrollVertically() == false
    val tops = shown.filter { v -> scrollers(v).all(::across) && tappable(v) }
    val content = shown.filter { it is TextView && it.text.isNotBlank() || it is ImageView && it.drawable != null }
    for (top in tops) for (under in content) {
        if (top === under || inMap(top) || inMap(under)) continue // the map's own buttons are laid out by the map, not a page
        if (moving(top) || moving(under)) continue // looked at where it comes to rest
        val up = generateSequence(top) { it.parent as? View }.toList()
        val down = generateSequence(under) { it.parent as? View }.toList()
        val common = up.firstOrNull { it in down } ?: continue
        if (common === top || common === under) continue
        val (a, b) = up[up.indexOf(common) - 1] to down[down.indexOf(common) - 1]
        val g = common as ViewGroup
        if (compareValues(a.z, b.z).let { it < 0 || it == 0 && g.indexOfChild(a) < g.indexOfChild(b) }) continue // drawn beneath it
        val ra = rect(top) ?: continue; val rb = rect(under) ?: continue
        val i = Rect(ra); if (!i.intersect(rb) || i.width() * i.height() * 5 < minOf(ra.width() * ra.height(), rb.width() * rb.height())) continue
        // A page's words and pictures that scroll under a control are seen badly where no scrolling takes them from under it: at the top of a page at its start, at the foot of one at its end.
        val page = down.subList(1, down.indexOf(common)).lastOrNull { scrolls(it) && !across(it) }
        if (page == null && under !in controls || page != null && page.canScrollVertically(if (ra.centerY() < (rect(page) ?: ra).centerY()) -1 else 1)) continue
        if (page != null && up.subList(0, up.indexOf(common)).any { it.z > 0f }) continue // a floating control (a card or button with its shadow) is seen over the page
        if (up.subList(1, up.indexOf(common)).any { paint(it) != null && (page == null || rect(it)?.contains(rect(page) ?: ra) == true) }) continue // a page covers it
        found += top to "over ${name(under)}"
    }
    // A picture in a list's row or card over half the window high, larger than its row or card, or at its own full height (none set) making it over half the window high; a pager's page aside.
    for (p in content.filterIsInstance<ImageView>()) {
        val item = generateSequence(p as View) { it.parent as? View }.firstOrNull { it.parent is AbsListView || it.parent is RecyclerView && (it.parent as View).parent !is ViewPager2 } ?: continue
        if (p.height > root.height / 2 || p.width > item.width || p.height > item.height || p.layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT && item.height > root.height / 2 && p.height * 3 > item.height)
            found += p to "a ${p.width}x${p.height} picture in a ${item.width}x${item.height} row or card"
    }
    // Words drawn over other words in one row, card or page: the lines' boxes meet, no scrolling takes them apart and no page between covers them; looked at
    // where the test draws as a device does (@GraphicsMode(NATIVE)): the legacy mode's text metrics are not a font's.
    if (org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode::class.java) != org.robolectric.annotation.GraphicsMode.Mode.NATIVE) return found
    fun ink(t: TextView): Rect { val l = t.layout; val at = IntArray(2).also(t::getLocationInWindow); val x = at[0] + t.totalPaddingLeft - t.scrollX; val y = at[1] + t.totalPaddingTop - t.scrollY
        return Rect(x + (0 until l.lineCount).minOf { l.getLineLeft(it).toInt() }, y + l.getLineTop(0), x + (0 until l.lineCount).maxOf { l.getLineRight(it).toInt() }, y + l.getLineBottom(l.lineCount - 1)) }
    val words = content.filterIsInstance<TextView>().filter { it.layout != null && rect(it) != null && generateSequence(it as View) { v -> v.parent as? View }.all { v -> v.rotation == 0f } } // a turned word's box isn't its lines'
    for ((n, t) in words.withIndex()) for (o in words.drop(n + 1)) {
        val i = ink(t); if (!i.intersect(ink(o)) || i.width() <= 0 || i.height() * 4 <= minOf(t.lineHeight, o.lineHeight)) continue
        val up = generateSequence(t as View) { it.parent as? View }.toList(); val down = generateSequence(o as View) { it.parent as? View }.toList()
        val common = up.firstOrNull { it in down } ?: continue
        val between = up.subList(1, up.indexOf(common)) + down.subList(1, down.indexOf(common))
        if (between.any { scrolls(it) || it is ViewPager || it is ViewPager2 || paint(it) != null }) continue
        found += o to "drawn over ${name(t)}"
    }
    // Words broken inside a word that fits a line, or a line wider than its view shows ([broken]).
    found += words.filter { broken(listOf(it)).isNotEmpty() }.map { it to "broken: ${(0 until it.layout.lineCount).map { i -> it.text.subSequence(it.layout.getLineStart(i), it.layout.getLineEnd(i)) }}" }
    return found
}

/** The pages over the shown map (the views in main_fragment_container) that let a touch through to the map where a shown view of theirs is drawn (grouped by the view drawn there) or at the room they keep at their foot: each point of an 11 by 11 grid over a page where the page paints and nothing over the pages (the bottom bar) lies gets a DOWN, then a CANCEL, so nothing is clicked; a point on a scrolling view still in motion gets none (it takes the touch, and a DOWN would stop its scroll), so the check leaves the page as it was. */
private fun through(root: View): List<Pair<View, String>> {
    val host = root.findViewById<ViewGroup>(R.id.main_fragment_container) ?: return emptyList()
    if (root.findViewById<View>(R.id.map_fragment)?.isShown != true) return emptyList()
    val over = (host.parent as ViewGroup).let { p -> (p.indexOfChild(host) + 1 until p.childCount).map(p::getChildAt) }.filter { it.isShown }.mapNotNull { w -> Rect().takeIf { w.getGlobalVisibleRect(it) } }
    // A view its alpha keeps unseen draws nothing.
    fun shown(w: View): List<View> = if (!w.isShown || w.alpha == 0f) emptyList() else listOf(w) + ((w as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
    return (0 until host.childCount).map(host::getChildAt).filter { it.isShown && !it.isLayoutRequested }.mapNotNull { page ->
        val area = Rect().takeIf { page.getGlobalVisibleRect(it) } ?: return@mapNotNull null
        val drawn = shown(page).filter { paint(it) != null }.mapNotNull { w -> Rect().takeIf { w.getGlobalVisibleRect(it) }?.let { w to it } }
        val at = IntArray(2).also(page::getLocationInWindow)
        val moved = shown(page).filter(::inMotion).mapNotNull { w -> Rect().takeIf { w.getGlobalVisibleRect(it) } }
        // The room a page keeps at its foot (for a bottom bar) is the page's too.
        val foot = Rect(area.left, area.bottom - page.paddingBottom, area.right, area.bottom)
        val passed = (0..10).flatMap { j -> (0..10).map { i -> area.left + (area.width() - 1) * i / 10 to area.top + (area.height() - 1) * j / 10 } }
            .filter { (x, y) -> (drawn.any { it.second.contains(x, y) } || foot.contains(x, y)) && over.none { it.contains(x, y) } }
            .filterNot { (x, y) -> moved.any { it.contains(x, y) } || listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL).map { MotionEvent.obtain(0, 0, it, (x - at[0]).toFloat(), (y - at[1]).toFloat(), 0).let { e -> page.dispatchTouchEvent(e).also { e.recycle() } } }.first() }
        (page to "lets touches through to the map: ${passed.groupBy { (x, y) -> drawn.lastOrNull { it.second.contains(x, y) }?.first?.let(::name) ?: "its foot" }}").takeIf { passed.isNotEmpty() }
    }
}

/** Whether scrolling view [v] still scrolls or flings (its scroller running, a list settling). */
private fun inMotion(v: View) = if (v is RecyclerView) v.scrollState == RecyclerView.SCROLL_STATE_SETTLING else scrolls(v) && generateSequence<Class<*>>(v.javaClass) { it.superclass }
    .firstNotNullOfOrNull { c -> c.declaredFields.find { it.name == "mScroller" } }?.apply { isAccessible = true }?.get(v).let { it is android.widget.OverScroller && !it.isFinished }

/** [v] and the views under it that are shown and laid out with a size, the views with android: ids too. */
private fun laidOut(v: View): List<View> = if (!v.isShown || v.isLayoutRequested || v.width == 0 || v.height == 0) emptyList()
    else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { laidOut(g.getChildAt(it)) } } ?: emptyList())

/** The words and toolbar icons (Up, a menu's) under [root] that read below 3:1 on the plain colour behind them; a disabled word that its colours draw faint, as the platform's convention is, aside. */
private fun faint(root: View): List<Pair<View, String>> {
    // Also the views with android: ids (a preference's title and summary).
    return laidOut(root).mapNotNull { v ->
        val ink = when {
            v is TextView -> v.currentTextColor.takeIf { v.text.isNotBlank() && (v.isEnabled || v.textColors.getColorForState(intArrayOf(android.R.attr.state_enabled), it) == it) }
            v is ImageView && (v.parent is Toolbar || v.parent is ActionMenuView) -> ink(v)
            else -> null
        } ?: return@mapNotNull null
        val b = behind(v)?.takeIf { it != MAP && it != UNKNOWN }?.toInt() ?: return@mapNotNull null
        val ratio = ColorUtils.calculateContrast(ColorUtils.compositeColors(ink, b), b)
        (v to "reads %.1f:1 on its background: #%08X on #%08X".format(ratio, ink, b)).takeIf { ratio < 3 }
    }
}

/** The one colour [v]'s picture draws in: its tint, else the one fill of its vector file's paths; null where that can't be told (a photo, several colours). */
private fun ink(v: ImageView): Int? {
    val d = v.drawable ?: return null
    // A tint (the view's, or the picture's own: a toolbar's or AppCompat's) paints over the picture's colours.
    val tint = v.imageTintList ?: ownTint(d)
    if (tint != null) return tint.getColorForState(v.drawableState, tint.defaultColor)
    val id = (Shadow.extract<Any>(d) as? ShadowDrawable)?.createdFromResId ?: 0
    return if (id == 0) null else inks.getOrPut(id) { runCatching { v.resources.getXml(id).use { x ->
        val fills = mutableSetOf<Int?>()
        while (x.next() != XmlPullParser.END_DOCUMENT) if (x.eventType == XmlPullParser.START_TAG && x.name == "path" && x.getAttributeValue(ANDROID, "fillColor") != null) {
            val ref = x.getAttributeResourceValue(ANDROID, "fillColor", 0)
            fills += if (ref != 0) v.resources.getColor(ref, v.context.theme) else x.getAttributeValue(ANDROID, "fillColor").takeIf { it.startsWith("#") }?.let(android.graphics.Color::parseColor)
        }
        fills.singleOrNull()
    } }.getOrNull() }
}

/** The tint [d] draws its picture in (a toolbar's or AppCompat's), if any. */
private fun ownTint(d: Drawable) = d.constantState?.let { s -> generateSequence<Class<*>>(s.javaClass) { it.superclass }
    .firstNotNullOfOrNull { c -> c.declaredFields.find { it.name == "mTint" } }?.apply { isAccessible = true }?.get(s) as? ColorStateList }

/** The tappable pictures under [root] (a picture button, a picture with a click listener, a toolbar's or menu's icon) that draw the same as another one there from another drawable resource: the same paths in the same colours (or tint), or the same bitmap. */
private fun alike(root: View): List<Pair<View, String>> {
    val pictures = laidOut(root).mapNotNull { v -> when {
        v is ImageView && (v.hasOnClickListeners() || v.parent is Toolbar || v.parent is ActionMenuView) -> v.drawable?.let { v to it }
        v is TextView && v.parent is ActionMenuView -> v.compoundDrawables.firstOrNull { it != null }?.let { v to it } // a menu item's icon
        else -> null
    } }.mapNotNull { (v, d) ->
        val made = generateSequence(d) { (it as? DrawableWrapper)?.drawable ?: (it as? androidx.core.graphics.drawable.WrappedDrawable)?.wrappedDrawable }
            .firstOrNull { (Shadow.extract<Any>(it) as? ShadowDrawable)?.createdFromResId ?: 0 != 0 } ?: return@mapNotNull null
        val id = (Shadow.extract<Any>(made) as ShadowDrawable).createdFromResId
        val tint = ((v as? ImageView)?.imageTintList ?: (v as? TextView)?.compoundDrawableTintList ?: ownTint(d) ?: ownTint(made))?.let { it.getColorForState(v.drawableState, it.defaultColor) }
        Triple(v, id, drawings.getOrPut(id to tint) { drawing(v, id, tint) } ?: return@mapNotNull null)
    }
    return pictures.flatMapIndexed { i, (v, id, look) -> pictures.drop(i + 1).filter { (_, j, l) -> j != id && l == look }.map { (w) -> v to "alike ${name(w)}" } }
}

/** What [drawing] has read, by resource id and tint. */
private val drawings = mutableMapOf<Pair<Int, Int?>, String?>()

/** What resource [id] draws in [tint] (else in its own colours): its vector file's tags but for its size, or its bitmap's bytes. */
private fun drawing(v: View, id: Int, tint: Int?): String? = runCatching { v.resources.getXml(id).use { x ->
    buildString {
        while (x.next() != XmlPullParser.END_DOCUMENT) if (x.eventType == XmlPullParser.START_TAG) {
            append('<').append(x.name)
            for (a in 0 until x.attributeCount) if (!(x.name == "vector" && x.getAttributeName(a) in setOf("width", "height")) && !(tint != null && x.getAttributeName(a) == "fillColor"))
                append(' ').append(x.getAttributeName(a)).append('=').append(x.getAttributeValue(a))
        }
        append(" tint=").append(tint)
    }
} }.getOrNull() ?: runCatching { v.resources.openRawResource(id).use { it.readBytes().contentHashCode().toString() + " tint=$tint" } }.getOrNull()

private const val ANDROID = "http://schemas.android.com/apk/res/android"

/** The fills of the vector files [ink] has read, by resource id. */
private val inks = mutableMapOf<Int, Int?>()

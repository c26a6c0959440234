/*
 * Robolectric tests for the settings screen reached from the navigation drawer footer. settings()
 * opens the screen for a guest or a signed-in user and returns the activity with its
 * PreferenceFragment. click() then opens entries by their key resource, and the tests inspect the
 * sub-fragments found in the fragment manager. Most account tests change a value and then close
 * screens and call app.sync(). They then check the result on the server, through the account text,
 * a profile load or a loaded URL. scrolledTo() retries scrolling, because rows whose content comes
 * from the server can shift after images load.
 */
package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.extensions.findConsentSetting
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.modules.views
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.consent.UserPreferenceFragment
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.CommunityJobs
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.zendelix.showcase.offline.OfflineSettings
import start.App
import start.covers
import start.frags
import start.texts
import start.touch
import start.unseen
import start.unreadable
import org.robolectric.annotation.GraphicsMode
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    /** The settings screen from the drawer footer; [signedIn]: of a signed-in user. */
    private fun settings(signedIn: Boolean = false): Pair<MainActivity, PreferenceFragment> {
        // The guest path starts the app itself, then idles the main looper for two seconds of
        // simulated time so delayed startup posts run before settling.
        val a = if (signedIn) u.signedIn().let { u.a } else app.start().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.settle() }
        // Opens settings through the drawer's footer menu id, as a tap on that item would.
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        // Throws ClassCastException if the current fragment is not a SettingsFragment.
        return a to (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
    }
    /** The open settings page covers the map and shows each of its views, its toolbar with [title] and Up. */
    private fun page(a: MainActivity, title: String) = (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).requireView().let { v ->
        assertTrue(unseen(v).toString(), covers(v) && unseen(v).isEmpty() && v.findViewById<Toolbar>(R.id.toolbar).run { this.title == title && navigationIcon != null }) }
    /** Scrolls [f]'s list to [pref] until [find] sees its view: the accounts and their pictures come from the server, and a picture may come in after a scroll and push the rows down. */
    private fun <T : Any> scrolledTo(f: PreferenceFragmentCompat, pref: () -> Preference?, find: () -> T?): T = (1..20).firstNotNullOf { pref()?.let(f::scrollToPreference); app.settle(); find() }
    /**
     * Looks the preference up by the string of the key resource. The !! throws if that key is not
     * on the page, and settling lets the opened screen attach.
     */
    private fun click(a: MainActivity, pf: PreferenceFragment, key: Int) { pf.findPreference<Preference>(a.getString(key))!!.performClick(); app.settle() }

    /**
     * Runs with Robolectric's native graphics, so views are measured and drawn by the real
     * graphics stack.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun footerOpensSettingsAndVersionShowsTheApp() {
        val (a, pf) = settings()
        val shown = texts(a.findViewById(R.id.main_fragment_container))
        // These are the headings a guest sees; the account part offers only the sign-in entry.
        assertTrue(shown.toString(), shown.containsAll(listOf("Settings", "Account", "Log in or register", "General")))
        // The guest's button shows its words (a ButtonPreference's button in preference_button_link).
        val login = views(a.findViewById(R.id.main_fragment_container)).filterIsInstance<Button>().single { it.text == "Log in or register" }
        assertTrue(unreadable(listOf(login)).isEmpty())
        page(a, "Settings")
        click(a, pf, R.string.preference_key_info_version)
        // Takes the last DialogFragment, the one the version entry just opened.
        val dialog = frags(a.supportFragmentManager).filterIsInstance<DialogFragment>().last()
        assertTrue(texts(dialog.dialog?.window?.decorView).any { "de.geomobile.tourinfo" in it })
    }

    @Test
    fun imperialUnitsShowDistancesInMiles() {
        val (a, pf) = settings()
        click(a, pf, R.string.preference_key_app_language_region)
        val units = frags(a.supportFragmentManager).filterIsInstance<UserPreferenceFragment>().single().preferenceFragment!!
        val distance = units.findPreference<ListPreference>(a.getString(R.string.preference_key_app_general_distance_unit_system))!!
        // Sets the value only when the change listener accepts it, as a ListPreference does on a
        // user's pick.
        if (distance.callChangeListener("IMPERIAL")) distance.value = "IMPERIAL"
        val b = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://ooi/2002"))); app.settle(40)
        val shown = texts(b.window.decorView)
        // Matches a digit, a space and "mi" at a word end, so "3.2 mi" passes and "3.2 min" does
        // not.
        assertTrue(shown.toString(), shown.any { Regex("\\d mi\\b").containsMatchIn(it) })
    }

    @Test
    fun hidingUntranslatedContentReachesTheAccount() {
        val (a, pf) = settings(signedIn = true)
        click(a, pf, R.string.preference_key_account_language_region)
        val prefs = frags(a.supportFragmentManager).filterIsInstance<UserPreferenceFragment>().single().preferenceFragment!!
        val filter = prefs.findPreference<ListPreference>(a.getString(R.string.preference_key_app_general_language_filter))!!
        // Chooses HIDE_UNTRANSLATED the same way a user pick would, accepted by the change
        // listener first.
        if (filter.callChangeListener("HIDE_UNTRANSLATED")) filter.value = "HIDE_UNTRANSLATED"
        // Closing the screen, settling and syncing sends the choice to the account before it is
        // read.
        a.closeScreen(); app.settle(30); app.sync()
        // The value HIDE_UNTRANSLATED is expected in the account's JSON as "hideUntranslated".
        assertTrue(u.account(), "\"translationPreference\":\"hideUntranslated\"" in u.account())
    }

    @Test
    fun unitChangeLeavesTheMapAsItIsAndOfflineModeStillTellsOfItself() {
        val (a, pf) = settings()
        click(a, pf, R.string.preference_key_app_language_region)
        val units = frags(a.supportFragmentManager).filterIsInstance<UserPreferenceFragment>().single().preferenceFragment!!
        val distance = units.findPreference<ListPreference>(a.getString(R.string.preference_key_app_general_distance_unit_system))!!
        if (distance.callChangeListener("IMPERIAL")) distance.value = "IMPERIAL"
        app.settle()
        // A unit change must show no toast at all, so the count must stay zero.
        assertTrue(ShadowToast.shownToastCount().toString(), ShadowToast.shownToastCount() == 0)
        OfflineSettings(a).isOfflineModeEnabled = true; app.settle()
        // Either of the two offline-mode toast texts passes.
        assertTrue(ShadowToast.showedToast("Offline mode on") || ShadowToast.showedToast("Switched to your offline maps."))
    }

    @Test
    fun signedInUserSeesAndChangesNotificationAndPrivacyConsents() {
        val (a, pf) = settings(signedIn = true)
        click(a, pf, R.string.preference_key_account_notifications)
        val notif = frags(a.supportFragmentManager).filterIsInstance<ConsentFragment>().single()
        assertTrue(texts(notif.view).toString(), texts(notif.view).containsAll(listOf("Product offers", "By email", "As push message")))
        val offer = notif.findPreference<SwitchPreference>("consent.notif.email.productOffers")!!
        offer.performClick(); app.settle()
        // A single click must turn the email product-offers switch on, so it is expected to start
        // off.
        assertTrue(offer.isChecked)
        a.closeScreen(); app.settle()
        click(a, pf, R.string.preference_key_app_privacy_screen)
        // Takes the last ConsentFragment, the privacy screen just opened.
        val privacy = frags(a.supportFragmentManager).filterIsInstance<ConsentFragment>().last()
        assertTrue(texts(privacy.view).toString(), texts(privacy.view).contains("Publish recorded tracks"))
    }

    @Test
    fun connectedAccountsShowTheUsersAccountsAndHealthConnectLeadsToItsInstall() {
        val (a, pf) = settings(signedIn = true)
        // The connected-accounts entry must be visible for a signed-in user before it is opened.
        assertTrue(pf.findPreference<Preference>(a.getString(R.string.preference_key_account_connected_accounts))!!.isVisible)
        click(a, pf, R.string.preference_key_account_connected_accounts)
        val f = frags(a.supportFragmentManager).filterIsInstance<ConnectedAccountsPreferenceFragment>().single()
        f.listView.scrollToPosition(0); app.settle()
        assertTrue(texts(f.view).toString(), texts(f.view).contains("Watch sync"))
        // Each account's logo comes in 48 dp wide (the size first-commit ImagePreference asks for), and both accounts show in the window.
        val size = a.resources.getDimensionPixelSize(R.dimen.organization_logo_image_size)
        // A lambda, so each call reads the list again: a logo counts only once it is shown and its
        // image has loaded.
        val logos = { views(f.listView).filter { it.id == R.id.preference_logo && it.isShown && (it as android.widget.ImageView).drawable != null }.toList() }
        // Settles up to ten times until two loaded logos are shown.
        repeat(10) { if (logos().size < 2) app.settle() }
        assertTrue(logos().map { "${it.width}x${it.height}" }.toString(), logos().size == 2 && logos().all { it.width <= size && it.height <= size })
        f.listView.scrollToPosition(f.listView.adapter!!.itemCount - 1); app.settle()
        assertTrue(texts(f.view).toString(), texts(f.view).contains("Google Health Connect"))
        // Drains every activity start already recorded, so the next read returns only the one
        // Connect starts.
        while (shadowOf(a).nextStartedActivity != null) Unit
        // Collects every TextView reading Connect in the view tree, depth first.
        fun connects(v: View?): List<View> = if (v is TextView && v.text == "Connect") listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { connects(v.getChildAt(it)) } else emptyList()
        // The label itself may not be clickable, so the loop climbs to the nearest ancestor that
        // has a click listener.
        var button: View? = connects(f.view).last(); while (!button!!.hasOnClickListeners()) button = button.parent as View
        button.performClick(); app.settle()
        // Health Connect is not installed on the host: Connect leads to its store page.
        assertTrue(shadowOf(a).nextStartedActivity?.data.toString() == "market://details?id=com.google.android.apps.healthdata")
    }

    /** Settings → App options greet a signed-in user in plain words, with their email; Membership shows their plan, a page no touch passes through to the map (App's check). */
    @Test
    fun signedInUserIsWelcomedWithTheirEmailAndSeesTheirMembership() {
        val (a, pf) = settings(signedIn = true)
        click(a, pf, R.string.preference_key_app_options)
        val shown = texts(a.findViewById(R.id.main_fragment_container))
        assertTrue(shown.toString(), shown.any { it.startsWith("Welcome\nanna@example.org") })
        page(a, a.getString(R.string.app_options))
        a.closeScreen(); app.settle()
        click(a, pf, R.string.preference_key_account_membership_screen)
        assertTrue(texts(a.findViewById(R.id.main_fragment_container)).contains(a.getString(R.string.membership_basic)))
    }

    @Test
    fun guestsLogInEntryOpensTheSignIn() {
        val (a, _) = settings()
        views(a.findViewById(R.id.main_fragment_container)).filterIsInstance<Button>().single { it.text == "Log in or register" }.performClick(); app.settle()
        assertTrue(frags(a.supportFragmentManager).any { it.javaClass.simpleName == "ForceLoginDialog" })
    }

    @Test
    fun connectedAccountsConsentIsChangedByATap() {
        val (a, pf) = settings(signedIn = true)
        click(a, pf, R.string.preference_key_account_connected_accounts)
        val f = frags(a.supportFragmentManager).filterIsInstance<ConnectedAccountsPreferenceFragment>().single()
        // Climbs from the matching TextView up to the ancestor whose parent is the list, which is
        // the whole row. Returns null when no such text is shown.
        fun row(text: String): View? = views(f.listView).filterIsInstance<TextView>().firstOrNull { it.text == text }?.let { v -> generateSequence(v as View) { it.parent as? View }.first { it.parent === f.listView } }
        // Scrolls until the row is on screen, then clicks the only Switch inside it.
        scrolledTo(f, { f.findPreference("consent.fitnessDiary.shareActivities") }) { row("Share my activities") }
            .let { views(it).filterIsInstance<Switch>().single() }.performClick(); app.settle()
        assertTrue(f.findPreference<SwitchPreference>("consent.fitnessDiary.shareActivities")!!.isChecked)
        // A finger's touch on the row turns it off, and another turns it on again.
        listOf(false, true).forEach { on -> touch(row("Share my activities")!!); app.settle()
            assertEquals(on, f.findPreference<SwitchPreference>("consent.fitnessDiary.shareActivities")!!.isChecked) }
        // Leaving the screens saves the consent; the sync takes it to the server.
        a.closeScreen(); app.settle(); a.closeScreen(); app.settle(); app.sync()
        var user: User? = null
        // Loads the profile on its own thread and waits at most 20 000 ms; if the load has not
        // finished by then, user stays null and the check fails.
        Thread { user = OAX(a).communityX().synchronization().loadProfile().sync()?.data }.apply { start(); join(20000) }
        assertTrue(user?.findConsentSetting("fitnessDiary", "consent.fitnessDiary.shareActivities")?.value == true)
    }

    /**
     * Fixes the screen at 411 by 891 dp and draws with native graphics.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun disconnectEndsTheConnectionAndTheAccountOffersConnect() {
        val (a, pf) = settings(signedIn = true)
        click(a, pf, R.string.preference_key_account_connected_accounts)
        val f = frags(a.supportFragmentManager).filterIsInstance<ConnectedAccountsPreferenceFragment>().single()
        val disconnect = a.getString(R.string.connectedAccounts_disconnect)
        // Both lookups use singleOrNull, so a missing or doubled Disconnect preference or button
        // counts as not found and the scroll is tried again.
        scrolledTo(f, { (0 until f.preferenceScreen.preferenceCount).map { f.preferenceScreen.getPreference(it) }.singleOrNull { it.title == disconnect } }) { views(f.listView).filterIsInstance<Button>().singleOrNull { it.text.toString() == disconnect } }
            // The button's word reads on the screen.
            .also { assertTrue(unreadable(listOf(it)).isEmpty()) }.performClick(); app.settle()
        // Confirms the disconnect dialog with its OK button.
        assertTrue(u.click(a.getString(R.string.ok)))
        // The button's page, loaded as the web view does, ends the connection on the server; back on the screen the account offers Connect.
        val loaded = shadowOf(frags(a.supportFragmentManager).filterIsInstance<WebViewModuleFragment>().single().webView).lastLoadedUrl
        // Fetches the URL the web view loaded and checks the server's reply text directly.
        assertTrue(loaded, URL(loaded).readText().contains("Fitness diary disconnected"))
        a.closeScreen()
        // Tries up to eight settles. The shown text must have the activity-sharing title directly
        // followed by Connect, and no Disconnect label.
        val offersConnect = (1..8).any { app.settle(10); u.shown().let { "Share my activities|Connect|" in it && disconnect !in it } }
        assertTrue(u.shown(), offersConnect)
    }
}

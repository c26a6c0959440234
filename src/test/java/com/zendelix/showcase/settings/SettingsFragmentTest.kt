package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.consent.UserPreferenceFragment
import com.zendelix.showcase.MainActivity
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags
import start.texts
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    @get:Rule val app = App()

    private fun settings(): Pair<MainActivity, PreferenceFragment> {
        val a = app.start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.settle()
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        return a to (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
    }
    private fun click(a: MainActivity, pf: PreferenceFragment, key: Int) { pf.findPreference<Preference>(a.getString(key))!!.performClick(); app.settle() }

    @Test
    fun footerOpensSettingsAndVersionShowsTheApp() {
        val (a, pf) = settings()
        val shown = texts(a.findViewById(R.id.main_fragment_container))
        assertTrue(shown.toString(), shown.containsAll(listOf("Settings", "Account", "Log in or register", "General")))
        click(a, pf, R.string.preference_key_info_version)
        val dialog = frags(a.supportFragmentManager).filterIsInstance<DialogFragment>().last()
        assertTrue(texts(dialog.dialog?.window?.decorView).any { "de.geomobile.tourinfo" in it })
    }

    @Test
    fun imperialUnitsShowDistancesInMiles() {
        val (a, pf) = settings()
        click(a, pf, R.string.preference_key_app_language_region)
        val units = frags(a.supportFragmentManager).filterIsInstance<UserPreferenceFragment>().single().preferenceFragment!!
        val distance = units.findPreference<ListPreference>(a.getString(R.string.preference_key_app_general_distance_unit_system))!!
        if (distance.callChangeListener("IMPERIAL")) distance.value = "IMPERIAL"
        val b = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://ooi/2002"))); app.settle(40)
        val shown = texts(b.window.decorView)
        assertTrue(shown.toString(), shown.any { Regex("\\d mi\\b").containsMatchIn(it) })
    }

}

package com.zendelix.showcase.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.Preference
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.CommunityJobs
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

/** Settings of a signed-in user (own test JVM: the sign-in outlives a test). */
@RunWith(RobolectricTestRunner::class)
class ConnectedAccountsTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    private fun settings(): Pair<MainActivity, PreferenceFragment> {
        val a = u.signedIn().let { u.a }
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        return a to (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
    }
    private fun click(a: MainActivity, pf: PreferenceFragment, key: Int) { pf.findPreference<Preference>(a.getString(key))!!.performClick(); app.settle() }

    @Test
    fun connectedAccountsShowTheUsersAccountsAndHealthConnectLeadsToItsInstall() {
        val (a, pf) = settings()
        assertTrue(pf.findPreference<Preference>(a.getString(R.string.preference_key_account_connected_accounts))!!.isVisible)
        click(a, pf, R.string.preference_key_account_connected_accounts)
        val f = frags(a.supportFragmentManager).filterIsInstance<ConnectedAccountsPreferenceFragment>().single()
        f.listView.scrollToPosition(0); app.settle()
        assertTrue(texts(f.view).toString(), texts(f.view).contains("Watch sync"))
        f.listView.scrollToPosition(f.preferenceScreen.preferenceCount - 1); app.settle()
        assertTrue(texts(f.view).toString(), texts(f.view).contains("Google Health Connect"))
        while (shadowOf(a).nextStartedActivity != null) Unit
        fun connects(v: View?): List<View> = if (v is TextView && v.text == "Connect") listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { connects(v.getChildAt(it)) } else emptyList()
        var button: View? = connects(f.view).last(); while (!button!!.hasOnClickListeners()) button = button.parent as View
        button.performClick(); app.settle()
        // Health Connect is not installed on the host: Connect leads to its store page.
        assertTrue(shadowOf(a).nextStartedActivity?.data.toString() == "market://details?id=com.google.android.apps.healthdata")
    }
}

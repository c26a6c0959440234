package com.zendelix.showcase.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.CommunityJobs
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

/** Settings of a signed-in user (own test JVM: the sign-in outlives a test). */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    private fun settings(): Pair<MainActivity, PreferenceFragment> {
        val a = u.signedIn().let { u.a }
        a.navigationView.menu.performIdentifierAction(R.id.menu_main_static_footer_settings, 0); app.settle()
        return a to (a.fragmentAdapter.getCurrentFragment() as SettingsFragment).preferenceFragment
    }
    private fun click(a: MainActivity, pf: PreferenceFragment, key: Int) { pf.findPreference<Preference>(a.getString(key))!!.performClick(); app.settle() }

    @Test
    fun signedInUserSeesAndChangesNotificationAndPrivacyConsents() {
        val (a, pf) = settings()
        click(a, pf, R.string.preference_key_account_notifications)
        val notif = frags(a.supportFragmentManager).filterIsInstance<ConsentFragment>().single()
        assertTrue(texts(notif.view).toString(), texts(notif.view).containsAll(listOf("Product offers", "By email", "As push message")))
        val offer = notif.findPreference<SwitchPreference>("consent.notif.email.productOffers")!!
        offer.performClick(); app.settle()
        assertTrue(offer.isChecked)
        a.closeScreen(); app.settle()
        click(a, pf, R.string.preference_key_app_privacy_screen)
        val privacy = frags(a.supportFragmentManager).filterIsInstance<ConsentFragment>().last()
        assertTrue(texts(privacy.view).toString(), texts(privacy.view).contains("Publish recorded tracks"))
    }
}

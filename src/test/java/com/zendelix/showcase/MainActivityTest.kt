package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.common.BillingViewModel
import app.common.EmergencyCallFragment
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
import start.App
import start.frags
import start.texts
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

    @Test
    fun genericLinkOpensTourPage() {
        val a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://ooi/2002")))
        app.settle(40)
        assertTrue(frags(a.supportFragmentManager).any { it is OoiDetailsFragment })
        assertTrue("Lakeside Bike Loop" in texts(a.window.decorView))
    }

}

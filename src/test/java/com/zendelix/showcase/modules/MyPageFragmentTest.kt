package com.zendelix.showcase.modules

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts
import start.wordless
import start.blank
import start.broken
import androidx.core.graphics.ColorUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import de.geomobile.tourinfo.R

@RunWith(RobolectricTestRunner::class)
class MyPageFragmentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    @Test fun signInRefusesWrongPasswordThenShowsMyPage() {
        val a = app.start().also { u.a = it }
        u.myPage()
        val d = frags(a.supportFragmentManager).filterIsInstance<app.login.ForceLoginDialog>().single().requireView()
        // It names its buttons, its "or" and its email field.
        assertTrue(texts(d).toString(), wordless(d).isEmpty() && texts(d).containsAll(listOf("Continue with Google", "or")) && d.findViewById<EditText>(R.id.edit_text_email).hint == "Email")
        u.signIn("anna", "wrong")
        assertTrue(u.shown().contains("Wrong username or password"))
        u.signIn("anna", "alpine-anna")
        a.closeScreen(); app.settle(40)
        u.myPage()
        assertTrue(u.shown().contains("My tracks|0|My plans|0"))
        assertTrue(u.shown().contains("Sign out"))
        assertTrue(u.shown(), u.shown().contains("New list"))
    }

    @Test fun signOutAfterConfirming() {
        u.signedIn()
        assertTrue(u.click("Sign out"))
        assertTrue(u.click("OK", 40))
        assertTrue(frags(u.a.supportFragmentManager).any { it is app.login.ForceLoginDialog && it.dialog?.isShowing == true })
        assertTrue(!u.shown().contains("Sign out"))
    }

    /** Drawn as on a phone: My lists' rows (Done, Planned) are seen well. */
    @Test @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun portalSignInSkippingOnboardingEndsOnMyPage() {
        u.portalSignIn("anna", "alpine-anna", "skipOnboarding"); app.sync()
        assertTrue(frags(u.a.supportFragmentManager).any { it is MyPageFragment && it.isVisible })
        assertTrue(u.shown(), u.shown().contains("Sign out"))
        // The sync's user updates add each list section once.
        val tags = frags(u.a.supportFragmentManager).map { it.tag }
        assertTrue(tags.toString(), listOf("system_lists", "own_lists", "starred_lists").all { t -> tags.count { it == t } == 1 })
        // My lists' cards are about as high as their words and picture (a line of blank at most), and the shortcuts show their words whole.
        val own = frags(u.a.supportFragmentManager).single { it.tag == "own_lists" }.requireView()
        val cards = views(own).filterIsInstance<RecyclerView>().flatMap { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filter { it.isShown && it.height > 0 }.toList()
        assertTrue(cards.map { "${it.height} (${blank(it)} blank)" }.toString(), cards.size >= 2 && cards.all { blank(it) < 24 * it.resources.displayMetrics.density })
        val shortcuts = views(u.a.findViewById<android.view.View>(R.id.circular_buttons_first_row)).filter { it is TextView && it.isShown }.toList()
        assertTrue(broken(shortcuts).toString(), shortcuts.size >= 3 && broken(shortcuts).isEmpty())
        // The Pro banner's words read at 3:1 or more on its picture (pro_visual, drawn over the white page) wherever they lie on it.
        val banner = views(u.a.window.decorView).filterIsInstance<com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView>().single()
        val words = banner.findViewById<TextView>(R.id.advantage_view); val at = android.graphics.Rect(0, 0, words.width, words.height).also { banner.offsetDescendantRectToMyCoords(words, it) }
        val drawn = android.graphics.Bitmap.createBitmap(banner.width, banner.height, android.graphics.Bitmap.Config.ARGB_8888).also { banner.background.constantState!!.newDrawable().apply { setBounds(0, 0, banner.width, banner.height) }.draw(android.graphics.Canvas(it)) }
        val least = IntArray(at.width() * at.height()).also { drawn.getPixels(it, 0, at.width(), at.left, at.top, at.width(), at.height()) }.distinct()
            .minOf { ColorUtils.compositeColors(it, android.graphics.Color.WHITE).let { b -> ColorUtils.calculateContrast(ColorUtils.compositeColors(words.currentTextColor, b), b) } }
        assertTrue("$least", least >= 3)
        // Once Synchronize now has brought anna's review, My page opened again shows the Contributions shortcut; a touch on it scrolls the page until its section shows.
        assertTrue(u.click("Synchronize now")); app.sync()
        u.a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__map; app.settle(); u.myPage()
        val section = u.a.findViewById<android.view.View>(R.id.my_page_lower_additional_buttons_view)
        assertTrue(!section.getGlobalVisibleRect(android.graphics.Rect()))
        // The page scrolls as frames are drawn (Robolectric draws none by itself): a frame is drawn once the scroll's time has passed.
        start.touch(u.a.findViewById(R.id.circular_buttons_fourth_item)); app.settle()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        u.a.window.decorView.let { it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888))) }; app.settle()
        assertTrue(section.getGlobalVisibleRect(android.graphics.Rect()))
    }

    @Test fun singleSignOnSkippingOnboardingEndsOnMyPageSignedIn() {
        app.server.acceptSignOnToken("facebook", "fb-anna", "anna")
        u.portalSingleSignOn("fb-anna", "skipOnboarding"); app.sync()
        assertTrue(frags(u.a.supportFragmentManager).any { it is MyPageFragment && it.isVisible })
        assertTrue(u.shown(), u.shown().contains("Sign out"))
    }

    @Test fun refusedSingleSignOnSaysSo() {
        u.portalSingleSignOn("fb-unknown", "skipOnboarding")
        assertTrue(u.shown(), u.shown().contains("The facebook sign-in was not accepted"))
        // After OK the sign-in dialog is busy no more: its content shows again without the spinner, and its back button closes it.
        assertTrue(u.click("OK"))
        val d = frags(u.a.supportFragmentManager).filterIsInstance<app.login.ForceLoginDialog>().single().requireView()
        assertTrue(d.findViewById<android.view.View>(R.id.content_container).isShown && !d.findViewById<android.view.View>(R.id.progressbar).isShown)
        d.findViewById<android.view.View>(R.id.button_back).performClick(); app.settle(30)
        assertTrue(frags(u.a.supportFragmentManager).none { it is app.login.ForceLoginDialog })
    }
}

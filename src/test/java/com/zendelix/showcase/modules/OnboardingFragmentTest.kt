/*
 * Tests the onboarding page's web view: which page it loads, how its own link hands control back
 * to the app, and how it reacts to wrong credentials or a portal sign-in. Each test finds the
 * page's WebView through the fragment's view tree and reads Robolectric's shadow of it.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.login.LocationPermissionFragment
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags

@RunWith(RobolectricTestRunner::class)
class OnboardingFragmentTest {
    @get:Rule val app = App()

    /**
     * Depth-first search that returns the first WebView found, or null when v is null or no
     * descendant is one.
     */
    private fun web(v: View?): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }

    @Test fun afterLoginOnboardingPageThenHandsBackToTheApp() {
        val a = app.start()
        a.startWithTransitions(OnboardingFragment.newCredentialsInstance("bob", "lake-bob", false, null), null)
        app.settle(40)
        val f = frags(a.supportFragmentManager).filterIsInstance<OnboardingFragment>().first()
        val w = web(f.view)!!
        val url = shadowOf(w).lastLoadedUrl
        assertTrue(url, url.contains("onboarding"))
        // Handing the client the app's onboardeduser link acts as the page's last step; true means
        // the client handled the link itself.
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "zendelix://onboardeduser"))
        app.settle(30)
        // A fragment can stay in the manager while it is being removed, so only added,
        // non-removing ones count as still open.
        assertTrue(frags(a.supportFragmentManager).none { it is OnboardingFragment && it.isAdded && !it.isRemoving })
        assertTrue(frags(a.supportFragmentManager).any { it is LocationPermissionFragment })
    }

    /** The onboarding page signs in with the credentials it is given; without a session a wrong password is refused there. */
    @Test fun onboardingPageAnswersAWrongPasswordWithTheServersMessage() {
        val u = CommunityJobs(app)
        // The activity is set directly, without signing in, so the page's sign-in with the wrong
        // password runs with no session.
        u.a = app.start()
        u.a.startWithTransitions(OnboardingFragment.newCredentialsInstance("bob", "wrong", false, null), null)
        app.settle(40)
        assertTrue(u.shown(), u.shown().contains("Wrong username or password"))
    }

    @Test fun portalSignInHandsOverToTheOnboardingPage() {
        val u = CommunityJobs(app)
        u.portalSignIn("anna", "alpine-anna", "onboarding")
        // single() fails if the portal sign-in opened no onboarding page or more than one.
        val f = frags(u.a.supportFragmentManager).filterIsInstance<OnboardingFragment>().single()
        val url = shadowOf(web(f.view)!!).lastLoadedUrl
        assertTrue(url, url.contains("onboarding"))
    }
}

/*
 * Checks the marketing consent prompt shown on the next start for a signed-in user who has not yet
 * chosen their consents. The test signs in and starts the app again, then finds the
 * GdprConsentFragment and answers it with one yes and one no. After the prompt closes, it reads
 * the saved answers from UserProfileLoader's value. There it flattens the consent attributes
 * through sections, options and settings.
 */
package com.zendelix.showcase.settings

import android.os.Looper
import android.widget.Button
import app.consent.GdprConsentFragment
import app.livedata.UserProfileLoader
import com.zendelix.showcase.modules.CommunityJobs
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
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

/** The startup marketing consent (own test JVM: it needs consents the user never chose). */
@RunWith(RobolectricTestRunner::class)
class StartupConsentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    @Test
    fun nextStartAsksForMarketingConsentAndSavesTheAnswer() {
        // Signs in first, so the start below shows the consent prompt to that user.
        u.signedIn()
        // Idles two seconds of simulated time on the main looper so delayed startup work can open
        // the prompt.
        val a = app.start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.settle(40)
        val gdpr = frags(a.supportFragmentManager).filterIsInstance<GdprConsentFragment>().single()
        assertEquals(texts(gdpr.view).toString(), 4, texts(gdpr.view).size) // each shown button says what it answers
        gdpr.requireView().findViewById<Button>(R.id.button_oa_yes_off).performClick()
        // Answers the prompt with yes on one button and no on the partner button.
        gdpr.requireView().findViewById<Button>(R.id.button_partner_no_off).performClick(); app.settle(40)
        // Once both buttons are answered, the consent prompt must be gone.
        assertTrue(frags(a.supportFragmentManager).none { it is GdprConsentFragment })
        // The !! fails if the loader holds no profile yet.
        val settings = UserProfileLoader.getInstance(a.application).value!!.consentAttributes.flatMap { it.sections }.flatMap { it.options }.flatMap { it.settings }
        assertTrue(settings.toString(), settings.single { it.key == "consent.notif.push.productOffers" }.value)
        // single() also fails if a key occurs other than exactly once; the push product-offers key
        // must be true and the email news key false.
        assertTrue(settings.toString(), !settings.single { it.key == "consent.notif.email.exclusiveNews" }.value)
    }
}

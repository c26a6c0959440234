/*
 * Checks that a signed-in user who has paid for nothing and asks for a flight video from a tour's
 * details page gets the flight video paywall, not the creation screen. The run opens the drawer's
 * top tour entry, takes the first details fragment, performs the action and then inspects the
 * fragment manager.
 */
package com.zendelix.showcase.modules

import app.action.OoiAction
import app.gardavia.FlightVideoPaywall
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags

@RunWith(RobolectricTestRunner::class)
class FlightJobsTest {
    @get:Rule val app = App()

    /** Flight videos are a Pro feature; nothing counts as paid here, so the order ends at its paywall. */
    @Test fun flightVideoOfATourAsksAnUnpaidUserToGoPro() {
        val jobs = CommunityJobs(app)
        jobs.signedIn()
        jobs.a.navigationView.menu.performIdentifierAction(R.id.appbuilder__menu__main__top_tour, 0); app.settle(40)
        val details = frags(jobs.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().first()
        details.performAction(OoiAction.FLIGHT_VIDEO_CREATION); app.settle(30)
        assertTrue(jobs.shown(), frags(jobs.a.supportFragmentManager).any { it is FlightVideoPaywall })
        // Both checks are needed: the paywall alone would not show that the creation screen was
        // skipped.
        assertTrue(frags(jobs.a.supportFragmentManager).none { it is FlightVideoCreationFragment })
    }
}

/*
 * Robolectric UI tests for the user profile screen and its follow lists. They open profiles
 * through UserProfileFragment.createForUserId and then settle the app so that each read sees the
 * loaded screen. They follow users through the visible buttons and read the follow lists back from
 * the last SocialFollowingFragment. A deep-link case checks a profile that fails to load. A final
 * case checks the query builder on its own, without the UI.
 */
package com.zendelix.showcase.modules

import org.junit.Assert.assertTrue
import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App
import start.frags
import start.texts

@RunWith(RobolectricTestRunner::class)
class UserProfileFragmentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    /**
     * Settles after opening so the profile's server load has finished before any text is read.
     */
    private fun profile(id: String) { u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, id), null); app.settle(40) }
    /**
     * Takes the last SocialFollowingFragment, so the most recently opened follow list is the one
     * read.
     */
    private fun lists() = texts(frags(u.a.supportFragmentManager).filterIsInstance<SocialFollowingFragment>().last().view)

    /** A profile that fails to load (its link names no user) does not show the note of the own profile. */
    @Test fun profileThatFailsToLoadShowsNoOwnProfileNote() {
        // Assigns the activity started by the deep link back to u.a, so the fragment lookup below
        // searches that activity.
        u.a = app.start(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("tourinfo://user/99017"))); app.settle(40)
        val shown = texts(frags(u.a.supportFragmentManager).filterIsInstance<UserProfileFragment>().last().view)
        assertTrue(shown.toString(), u.a.getString(de.geomobile.tourinfo.R.string.user_profile_public_message) !in shown)
        // Requires the generic error rather than the connection error, so the test tells a failed
        // load apart from being offline.
        assertTrue(shown.toString(), "Something went wrong." in shown && "No connection to the server." !in shown)
    }

    @Test fun otherUsersProfileOffersFollowThenShowsFollowing() {
        u.signedIn()
        profile("9002")
        assertTrue(u.shown().contains("Bob Keller"))
        assertTrue(u.click("Follow"))
        // After a successful Follow tap, the same button is expected to read Following.
        assertTrue(u.shown().contains("Following"))
    }

    @Test fun unfollowAsksWithTheUsersName() {
        u.signedIn()
        u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, "9002"), null); app.settle(40)
        assertTrue(u.click("Follow"))
        assertTrue(u.click("Following"))
        // Follows first so that the next tap on Following is an unfollow, which must ask for
        // confirmation by name.
        assertTrue(u.shown(), "Unfollow Bob Keller?" in u.shown())
    }

    @Test fun followedUsersAreOnTheFollowingTabAndTheFollowerOnTheirFollowersTab() {
        u.signedIn()
        // Syncs after each follow so the server holds both follows before the counts are read on
        // the own page.
        for (id in listOf("9002", "9003")) { profile(id); assertTrue(u.shown(), u.click("Follow")); app.sync() }
        u.myPage(); assertTrue(u.shown(), u.click("Public profile", 40))
        // The count label must read 2, one for each profile followed above.
        assertTrue(u.shown(), u.click("2 following", 40))
        // The tab's list shows a row at a time here: what it shows, then scrolled to its end.
        val shown = lists() + frags(u.a.supportFragmentManager).filterIsInstance<app.ui.decoration.SnippetListFragment>().first { it.view?.isShown == true }
            .run { recyclerView.scrollToPosition(adapter.itemCount - 1); app.settle(10); lists() }
        // Checks the union of the texts before and after the scroll, so each name may appear in
        // either view.
        assertTrue(shown.toString(), listOf("Bob Keller", "Cara Huber").all { it in shown })
        profile("9002")
        // The first followed profile must now count exactly one follower, the signed-in user.
        assertTrue(u.shown(), u.click("1 follower", 40))
        assertTrue(lists().toString(), "Anna Berger" in lists())
    }

    /** A following list asked for without backend ids keeps that id mode on its later pages and in its copies. */
    @Test fun followingListsLaterPagesKeepTheFirstPagesIdMode() {
        val first = SocialFollowingRepositoryQuery.builder().useBackendIds(false).count(20).startIndex(0).build()
        // Both the next page (newBlockQuery) and a rebuilt copy (newBuilder().build()) must keep
        // mUseBackendIds false.
        assertTrue(!first.newBlockQuery(20, 20).mUseBackendIds && !first.newBuilder().build().mUseBackendIds)
    }
}

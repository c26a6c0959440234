package com.zendelix.showcase.modules

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.App

@RunWith(RobolectricTestRunner::class)
class UserProfileFragmentTest {
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    @Test fun otherUsersProfileOffersFollowThenShowsFollowing() {
        u.signedIn()
        u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, "9002"), null); app.settle(40)
        assertTrue(u.shown().contains("Bob Keller"))
        assertTrue(u.click("Follow"))
        assertTrue(u.shown().contains("Following"))
    }

    @Test fun unfollowAsksWithTheUsersName() {
        u.signedIn()
        u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, "9002"), null); app.settle(40)
        assertTrue(u.click("Follow"))
        assertTrue(u.click("Following"))
        assertTrue(u.shown(), "Unfollow Bob Keller?" in u.shown())
    }
}

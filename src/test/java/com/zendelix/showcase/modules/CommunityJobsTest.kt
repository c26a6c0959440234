/*
 * Drives the community features end to end under Robolectric through the CommunityJobs helper.
 * Most tests start the activity signed in with signedIn, then tap visible texts, let the app
 * settle or sync, and check one of these: the fragments on the back stack, the web view's last
 * loaded URL, the sync status, or the content server's answer. Portal pages are never rendered. A
 * test plays a page by handing its web view client the URL the page would navigate to, and by
 * feeding the values the page's scripts would return into the last evaluated JavaScript callback.
 * until polls for results that arrive over several settle rounds.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.action.OoiAction
import app.common.DeepLinkHandler
import app.feed.FeedContainerFragment
import app.feed.view.FeedItemView
import android.widget.ImageView
import basket.BasketActions
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.framework.AccountUtils
import de.geomobile.tourinfo.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import start.App
import start.frags
import start.texts
import java.net.URL

/** Community jobs D4–D8, D11, D12 as a signed-in user reaches them; web pages are played by the test as the portal would. */
@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {
    /**
     * The rule is passed to the helper, so the helper's settle, sync and server restarts all act
     * on this test's app.
     */
    @get:Rule val app = App()
    private val u = CommunityJobs(app)

    /**
     * last() takes the most recently added web page screen and throws NoSuchElementException when
     * none is open.
     */
    private fun page(): WebViewModuleFragment = frags(u.a.supportFragmentManager).filterIsInstance<WebViewModuleFragment>().last()
    /**
     * The query parameters of this URL, such as token=, show what the screen passed to the portal.
     */
    private fun loaded(p: WebViewModuleFragment) = shadowOf(p.webView).lastLoadedUrl
    /** The page navigates to [url], as its own script or link does. */
    private fun navigate(p: WebViewModuleFragment, url: String) { shadowOf(p.webView).webViewClient.shouldOverrideUrlLoading(p.webView!!, url) }

    /**
     * Checks cond up to 30 times, with settle(5) after each miss, then once more. It returns true
     * as soon as cond holds, so it waits at most 150 settle steps before giving up.
     */
    private fun until(cond: () -> Boolean): Boolean { repeat(30) { if (cond()) return true; app.settle(5) }; return cond() }


    /**
     * Synchronize now must request a community sync with the USER trigger, and the label must show
     * Synchronizing… until app.sync runs the request.
     */
    @Test fun synchronizeNowRequestsAUserSyncOfTheCommunity() {
        u.signedIn()
        assertTrue(u.click("Synchronize now", 40))
        val account = AccountUtils.createOrGetAccount(u.a)
        // With the last argument true, an empty status is created when none was recorded, so a
        // missing request fails the syncRequests check.
        val requested = ShadowContentResolver.getStatus(account, SyncAuthority.COMMUNITY.asString(u.a), true)
        assertTrue(requested.syncRequests > 0 && SyncTrigger.from(requested.syncExtras, "sync_trigger") == SyncTrigger.USER)
        assertTrue(u.shown().contains("Synchronizing…"))
        app.sync()
        val status = RepositoryManager.instance(u.a).getSyncStatus(SyncAuthority.COMMUNITY)
        // The first argument is the failure message, so a failing check prints the whole screen
        // text.
        assertTrue(u.shown(), !status.isRunning && status.syncError == null && !u.shown().contains("Synchronizing…"))
        assertTrue(u.a.findViewById<View>(R.id.button_synchronize).isEnabled)
    }

    @Test fun resetPasswordLinkSignsInWithTheNewPassword() {
        // The reset link's token must reach the loaded page URL.
        u.a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://resetpassword?token=rt1"))); app.settle(30)
        val p = page()
        assertTrue(p is ResetPasswordFragment && loaded(p).contains("token=rt1"))
        // After the page navigates to changedpassword, the app asks it by script for the name and
        // then the password. The two callbacks answer in that order, as portalSignIn does.
        navigate(p, "tourinfo://changedpassword")
        shadowOf(p.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"anna\"")
        shadowOf(p.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"alpine-anna\"")
        app.settle(40); app.sync()
        assertTrue(u.shown().contains("Sign out"))
    }

    @Test fun deleteProfileFromOptionsSignsOut() {
        u.signedIn()
        assertTrue(u.click("Options", 40))
        // Deleting goes Options, then the menu entry, then Yes in the confirmation. The page
        // loaded is the profile edit page under the user's own path.
        assertTrue(u.click("Delete user profile"))
        assertTrue(u.click("Yes", 40))
        val p = page()
        assertTrue(p is ProfileDeletionFragment && loaded(p).contains("/anna/9001/profile-edit.html"))
        // Reaching the portal's profile-deleted page must end the session. until polls because
        // clearing the session takes several settle rounds.
        navigate(p, "http://localhost:8088/alpportal/en/profile-deleted.html"); app.settle(40)
        assertTrue(until { OAX(u.a).communityX().user().activeSession == null })
        assertTrue(u.shown(), !u.shown().contains("Delete user profile"))
    }

    @Test fun mergeLinkOpensMergePageAndSuccessReturnsToMyPage() {
        u.signedIn()
        val token = OAX(u.a).communityX().user().activeSession!!.token
        // The merge link is handed to the deep link handler directly. settle lets the page
        // fragment be added before page() looks it up.
        assertTrue(DeepLinkHandler.handleViewrangerMerge(u.a, Uri.parse("tourinfo://viewranger/merge?token=vr1"), u.a)); app.settle(30)
        val p = page()
        assertTrue(p is ViewrangerLoginFragment && loaded(p).contains("vrToken=vr1") && loaded(p).contains("token=$token"))
        // The loaded URL is fetched from the content server directly, because Robolectric's web
        // view shows no content.
        assertTrue(URL(loaded(p)).readText().contains("Merge into Anna Berger"))
        // The success URL must close the merge page and bring My page back.
        navigate(p, "tourinfo://viewranger/merge/success"); app.settle(30)
        assertTrue(frags(u.a.supportFragmentManager).none { it is ViewrangerLoginFragment })
        assertTrue(u.shown(), until { u.shown().contains("Synchronize now") })
    }

    @Test fun reportFromProfileMenuOpensReportPageWithSession() {
        u.signedIn()
        // Opens another user's profile (id 9002) on top of My page.
        u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, "9002"), null); app.settle(40)
        val profile = frags(u.a.supportFragmentManager).filterIsInstance<UserProfileFragment>().last()
        // Fires the toolbar's report item as a tap would. The report page must carry both that
        // user's id and the session token.
        profile.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_ugc_report, 0); app.settle(40)
        val p = page()
        val token = OAX(u.a).communityX().user().activeSession!!.token
        assertTrue(p is TokenUrlFragment && loaded(p).contains("i=9002") && loaded(p).contains("token=$token"))
        assertTrue(URL(loaded(p)).readText().contains("<h1>Report Bob Keller</h1>"))
        // Closing the report page must leave that profile showing.
        u.a.closeScreen(); app.settle()
        assertTrue(u.shown().contains("Bob Keller"))
    }

    /** The news feed shows the user's comment with what was written, and a group saved without a name (nor picture) as its header alone,
     *  on My page and in the feed (the rule's unseen check finds no row part without a size). */
    @Test fun newsFeedFromMyPageShowsTheOwnComment() {
        u.signedIn()
        assertTrue(u.click("Groups"))
        // The group is created from the Groups screen's toolbar and saved at once with
        // button_left, with no field filled in.
        frags(u.a.supportFragmentManager).filterIsInstance<SocialGroupsFragment>().last().requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_create_social_group, 0); app.settle(40)
        frags(u.a.supportFragmentManager).filterIsInstance<SocialGroupEditFragment>().last().requireView().findViewById<View>(R.id.button_left).performClick(); app.settle(40); app.sync()
        u.myPage()
        // The sync above puts the share in the feed. until waits for My page to load it.
        assertTrue(u.shown(), until { u.shown().contains("Latest activities") && u.shown().contains("Anna Berger shared a group") })
        // See all opens the full feed, where the comment and its text must appear too.
        u.a.findViewById<View>(R.id.button_see_all_events).performClick(); app.settle(40)
        assertTrue(frags(u.a.supportFragmentManager).any { it is FeedContainerFragment })
        assertTrue(u.shown(), until { u.shown().contains("Anna Berger wrote a comment") && u.shown().contains("Great views all the way, the hut serves excellent cake.") })
    }

    /** Bob's shared photo shows in its row on My page. Bob opens a tour (the app's Recently viewed list takes it) and bookmarks it into a new list: the news feed and his public profile share only his list; Anna's profile shows none of her automatic lists (Done, Planned). */
    @Test fun myPageFeedNamesTheAuthorOnceAndTheTypeInAWord() {
        u.signedIn("bob", "lake-bob")
        // shown() joins separate views with |, so a doubled author name can only match inside one
        // text view, and that is what this rejects.
        assertTrue(u.shown(), until { "Bob Keller shared a photo" in u.shown() } && "Bob Keller Bob Keller" !in u.shown())
        // The shared photo's row shows the photo, below its author's picture.
        val photo = { views(u.a.window.decorView).filterIsInstance<FeedItemView>().firstOrNull { "Bob Keller shared a photo" in texts(it) }?.let { views(it).filterIsInstance<ImageView>().drop(1).firstOrNull() } }
        // drop(1) skips the row's first ImageView. The check waits until the photo is shown, laid
        // out with a nonzero height, and has a drawable.
        assertTrue(until { photo()?.run { isShown && height > 0 && drawable != null } == true })
        // Opening the tour by deep link puts it in the automatic Recently viewed list, which the
        // checks below expect to stay out of every feed.
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://tour/2001"))); app.settle(40)
        frags(u.a.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().last().performAction(OoiAction.BOOKMARK); app.settle(30)
        // Bookmarking opens the basket dialog. The new list's name field is child 1 of the first
        // group inside the dialog's custom view.
        val d = frags(u.a.supportFragmentManager).filterIsInstance<BasketActions>().first().dialog as AlertDialog
        ((d.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("Ridge walks")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); app.settle(30)
        // Syncs so the server holds the new list before any feed is read.
        u.myPage(); assertTrue(u.click("Synchronize now")); app.sync()
        u.a.findViewById<View>(R.id.button_see_all_events).performClick(); app.settle(40)
        // single() fails if more than one full feed screen is stacked.
        val feed = { texts(frags(u.a.supportFragmentManager).filterIsInstance<FeedContainerFragment>().single().view).joinToString("|") }
        assertTrue(feed(), until { "Ridge walks" in feed() } && "Recently viewed" !in feed())
        // Reads the user_feed child of the most recent profile screen, so it follows whichever
        // profile was opened last.
        val profileFeed = { texts(frags(u.a.supportFragmentManager).filterIsInstance<UserProfileFragment>().last().childFragmentManager.findFragmentByTag("user_feed")?.view).joinToString("|") }
        val automatic = listOf("Recently viewed", "My Map", "Done", "Planned")
        u.myPage(); assertTrue(u.shown(), u.click("Public profile", 40))
        assertTrue(profileFeed(), until { "Ridge walks" in profileFeed() } && automatic.none { it in profileFeed() })
        // Opens the other account's profile (id 9001) to check that its automatic lists stay
        // hidden as well.
        u.a.startWithTransitions(UserProfileFragment.createForUserId(u.a, "9001"), null); app.settle(40)
        assertTrue(profileFeed(), until { "Anna Berger" in profileFeed() } && automatic.none { it in profileFeed() })
    }

    @Test fun forYouLinkListsToursNearestFirst() {
        u.signedIn()
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://foryou"))); app.settle(40)
        assertTrue(frags(u.a.supportFragmentManager).any { it is foryou.ForYouFragment })
        val shown = u.shown()
        // indexOf gives -1 for a missing text. Without the contains check, a missing first tour
        // would pass as -1 < index.
        assertTrue(shown, shown.contains("Panorama Ridge Walk") && shown.indexOf("Panorama Ridge Walk") < shown.indexOf("Lakeside Bike Loop"))
    }

    /** The Valley Mountain Guides' page offers Authors, which lists their member Cara Huber; her name opens her profile. */
    @Test fun organisationsAuthorsListItsMembersWhoOpenTheirProfile() {
        // Starts without signing in, on the organisation page opened by its deep link.
        u.a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://ooi/7201"))); app.settle(40)
        assertTrue(u.shown(), u.click("Authors"))
        assertTrue(u.shown(), u.click("Cara Huber", 40))
        // isVisible excludes a profile screen that is stacked but hidden.
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it is UserProfileFragment && it.isVisible })
    }
}

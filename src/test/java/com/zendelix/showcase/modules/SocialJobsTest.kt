/*
 * Drives the app's social features through its real screens under Robolectric as a signed-in user,
 * then checks both what the screen shows and what the server stores. The features covered are
 * groups, team activities, challenges, check-ins while recording, the buddy beacon and user
 * groups. Every UI step goes through a helper that settles the main looper afterwards, so the next
 * fragment lookup sees what the step added. Server state is read back only after app.sync(),
 * through u.server paths such as sync/user/content and contents/<id>?display=verbose. The recorder
 * tests bind a Robolectric-built service first, then feed simulated GPS fixes through walk, whose
 * fixTime counter keeps growing across calls.
 */
package com.zendelix.showcase.modules

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.action.KnowledgePageSliderDialogFragment
import app.action.OoiAction
import app.buddy.PelvaNixFragment
import app.buddy.UserPickerFragment
import app.challenges.ChallengeBadgesFragment
import app.challenges.ChallengeLeaderboardFragment
import app.challenges.ChallengeTracksFragment
import app.consent.SocialGroupMembersFragment
import app.consent.TeamActivitiesListFragment
import app.dialog2.AlertDialogFragment
import app.dialog2.DatePickerFragment
import app.dialog2.TimePickerFragment
import app.livedata.BroadcastLiveData
import app.livedata.MapContentViewModel
import app.navigation.NavigationAction
import app.teamactivity.participants.TeamActivityParticipantsFragment2
import app.ui.usergroup.UserGroupChangeFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import de.geomobile.tourinfo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.App
import start.frags
import start.texts
import start.touch
import start.wordless
import java.time.Duration
import java.util.Calendar
import java.net.HttpURLConnection
import java.net.URL
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zendelix.showcase.MainActivity

/** The social jobs D13–D18 as a signed-in user runs them. Run one method per JVM: the app keeps its session across tests. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    @get:Rule val app = App()
    /**
     * u.a holds the current activity; open and app.start replace it, so later fragment lookups
     * must go through u.a and not a saved reference.
     */
    private val u = CommunityJobs(app)

    /**
     * Takes the last fragment of the requested class in the list that frags returns, which the
     * tests treat as the topmost. last() throws NoSuchElementException when there is none, so a
     * missing screen fails the test right here.
     */
    private fun <T> top(c: Class<T>): T = frags(u.a.supportFragmentManager).filterIsInstance(c).last()
    /**
     * Starts the app afresh on the deep link instead of navigating inside the running activity.
     */
    private fun open(link: String): OoiDetailsFragment {
        // The new activity must be stored before top() runs, because top reads u.a's fragment
        // manager; settle(40) lets the details fragment be added first.
        u.a = app.start(Intent(Intent.ACTION_VIEW, Uri.parse(link))); app.settle(40)
        return top(OoiDetailsFragment::class.java)
    }
    /**
     * requireView throws if the fragment has no view yet, and findViewById gives null (then a
     * Kotlin NPE) if the id is not in this fragment's layout.
     */
    private fun tap(f: androidx.fragment.app.Fragment, id: Int) { f.requireView().findViewById<View>(id).performClick(); app.settle(40) }
    /**
     * Fires the toolbar item by id without opening any overflow UI; the fragment's layout must
     * contain R.id.toolbar.
     */
    private fun menu(f: androidx.fragment.app.Fragment, id: Int) { f.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); app.settle(40) }

    /**
     * Creates a public group with two invited users, an activity and a region, saves and checks
     * the server copy. It then reopens the group from My page, renames it, makes it private and
     * checks the server again and the members screen.
     */
    @Test fun d13GroupCreatedWithTwoMembersAndAnActivityIsListedAndItsAdminRenamesIt() {
        u.signedIn()
        assertTrue(u.click("Groups"))
        menu(top(SocialGroupsFragment::class.java), R.id.item_create_social_group)
        val edit = top(SocialGroupEditFragment::class.java)
        // wordless(...) doubles as the failure message, so a failing run prints the entries it
        // found.
        assertTrue(wordless(edit.view).toString(), wordless(edit.view).isEmpty())
        edit.requireView().findViewById<EditText>(R.id.social_group_title_edit_text).setText("Valley hikers")
        tap(edit, R.id.public_radio_button)
        tap(edit, R.id.group_members)
        val picker = top(UserPickerFragment::class.java)
        for (who in listOf("Bob Keller", "Cara Huber")) {
            // Searches by the first name only ("Bob Keller" becomes "Bob"); the matching row is
            // found by the full name, and its parent holds the check box.
            picker.onSearchTextChanged(who.substringBefore(' ')); app.settle(40)
            (u.find(picker.view, who)!!.parent as View).findViewById<View>(R.id.check_box).performClick()
        }
        tap(picker, R.id.done_button)
        tap(edit, R.id.favorite_activities)
        // Back returns from the activities list to the editor so the next tap finds its views.
        assertTrue(u.shown(), u.click("Hiking")); u.a.onBackPressed(); app.settle(10)
        tap(edit, R.id.favorite_places)
        // The region list is read from the last SnippetListFragment's current snippets, before any
        // click, to check what is offered.
        val places = frags(u.a.supportFragmentManager).filterIsInstance<app.ui.decoration.SnippetListFragment>().last().currentSnippets().map { it.title }
        assertTrue(places.toString(), "Karwendel Valley" in places && "Lake District" in places)
        assertTrue(u.click("Alpland", 40)); u.a.onBackPressed(); app.settle(40)
        // button_left saves the group; app.sync() pushes it so the server reads below see it.
        tap(edit, R.id.button_left); app.sync()
        assertTrue(frags(u.a.supportFragmentManager).none { it is SocialGroupEditFragment })
        // Takes the first socialgroup in the user's sync list, so the test expects this to be the
        // only group on the server.
        val id = u.server("sync/user/content?type=socialgroup").path("contents")[0].path("id").asText()
        val group = u.server("contents/$id?display=verbose").path("contents")[0]
        // Only participants flagged isInvited count, in the order the server lists them, so the
        // two picks must come back as exactly 9002 then 9003.
        assertEquals(listOf("9002", "9003"), group.path("participants").filter { it.path("isInvited").asBoolean() }.map { it.path("id").asText() })
        assertEquals("Alpland", group.path("regions")[0].path("title").asText())
        assertEquals("public", group.path("groupState").asText())
        u.myPage(); assertTrue(u.click("Groups"))
        assertTrue(u.shown(), "Valley hikers" in texts(top(SocialGroupsFragment::class.java).view))
        assertTrue(u.click("Valley hikers", 40))
        val page = top(OoiDetailsFragment::class.java)
        // The edit button must be visible on the group's page; it is the way into renaming.
        assertTrue(u.shown(), "Hiking" in u.shown() && page.requireView().findViewById<View>(R.id.fab_edit).isShown)
        tap(page, R.id.fab_edit)
        val rename = top(SocialGroupEditFragment::class.java)
        assertTrue(u.shown(), "Alpland" in texts(rename.view))
        rename.requireView().findViewById<EditText>(R.id.social_group_title_edit_text).setText("Valley walkers")
        // The public group set back to Private, whose switch has a word of its own.
        assertTrue(rename.requireView().findViewById<View>(R.id.private_radio_button).isShown); tap(rename, R.id.private_radio_button)
        // Looked up after the Private tap so the assertion checks the switch in its private state.
        val switch = rename.requireView().findViewById<SwitchCompat>(R.id.visibility_switch)
        // The switch must be shown and its label must be neither plain "Public" nor "Private".
        assertTrue(switch.text.toString(), switch.isShown && switch.text.toString() !in listOf("Public", "Private"))
        tap(rename, R.id.button_left); app.sync()
        // The rename and the private state reach the server only through the save and sync above.
        assertEquals("private", u.server("contents/$id?display=verbose").path("contents")[0].path("groupState").asText())
        assertTrue(u.shown(), "Valley walkers" in u.shown())
        // The count label reads "1 member" even with two users invited; the members screen below
        // lists the invited users apart from the joined one.
        assertTrue(u.shown(), u.click("1 member", 40))
        val members = top(SocialGroupMembersFragment::class.java).requireView()
        assertTrue(u.shown(), texts(members.findViewById(R.id.invited_members_list_container)).containsAll(listOf("Bob Keller", "Cara Huber")) && "Anna Berger" in texts(members.findViewById(R.id.joined_members_list_container)) && "Invite people" in texts(members))
    }

    /** Back from Groups closes the page, and its groups list stops listening for group changes with it. */
    @Test fun d13GroupsStopListeningOnceClosed() {
        u.signedIn(); assertTrue(u.click("Groups"))
        // The group list's LiveData is cast to BroadcastLiveData to read its registered flag; the
        // cast throws if the view model gives another type.
        val groups = top(SocialGroupsFragment::class.java).viewModel.getSocialGroups() as BroadcastLiveData<*>
        assertTrue(groups.registered)
        u.a.onBackPressed(); app.settle(40)
        // Both must hold: no SocialGroupsFragment left and the LiveData no longer registered.
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).none { it is SocialGroupsFragment } && !groups.registered)
    }

    /**
     * Plans a team activity from a tour's more menu with one invited user, checks the server, then
     * opens it from My page's list.
     */
    @Test fun d14TeamActivityPlannedFromTourMenuWithAnInvitedUserIsListedAndItsPageOpens() {
        u.signedIn()
        val e = teamActivityEditor()
        assertTrue(wordless(e.view).toString(), wordless(e.view).isEmpty())
        // hint?.toString() gives null for a field without a hint, so the list then differs from
        // ["Date", "Time"] and the check fails.
        assertTrue(listOf(R.id.date, R.id.time).map { e.requireView().findViewById<TextView>(it).hint?.toString() } == listOf("Date", "Time"))
        tap(e, R.id.participants)
        // app.settle runs after apply, once the search text is set.
        val picker = top(UserPickerFragment::class.java).apply { onSearchTextChanged("Bob") }; app.settle(40)
        (u.find(picker.view, "Bob Keller")!!.parent as View).findViewById<View>(R.id.check_box).performClick()
        tap(picker, R.id.done_button)
        tap(e, R.id.date)
        // Two days ahead keeps the picked date in the future whatever the time of day.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        // Calls the listener directly with a null view; Calendar.MONTH is zero-based, which is
        // also what onDateSet takes. The time dialog looked up next appears only after the date is
        // set.
        top(DatePickerFragment::class.java).run { onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); dismiss() }; app.settle(10)
        top(TimePickerFragment::class.java).run { onTimeSet(null, 10, 30); dismiss() }; app.settle(10)
        tap(e, R.id.button_left); app.sync()
        assertTrue(frags(u.a.supportFragmentManager).none { it is TeamActivityEditFragment })
        val id = u.server("sync/user/content?type=teamactivity").path("contents")[0].path("id").asText()
        // Passes if any participant has id 9002 and is flagged invited.
        assertTrue(u.server("contents/$id?display=verbose").path("contents")[0].path("participants").any { it.path("id").asText() == "9002" && it.path("isInvited").asBoolean() })
        u.myPage(); assertTrue(u.click("Team activities"))
        assertTrue(u.shown(), "Panorama Ridge Walk" in texts(top(TeamActivitiesListFragment::class.java).view))
        assertTrue(u.click("Panorama Ridge Walk", 40))
        // Exactly one participants fragment must exist, so a second one stacked on top would fail
        // this.
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).count { it is TeamActivityParticipantsFragment2 } == 1 && "Participants" in u.shown())
    }

    /** West of GMT (New York) the team activity keeps the day picked in the date dialog: shown in the editor and saved. */
    @Test fun d14TeamActivityKeepsThePickedDayWestOfGmt() {
        // The previous default zone is kept so the finally block can restore it even if an
        // assertion fails.
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
        try {
            u.signedIn()
            val e = teamActivityEditor()
            tap(e, R.id.date)
            val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
            (top(DatePickerFragment::class.java).dialog as android.app.DatePickerDialog).run {
                datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }; app.settle(10)
            (top(TimePickerFragment::class.java).dialog as android.app.TimePickerDialog).run {
                updateTime(10, 30); getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }; app.settle(10)
            // The weekday name in the default locale; for example, if the picked day is a Friday,
            // the editor text must begin with "Friday".
            val day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.getDefault())
            val shown = e.requireView().findViewById<TextView>(R.id.date).text.toString()
            assertTrue("$day: $shown", shown.startsWith(day))
            tap(e, R.id.button_left); app.sync()
            val id = u.server("sync/user/content?type=teamactivity").path("contents")[0].path("id").asText()
            val saved = u.server("contents/$id?display=verbose").path("contents")[0].path("timeOfStartActivity").asText()
            // The saved instant is turned back into New York local time and must equal the picked
            // day at 10:30. Calendar.MONTH is zero-based, hence the +1; for example, a January
            // pick gives 0 and becomes month 1.
            assertEquals(saved, java.time.LocalDateTime.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 10, 30),
                java.time.Instant.parse(saved).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime())
        } finally { java.util.TimeZone.setDefault(zone) }
    }

    /** Opens tour 2001's more menu and picks "Team activity" at its end; gives the editor. */
    private fun teamActivityEditor(): TeamActivityEditFragment {
        // SHOW_MORE_MENU opens the tour's menu as an AlertDialogFragment.
        open("tourinfo://tour/2001").performAction(OoiAction.SHOW_MORE_MENU); app.settle(10)
        // The menu's list is longer than the screen: scrolled to its end, as a user does.
        val d = top(AlertDialogFragment::class.java)
        // Searches the dialog's window views for the first RecyclerView and scrolls to its last
        // item so that row is bound and clickable. The adapter must be non-empty, or the position
        // would be -1.
        views(d.dialog!!.window!!.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first().run { scrollToPosition(adapter!!.itemCount - 1) }; app.settle(10)
        // The menu entry is matched by its string resource, not a literal.
        assertTrue(u.shown(), u.click(u.a.getString(R.string.menu_team_activity)))
        return top(TeamActivityEditFragment::class.java)
    }

    /**
     * Joins a challenge from the all-challenges list, checks the button swap, the leaderboard and
     * the tracks screen, then leaves it from a freshly opened page and checks the server.
     */
    @Test fun d15JoinedChallengeShowsItsLeaderboardAndTracksAndIsLeft() {
        u.signedIn()
        assertTrue(u.click("Challenges"))
        assertTrue(u.shown(), u.click("Show all"))
        // Before joining, My challenges shows its empty text.
        assertTrue(u.shown(), "You have not joined a challenge yet" in u.shown())
        // The all-challenges list is reached through a toolbar item; settle(60) gives it longer to
        // load.
        menu(top(MyChallengesFragment::class.java), R.id.all_challenge_menu); app.settle(60)
        assertTrue(u.shown(), u.click("Valley Chapel Challenge", 40))
        assertTrue(u.shown(), u.click("Sign up", 40)); app.sync()
        val leave = "Leave challenge"
        // After signing up, the page offers leaving and no longer offers signing up.
        assertTrue(u.shown(), leave in u.shown() && "Sign up" !in u.shown())
        assertTrue(u.shown(), "Anna Berger" in texts(top(ChallengeLeaderboardFragment::class.java).view))
        // The "0 %" progress label is the link into the challenge's tracks.
        assertTrue(u.shown(), u.click("0 %", 40))
        assertTrue(frags(u.a.supportFragmentManager).any { it is app.challenges.ChallengeTracksFragment })
        open("tourinfo://ooi/6002")
        // The leave label is clicked twice in a row; && stops at the first click that finds
        // nothing, and the sync then sends the result.
        assertTrue(u.shown(), u.click(leave, 40) && u.click(leave, 40)); app.sync()
        // Once the user has left, the server's challenge record has no challengeParticipant field
        // at all.
        assertTrue(u.server("contents/6002").path("contents")[0].path("challengeParticipant").isMissingNode)
    }

    @Test fun d15JoinedChallengeIsLeftFromMyChallenges() {
        u.signedIn()
        assertTrue(u.click("Challenges")); assertTrue(u.shown(), u.click("Show all"))
        menu(top(MyChallengesFragment::class.java), R.id.all_challenge_menu); app.settle(60)
        assertTrue(u.shown(), u.click("Valley Chapel Challenge", 40))
        // The sync stores the joined state so My challenges can list the challenge.
        assertTrue(u.shown(), u.click("Sign up", 40)); app.sync()
        // The joined challenge as My challenges lists it from the app's store.
        u.myPage(); assertTrue(u.click("Challenges")); assertTrue(u.shown(), u.click("Valley Chapel Challenge", 40))
        // The leave label comes from the string resource, so the check holds in any locale.
        val leave = u.a.getString(R.string.challenges_leavechallenge)
        assertTrue(u.shown(), u.click(leave, 40) && u.click(leave, 40)); app.sync()
        assertTrue(u.server("contents/6002").path("contents")[0].path("challengeParticipant").isMissingNode)
        // Closing the challenge screen returns to My challenges, which must have dropped the
        // challenge it left.
        u.a.closeScreen(); app.settle(30)
        assertTrue(u.shown(), "Challenges" in u.shown() && "Valley Chapel Challenge" !in u.shown())
    }

    /** The challenges' rows and a challenge's page count their participants, for one and for several: Bob joined both, Cara the hut one. */
    @Test fun d15ChallengeRowsAndPageCountOneAndSeveralParticipants() {
        // Two other accounts join straight on the server: one joins 6002 and 6003, the other only
        // 6003, so 6002 ends with one participant and 6003 with two.
        for ((user, pw, ids) in listOf(Triple("bob", "lake-bob", listOf("6002", "6003")), Triple("cara", "river-cara", listOf("6003")))) {
            // A null token sends the login without authorization; the token is read from
            // data.token in the reply.
            val token = u.server("community/login", """{"username":"$user","password":"$pw"}""", null).path("data").path("token").asText()
            // Each signup is posted with that user's own token.
            ids.forEach { u.server("challenge/$it/signup", "{}", token) }
        }
        u.signedIn()
        assertTrue(u.click("Challenges")); assertTrue(u.shown(), u.click("Show all"))
        menu(top(MyChallengesFragment::class.java), R.id.all_challenge_menu); app.settle(60)
        // Both counts must appear in the list at once, and "Sign up" too, since the signed-in user
        // has joined neither challenge.
        assertTrue(u.shown(), "Participants: 1" in u.shown() && "Participants: 2" in u.shown() && "Sign up" in u.shown())
        assertTrue(u.shown(), u.click("Valley Chapel Challenge", 40))
        // The page's count is read from the details fragment's view only, not from the whole
        // screen.
        assertTrue(u.shown(), "Participants: 1" in texts(top(OoiDetailsFragment::class.java).view))
    }

    /** The leaderboard marks the row after a gap in the positions (2 to 5) by the list's order, also when rows are bound out of it, as on scrolling up and down. */
    @Test fun d15LeaderboardMarksOnlyTheRowAfterAGap() {
        // Signing up puts the leaderboard fragment on the challenge page.
        u.signedIn()
        open("tourinfo://ooi/6002"); assertTrue(u.shown(), u.click("Sign up", 40)); app.sync()
        val board = top(ChallengeLeaderboardFragment::class.java)
        // Positions 1, 2, 5 and 6 leave a gap between 2 and 5, so only the third row (index 2)
        // follows a gap.
        board.adapter.submitList(listOf(1, 2, 5, 6).map { ChallengeParticipant.builder().id("p$it").leaderboardPosition(it).build() })
        // One holder is bound again and again, as a recycled row is on scrolling.
        val row = board.adapter.onCreateViewHolder(board.recyclerView, 0)
        // Binds the shared row at list index i and reports whether its three-dots divider is
        // visible.
        val marked = { i: Int -> board.adapter.onBindViewHolder(row, i); row.itemView.findViewById<View>(R.id.three_dots_divider).visibility == View.VISIBLE }
        // Binding index 2 first and then 0 and 3 checks that the row clears the mark again; a
        // holder that kept its divider would give true, true, true.
        assertEquals(listOf(true, false, false), listOf(marked(2), marked(0), marked(3)))
    }

    /** Location granted, GPS on and the track recorder service bound, as the app finds them. */
    private fun recorderService(): TrackRecorderService {
        // Grants both location permissions and enables the GPS provider in the shadows so
        // recording can start.
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val intent = Intent(ctx, TrackRecorderService::class.java)
        // The service is created but not started; commands reach it later through onStartCommand.
        val service = Robolectric.buildService(TrackRecorderService::class.java, intent).create().get()
        // Registers this instance's binder, so the app's bindService for this intent connects to
        // it.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, TrackRecorderService::class.java), service.onBind(intent))
        return service
    }

    /** The recorder notification's [action] (start, stop …). */
    private fun command(service: TrackRecorderService, action: TrackRecorderService.NotificationAction) {
        // The action travels as the "notification_action" extra; flags 0 and startId 1 are passed
        // to onStartCommand as they stand.
        service.onStartCommand(Intent(RuntimeEnvironment.getApplication(), TrackRecorderService::class.java).putExtra("notification_action", action), 0, 1); app.settle(25)
    }

    /**
     * Each fix adds 20 s, so times keep increasing across walk calls within one test.
     */
    private var fixTime = System.currentTimeMillis()

    /** GPS fixes every 20 s in [n] even steps from [from] to [to] (longitude, latitude). */
    private fun walk(from: DoubleArray, to: DoubleArray, n: Int) = (1..n).forEach { i ->
        fixTime += 20_000
        if (i == n) Thread.sleep(1000) // the recorder passes on at most one update a second
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Each fix has 5 m accuracy and 2.5 m/s speed; its elapsed-realtime nanoseconds are
            // taken from the same millisecond time, times 1,000,000.
            longitude = from[0] + (to[0] - from[0]) * i / n; latitude = from[1] + (to[1] - from[1]) * i / n; accuracy = 5f; speed = 2.5f; time = fixTime; elapsedRealtimeNanos = fixTime * 1_000_000
        })
        // Idling the main looper 20 s lets timers advance with the fix times before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); app.settle(4)
    }

    /**
     * Records a track past a joined challenge's place, saves and syncs it, then checks that it
     * appears under the challenge's tracks with matching times and shows the challenge's badge.
     */
    @Test fun d15TrackRecordedPastAJoinedChallengesPlaceIsAmongItsTracksAndShowsItsBadge() {
        val service = recorderService()
        u.signedIn()
        open("tourinfo://ooi/6002"); assertTrue(u.shown(), u.click("Sign up", 40)); app.sync()
        // Selecting the track recorder tab brings its screen up before recording starts.
        u.a.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.appbuilder__menu__bottom_bar__track_recorder; app.settle(20)
        command(service, TrackRecorderService.NotificationAction.START)
        // From the valley floor to the Old Chapel.
        walk(doubleArrayOf(11.41, 47.395), doubleArrayOf(11.41, 47.40), 6)
        // Stop ends the track and opens it in the editor, which saves it.
        command(service, TrackRecorderService.NotificationAction.STOP)
        // The editor that Stop opens saves with button_left; the sync then sends the track.
        tap(top(EditTrackModuleFragment::class.java), R.id.button_left); app.sync()
        // "Synchronize now" on My page runs a full sync so the server knows of the track's
        // progress.
        u.myPage(); assertTrue(u.shown(), u.click("Synchronize now", 40)); app.sync()
        // Takes the first track in the user's sync list and loads its full record for its title.
        val track = u.server("contents/" + u.server("sync/user/content?type=track").path("contents")[0].path("id").asText()).path("contents")[0]
        // The challenge's progress block opens its tracks, the track its page, and the challenge's badge there the challenge.
        // Row and page keep the hour of the track's title (the device's zone, UTC), not its place's (GMT+01:00 at 11.4°E).
        val time = { s: String? -> s?.let { Regex("""(\d+:\d\d)\W*([AP]M)?""").find(it)?.groupValues?.drop(1) } }
        views(open("tourinfo://ooi/6002").requireView()).first { it.id == R.id.badges_view_container }.performClick(); app.settle(40)
        // Reads the texts of the first row's date view.
        val row = texts(views(top(ChallengeTracksFragment::class.java).requireView()).first { it.id == R.id.text_date })
        // singleOrNull needs exactly one text in that view; otherwise it is null and no longer
        // equals the title's time.
        assertEquals(row.toString(), time(track.path("title").asText()), time(row.singleOrNull()))
        // The track's row is clicked by its full title to open the track's page.
        assertTrue(u.shown(), u.click(track.path("title").asText(), 40))
        val page = texts(views(top(OoiDetailsFragment::class.java).requireView()).first { it.id == R.id.track_statistics_time })
        assertEquals(page.toString(), time(track.path("title").asText()), time(page.singleOrNull()))
        // The badge fragment is looked up on the track's page, and clicking it should lead back to
        // the challenge.
        val badge = top(ChallengeBadgesFragment::class.java).requireView()
        assertTrue(u.shown(), "Valley Chapel Challenge" in texts(badge))
        badge.performClick(); app.settle(40)
        assertTrue(u.shown(), u.a.getString(R.string.challenges_leavechallenge) in u.shown())
    }

    /** A track's page shows the one challenge it counts for by its title, also when the challenge has no badge picture. */
    @Test fun d15TracksOnlyChallengeWithoutABadgePictureShowsItsTitle() {
        // Before the app starts, edits the served data so challenge 6003 lists track 3001 among
        // its oois. putArray replaces any existing oois array with this single entry.
        u.data { (it["contents"].first { c -> c["id"].asText() == "6003" } as com.fasterxml.jackson.databind.node.ObjectNode).putArray("oois").addObject().put("id", "3001") }
        open("tourinfo://track/3001"); app.settle(40)
        val badge = top(ChallengeBadgesFragment::class.java).requireView()
        assertTrue(texts(badge).toString(), "Hut Hopper Challenge" in texts(badge))
    }

    /**
     * Joins both challenges, records a walk past each one's place and checks a notification for
     * each and one completed place per challenge on the server.
     */
    @Test fun d16ReachingAJoinedChallengesPoiWhileRecordingChecksIn() {
        val service = recorderService()
        u.signedIn()
        for (c in listOf("6002", "6003")) { open("tourinfo://ooi/$c"); assertTrue(u.shown(), u.click("Sign up", 40)); app.sync() }
        command(service, TrackRecorderService.NotificationAction.START)
        // Joins title and text of every posted notification and fails unless one of them contains
        // the given string.
        fun told(challenge: String) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getCharSequence("android.title")} ${it.extras.getCharSequence("android.text")}" }.let { assertTrue(it.toString(), it.any { t -> challenge in t }) }
        // From the valley floor to the Old Chapel, then on to the Sonnalm Hut.
        walk(doubleArrayOf(11.41, 47.395), doubleArrayOf(11.41, 47.40), 6); repeat(2) { app.settle(40); app.sync() }
        told("Valley Chapel Challenge: 50 %")
        walk(doubleArrayOf(11.41, 47.40), doubleArrayOf(11.42, 47.405), 10); repeat(2) { app.settle(40); app.sync() }
        told("Hut Hopper Challenge")
        // Each challenge must list exactly one completed place: 4001 for 6002 and 4501 for 6003.
        for ((c, poi) in listOf("6002" to "4001", "6003" to "4501"))
            assertEquals(listOf(poi), u.server("contents/$c").path("contents")[0].path("challengeParticipant").path("progress").path("completedPoiIds").map { it.asText() })
    }

    /**
     * A fixed screen size and native graphics give the views real measured sizes, which the row
     * and picture checks below rely on.
     */
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @Test fun d17FollowedBuddyIsOnTheBeaconScreenAfterSynchronizing() {
        val ctx = RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, PelvaNixService::class.java)
        // Bound before sign-in, the same way as the recorder service.
        val service = Robolectric.buildService(PelvaNixService::class.java, intent).create().get()
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, PelvaNixService::class.java), service.onBind(intent))
        // Bob shares his position from his own phone and lets this user follow it.
        val bob = u.server("community/login", """{"username":"bob","password":"lake-bob"}""", null).path("data").path("token").asText()
        // A position message is [longitude, latitude, altitude] stamped with the current instant.
        u.server("pelvanix/messages", """[{"point":[11.15,47.26,600],"messageDateTime":"${java.time.Instant.now()}"}]""", bob)
        // The buddy lets account 9001 follow; the sync below fetches this.
        u.server("pelvanix/followers", """["9001"]""", bob)
        u.signedIn()
        assertTrue(u.click("Synchronize now", 40)); app.sync()
        // The deep link goes to the running activity through onNewIntent rather than a restart.
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://pelvanix"))); app.settle(40)
        val f = top(PelvaNixFragment::class.java)
        assertTrue(u.shown(), listOf("Buddy Beacon", "Share my location", "Bob Keller").all { it in texts(f.view) })
        // The watch list's row is about as high as the buddy's name and picture (their avatar or its placeholder).
        val row = generateSequence(listOf(f.requireView())) { vs -> vs.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<com.zendelix.showcase.content.snippet.views.OoiSnippetView>().single { "Bob Keller" in texts(it) }
        val picture = row.findViewById<View>(R.id.image)
        // The picture must be shown, narrower than a quarter of the row, and the row lower than 80
        // dp; for example, at density 2.625 the limit is 210 px.
        assertTrue("${row.height}, picture ${picture.width}x${picture.height}", picture.isShown && picture.width < row.width / 4 && row.height < 80 * row.resources.displayMetrics.density)
        f.requireView().findViewById<SwitchCompat>(R.id.switch_show_buddies_on_map).isChecked = true; app.settle(10)
        // The switch's state must reach the shared map view model.
        assertTrue(MapContentViewModel.getInstance(ctx).isPelvaNixEnabled())
        // Sharing my location is Pro: unpaid, the switch stays off and its help page (Become Pro) opens.
        val share = f.requireView().findViewById<SwitchCompat>(R.id.switch_share_location).apply { performClick() }; app.settle(20)
        // After the click the share switch stays off, and a knowledge page dialog is visible.
        assertTrue(!share.isChecked && frags(u.a.supportFragmentManager).any { it is app.action.KnowledgePageSliderDialogFragment && it.isVisible })
    }

    /** What a buddy's phone asks the server (the stand-in): [path] under its API, with the buddy's token. */
    private fun buddyPhone(method: String, path: String, body: String? = null, token: String? = null) =
        (URL("http://localhost:8088/api/v2/$path").openConnection() as HttpURLConnection).run {
            requestMethod = method
            // The token, when given, goes as a Bearer authorization header.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            // A body switches on output, is sent as JSON, and the stream is closed by use before
            // the reply is read.
            body?.let { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { o -> o.write(it.toByteArray()) } }
            ObjectMapper().readTree(inputStream)
        }

    @Test fun d17BuddysSharedLinkOpensTheBeaconScreenFollowingThem() {
        val bob = buddyPhone("POST", "community/login", """{"username":"bob","password":"lake-bob"}""").path("data").path("token").asText()
        // The share link is the first element of the JSON array the server returns.
        val link = buddyPhone("POST", "pelvanix/shareLink", token = bob)[0].asText()
        val ctx = RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, PelvaNixService::class.java)
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, PelvaNixService::class.java),
            Robolectric.buildService(PelvaNixService::class.java, intent).create().get().onBind(intent))
        u.signedIn()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(ctx.packageName)
        // Resolving the browsable link inside this package must pick MainActivity; this checks the
        // manifest's intent filter.
        assertEquals(MainActivity::class.java.name, ctx.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        u.a.onNewIntent(view); app.settle(40)
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it is PelvaNixFragment && it.isVisible })
        // After the link is opened, the buddy's own follower list on the server includes account
        // 9001.
        assertTrue(buddyPhone("GET", "pelvanix/followers", token = bob).any { it.path("id").asText() == "9001" })
    }

    @Test fun d17FollowedBuddysLinkShowsThemOnTheMap() {
        val bob = u.server("community/login", """{"username":"bob","password":"lake-bob"}""", null).path("data").path("token").asText()
        u.server("pelvanix/messages", """[{"point":[11.41,47.40,600],"messageDateTime":"${java.time.Instant.now()}"}]""", bob)
        u.server("pelvanix/followers", """["9001"]""", bob)
        u.signedIn()
        // The buddyId query names which buddy to show.
        u.a.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tourinfo://pelvanix?buddyId=9002"))); app.settle(40)
        // The app hands the buddy's snippet to its own main screen, as the system delivers it.
        u.a.onNewIntent(shadowOf(u.a).nextStartedActivity); app.settle(40)
        assertTrue(u.shown(), "Bob Keller" in texts(frags(u.a.supportFragmentManager).filterIsInstance<com.zendelix.showcase.map.MapSnippetFragment>().firstOrNull()?.view))
        var onMap = listOf<String>()
        // onMap is filled only inside the callback; if it has not run by the assertion, the list
        // stays empty and the check fails.
        top(MapSearchFragment::class.java).withMapInteraction { i ->
            onMap = (i!!.map.style!!.getSource("geojson_buddy_beacon_icons") as com.mapbox.mapboxsdk.style.sources.GeoJsonSource).querySourceFeatures(null).map { it.getStringProperty("title") }
        }
        // Only the one followed buddy may be in the beacon icons source.
        assertEquals(listOf("Bob Keller"), onMap)
    }

    @Test fun d17BuddyBeaconsFirstUseLeadsFromItsHelpPagesIntoTheBeaconScreen() {
        val ctx = RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, PelvaNixService::class.java)
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ctx, PelvaNixService::class.java),
            Robolectric.buildService(PelvaNixService::class.java, intent).create().get().onBind(intent))
        u.signedIn()
        // The app opened again: its splash closes after 1.5 s and this next start asks for marketing consent (StartupConsentTest), before the map is used.
        u.a = app.start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.settle()
        // Both consent choices are declined so the map screen is free to use.
        assertTrue(u.shown(), u.click("No product offers") && u.click("No exclusive news"))
        touch(u.a.findViewById(R.id.button_additional_map_options)); app.settle()
        assertTrue(u.shown(), u.click(u.a.getString(R.string.buddy_beacon)))
        // The knowledge page slider dialog is kept to press its next button later.
        app.settle(20); val pages = top(KnowledgePageSliderDialogFragment::class.java)
        assertTrue(u.shown(), "Share your position" in u.shown())
        // The page reads picture, title (in a title's larger type), teaser, then its button.
        val page = frags(u.a.supportFragmentManager).filterIsInstance<app.action.KnowledgePageFragment>().single { "Share your position" in texts(it.view) }.requireView()
        val (image, title, teaser, next) = listOf(R.id.knowledge_page_image, R.id.knowledge_page_title_text, R.id.knowledge_page_teaser_text, R.id.knowledge_page_next_button).map { page.findViewById<View>(it) }
        // getLocationInWindow fills [x, y]; only y is used.
        fun y(v: View) = IntArray(2).also(v::getLocationInWindow)[1]
        // All four views must be shown with a height, stacked top to bottom in that order, and the
        // title's text size must exceed the teaser's.
        assertTrue(listOf(image, title, teaser, next).map(::y).toString(), listOf(image, title, teaser, next).all { it.isShown && it.height > 0 } &&
            y(image) < y(title) && y(title) < y(teaser) && y(teaser) < y(next) && (title as TextView).textSize > (teaser as TextView).textSize)
        // The next button is looked up in the dialog's own views, which gives the first match, not
        // necessarily the page checked above.
        pages.dialog!!.findViewById<View>(R.id.knowledge_page_next_button).performClick(); app.settle(20)
        // The second help page must be shown before its Start leads into the beacon screen.
        assertTrue(u.shown(), "Follow your buddies" in u.shown() && u.click("Start"))
        assertTrue(frags(u.a.supportFragmentManager).any { it is PelvaNixFragment && it.isVisible })
    }

    /** A beacon link without a buddy's token, while the beacon's help pages are still on, first shows the help page on following buddies. */
    @Test fun d17BeaconLinkWithoutTokenShowsTheFollowingHelpPage() {
        // u.signedIn() returns the activity passed in; the null argument is the missing buddy
        // token.
        PelvaNixHelper.handleBeaconLink(u.signedIn(), null); app.settle(20)
        // The help page is identified by its fragment tag.
        assertTrue(u.shown(), frags(u.a.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment && it.tag == "dialog_bubbybeacon_watching_knowledgepages" })
        assertTrue(frags(u.a.supportFragmentManager).none { it is PelvaNixFragment })
    }

    @Test fun d18UserGroupChosenBecomesActive() {
        // My page's user group entry shows only in the DMS flavour (R.bool.dms__enabled is off); its navigation is used.
        u.signedIn().onNavigate(NavigationAction.OPEN_USER_GROUPS); app.settle(30)
        // Both organisations must be listed on the user group screen.
        assertTrue(u.shown(), listOf("Alpland Tourism", "Karwendel Guides").all { it in texts(top(UserGroupChangeFragment::class.java).view) })
        assertTrue(u.click("Karwendel Guides"))
        // Choosing an organisation stores its id ("7" for this one) as the active logon
        // organisation setting.
        assertEquals("7", RepositoryManager.instance(u.a).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION))
        assertTrue(frags(u.a.supportFragmentManager).none { it is UserGroupChangeFragment && it.isVisible })
    }
}

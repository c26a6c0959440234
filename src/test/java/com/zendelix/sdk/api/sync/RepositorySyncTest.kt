package com.zendelix.sdk.api.sync

import android.app.Application
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.net.URL
import org.robolectric.RuntimeEnvironment
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.StandIn
import com.zendelix.sdk.api.sync.framework.AccountUtils
import com.zendelix.sdk.api.sync.framework.SyncAdapter
import com.zendelix.sdk.api.pelvanix.UserSuggestQuery
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.logging.LogcatLogger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositorySyncTest {

    private val standIn = StandIn()
    private lateinit var oax: OAX
    private val logger = LogcatLogger()
    private val dbJson = DbJson()

    @After
    fun stopServer() = standIn.stop()

    @Before
    fun setUp() {
        oax = standIn.oax(RuntimeEnvironment.getApplication())
        assertTrue(oax.community().user().login("anna", "alpine-anna").sync()!!.isSuccess)
    }

    private fun json(text: String) = ObjectMapper().readTree(text) as ObjectNode

    /**
     * A null result means the round finished without an error; any returned value fails the test.
     */
    private fun sync(repository: Repository<*>) {
        // Consecutive syncs wait up to 5 s for each other; the tests skip the wait.
        repository.syncEngine.putTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER, null)
        assertNull(repository.sync(SyncTrigger.USER))
    }

    /**
     * Edits one field by converting the object to JSON, setting the key and converting back to
     * repository.objectClass, then stores it with updateBlocking. A null result throws through the
     * not-null assertion.
     */
    private fun <T : Identifiable> changed(repository: Repository<T>, item: T, key: String, value: String): T =
        repository.updateBlocking(dbJson.fromJson(dbJson.asJson(item).put(key, value), repository.objectClass))!!

    /**
     * Loads one tour from the server as JSON and fails unless exactly one comes back.
     */
    private fun serverTour(id: String) = dbJson.asJson(oax.communityX().synchronization().loadTours(listOf(id)).sync()!!.data.single())

    private fun serverTourIds() = oax.communityX().synchronization().loadTourIds().sync()!!.data.contents.map { it.id }

    @Test
    fun tourAndCommentAreCreatedUpdatedAndDeletedOnTheServer() {
        val tours = ToursRepository(oax, logger)
        // The sync engine issues the local id. Until the first sync the new tour is listed as
        // unsynced under that id.
        val localId = tours.syncEngine.generateId()
        val created = tours.createBlocking(dbJson.fromJson(json("""{"id":"$localId","type":"tour","title":"Evening walk"}"""), Tour::class.java))!!
        assertEquals(listOf(localId), tours.syncEngine.loadUnsyncedObjectIds())

        sync(tours)
        val tour = tours.load(ToursRepositoryQuery.builder().build()).sync()!!.single()
        // After the sync the server has assigned an all-digit backend id, and the object still
        // records its local id.
        val backendId = SyncUtils.getBackendId(tour)
        assertTrue(backendId.all { it.isDigit() })
        assertEquals(localId, SyncUtils.getLocalId(tour))
        assertEquals("Evening walk", serverTour(backendId).path("title").asText())
        assertTrue(tours.syncEngine.loadUnsyncedObjectIds().isEmpty())

        val comments = CommentsRepository(oax, logger)
        // The comment points at the tour's backend id, so the tour has to be synced first. The
        // comment query below filters on that same id.
        comments.createBlocking(dbJson.fromJson(json("""{"id":"${comments.syncEngine.generateId()}","type":"comment","title":"Nice",
            "for":{"id":"$backendId","type":"tour","title":"Evening walk"}}"""), Comment::class.java))
        sync(comments)
        val query = CommentsRepositoryQuery.builder().parentId(backendId).build()
        val comment = comments.loadComments(query).sync()!!.single()
        val commentId = SyncUtils.getBackendId(comment)
        val serverComment = oax.communityX().synchronization().loadComments(listOf(commentId)).sync()!!.data.single()
        assertEquals(backendId, serverComment.getFor().id)

        // Both edits happen before either sync, and each repository is then synced separately.
        changed(tours, tour, "title", "Night walk")
        changed(comments, comment, "title", "Very nice")
        sync(tours)
        sync(comments)
        assertEquals("Night walk", serverTour(backendId).path("title").asText())
        assertEquals("Very nice", dbJson.asJson(oax.communityX().synchronization().loadComments(listOf(commentId)).sync()!!.data.single()).path("title").asText())

        // Deletes are local first: hasId with the backend id is false right away, while the server
        // removal shows only after the following syncs.
        comments.delete(comment).sync()
        tours.delete(created).sync()
        assertFalse(tours.hasId(backendId))
        sync(comments)
        sync(tours)
        assertFalse(backendId in serverTourIds())
        assertTrue(oax.communityX().synchronization().loadCommentIds().sync()!!.data.contents.none { it.id == commentId })
    }

    @Test
    fun changesMadeOnBothSidesAreMerged() {
        val tours = ToursRepository(oax, logger)
        tours.createBlocking(dbJson.fromJson(json("""{"id":"${tours.syncEngine.generateId()}","type":"tour","title":"Loop","teaserText":"short"}"""), Tour::class.java))
        sync(tours)
        val tour = tours.load(ToursRepositoryQuery.builder().build()).sync()!!.single()
        val backendId = SyncUtils.getBackendId(tour)

        // The same tour is changed on another device, and here.
        val other = serverTour(backendId).put("teaserText", "a long loop")
        // The localId field is removed before the server copy is written back with updateTour.
        // That update must return data for the remote change to count.
        other.remove("localId")
        assertTrue(oax.communityX().synchronization().updateTour(backendId, other).sync()!!.data != null)
        // The local edit comes after the remote one, and the next sync must merge them. The local
        // title and the remote teaser both end up on the server, and the teaser also comes back
        // into the local copy.
        changed(tours, tour, "title", "Big loop")

        sync(tours)
        val merged = serverTour(backendId)
        assertEquals("Big loop", merged.path("title").asText())
        assertEquals("a long loop", merged.path("teaserText").asText())
        assertEquals("a long loop", dbJson.asJson(tours.load(ToursRepositoryQuery.builder().build()).sync()!!.single()).path("teaserText").asText())
    }

    @Test
    fun newImageIsUploadedWithItsData() {
        val images = ImagesRepository(oax, logger)
        // The temp file holds plain text: only the bytes are compared after the round trip, not
        // any image format.
        val uri = Uri.fromFile(File.createTempFile("photo", ".jpg").apply { writeText("jpeg bytes") }).toString()
        // newItem with no bundle on the tracks repository yields a Track.
        assertTrue(TracksRepository(oax, logger).newItem(null) is com.zendelix.sdk.objects.ooi.verbose.Track)
        // The image item is built from a bundle holding the file uri under image_uri, and the
        // repository keeps that uri as the cached one for the new id.
        val created = images.createBlocking(images.newItem(Bundle().apply { putString("image_uri", uri) }))!!
        assertEquals(uri, images.getCachedUriForId(created.id))
        sync(images)
        // Exactly one image may exist on the server after the sync.
        val id = oax.communityX().synchronization().loadImageIds().sync()!!.data.contents.single().id
        val server = "http://localhost:${standIn.server.port()}/api/v2"
        // The image record is read over plain HTTP from the contents endpoint. Its url field
        // serves the uploaded bytes.
        val image = ObjectMapper().readTree(URL("$server/contents/$id").readText()).path("contents").single()
        assertEquals("jpeg bytes", URL(image.path("url").asText()).readText())
    }

    @Test
    fun documentOfATourIsUploadedWithTheNextSync() {
        val tours = ToursRepository(oax, logger)
        tours.createBlocking(dbJson.fromJson(json("""{"id":"${tours.syncEngine.generateId()}","type":"tour","title":"With notes"}"""), Tour::class.java))
        sync(tours)
        val backendId = SyncUtils.getBackendId(tours.load(ToursRepositoryQuery.builder().build()).sync()!!.single())
        val file = File.createTempFile("notes", ".txt").apply { writeText("Bring a rope") }
        // The document is attached to the tour's backend id, so the tour must already be synced.
        // It reaches the server only with the sync that follows.
        assertTrue(tours.createDocument(tours.newDocument(Uri.fromFile(file).toString(), backendId)).sync() != null)
        sync(tours)
        val server = "http://localhost:${standIn.server.port()}/api/v2"
        // The related listing with type documents must hold exactly one entry. Its own contents
        // record has type document and a url serving the file text.
        val related = ObjectMapper().readTree(URL("$server/contents/$backendId/related?type=documents").readText()).path("contents")
        val document = ObjectMapper().readTree(URL("$server/contents/${related.single().path("id").asText()}").readText()).path("contents").single()
        assertEquals("document", document.path("type").asText())
        assertEquals("Bring a rope", URL(document.path("url").asText()).readText())
    }

    @Test
    fun followAndBlockReachTheServer() {
        // The second fixture user is referred to only by backend id.
        val bob = IdObject.builder().id("9002").build()
        val following = SocialFollowingRepository(oax, logger)
        // follow answers true at once. isFollowing and the server list are checked only after the
        // sync.
        assertTrue(following.follow(bob).sync()!!)
        sync(following)
        assertTrue(following.isFollowing(bob))
        assertEquals(listOf("9002"), oax.communityX().synchronization().loadFollowingIds().sync()!!.data.contents.map { it.id })

        val blocking = SocialBlockingRepository(oax, logger)
        assertTrue(blocking.block(bob).sync()!!)
        sync(blocking)
        assertTrue(blocking.isBlocking(bob))
        assertEquals(listOf("9002"), oax.communityX().synchronization().loadBlockingIds().sync()!!.data.contents.map { it.id })
        // A block ends the following on the server.
        assertTrue(oax.communityX().synchronization().loadFollowingIds().sync()!!.data.contents.isEmpty())
    }

    @Test
    fun buddyBeaconFollowedByShareLinkSyncsTheLastPositionUntilUnfollowed() {
        // The second user logs in first to get a share link and send two positions. Then the first
        // user logs in again, and only that user follows through the link.
        val user = oax.community().user()
        assertTrue(user.login("bob", "lake-bob").sync()!!.isSuccess)
        val link = oax.pelvaNix().requestShareLink().sync()!!.data
        val position = PelvaNixMessage.builder().point(ApiLocation(47.26, 11.15)).isSharingHistory(true)
        assertTrue(oax.pelvaNix().send(listOf(position.messageDateTime("2026-06-01T10:00:00Z").build())).sync()!!.data)
        // The builder is reused: only the point and the time change, so both messages keep history
        // sharing on.
        assertTrue(oax.pelvaNix().send(listOf(position.point(ApiLocation(47.27, 11.16)).messageDateTime("2026-06-01T10:05:00Z").build())).sync()!!.data)

        assertTrue(user.login("anna", "alpine-anna").sync()!!.isSuccess)
        // The suggest query must return exactly one user, checked by first name.
        assertEquals(listOf("Bob"), oax.pelvaNix().suggestUsers(UserSuggestQuery.builder().query("kel").build()).sync()!!.data.map { it.firstName })
        val beacons = PelvaNixRepository(oax, logger)
        // An unknown share link gives false rather than an error.
        assertFalse(beacons.followUsingShareLink("http://localhost/pelvanix/share/unknown").sync()!!)
        assertTrue(beacons.followUsingShareLink(link).sync()!!)
        sync(beacons)
        // After the sync the beacon holds the later of the two positions, latitude 47.27. The
        // history endpoint returns both points.
        val beacon = beacons.load(PelvaNixRepositoryQuery.builder().build()).sync()!!.single()
        assertEquals("9002", beacon.message.buddy.id)
        assertEquals(47.27, beacon.message.point.latitude, 1e-9)
        assertEquals(2, oax.pelvaNix().fetchLocationHistory(listOf("9002")).sync()!!.data.single().geoJson.joinedCoordinates().size)

        // The unfollow is synced too. After that the server returns no last location for that
        // user.
        assertTrue(beacons.unfollow(listOf("9002")).sync()!!)
        sync(beacons)
        assertTrue(oax.pelvaNix().fetchLastLocations(listOf("9002")).sync()!!.data.isEmpty())
    }

    @Test
    fun challengeSignupAndLeaveAreSynced() {
        val challenges = ChallengesRepository(oax, logger)
        // The challenge is built locally with a fixed id. Signup and leave are each checked
        // through hasId after a sync.
        val challenge = dbJson.fromJson(json("""{"id":"6001","type":"challenge","title":"Summer Summit Challenge"}"""), Challenge::class.java)
        assertTrue(challenges.signup(challenge).sync()!!)
        sync(challenges)
        assertTrue(challenges.hasId("6001"))

        assertTrue(challenges.leave(challenge).sync()!!)
        sync(challenges)
        assertFalse(challenges.hasId("6001"))
    }


    @Test
    fun syncAdapterRunsTheQueriedRepositoriesAndKeepsTheStatus() {
        // RepositoryManager is a singleton. StandIn resets it after each test, so here it is bound
        // to this test's server.
        val manager = RepositoryManager.instance(oax.context)
        var ready = false
        // The callback sets ready only when it is called with true.
        manager.waitFullyInitialized { ready = it == true }
        // The initialization answers on the main looper, which the test thread runs.
        for (i in 1..200) {
            ShadowLooper.idleMainLooper()
            if (ready) break
            Thread.sleep(50)
        }
        assertTrue(ready)
        val tours = manager.tours
        tours.createBlocking(dbJson.fromJson(json("""{"id":"${tours.syncEngine.generateId()}","type":"tour","title":"Adapter tour"}"""), Tour::class.java))
        val authority = SyncAuthority.COMMUNITY.asString(oax.context)
        val extras = Bundle()
        // The extras name only the tours repository and a user trigger, under the keys
        // queried_repository_types and sync_trigger.
        SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", extras, listOf(Repository.Type.TOURS))
        SyncTrigger.USER.putTo(extras, "sync_trigger")

        // The status assertions run right after onPerformSync returns: not running, no error,
        // tours listed as done, a completion time set, and the tour on the server.
        SyncAdapter(oax.context).onPerformSync(AccountUtils.createOrGetAccount(oax.context), extras, authority, null, SyncResult())

        val status = manager.getSyncStatus(authority)
        assertFalse(status.isRunning)
        assertNull(status.syncError)
        assertEquals(listOf(Repository.Type.TOURS), status.doneRepositories)
        assertTrue(status.lastCompleteSyncTimestamp != null)
        val backendId = SyncUtils.getBackendId(tours.load(ToursRepositoryQuery.builder().build()).sync()!!.single())
        assertEquals("Adapter tour", serverTour(backendId).path("title").asText())
    }
}

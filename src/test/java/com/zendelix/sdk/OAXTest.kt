/*
 * Runs the SDK's modules through an OAX instance against the server that standIn starts once for
 * the whole class and stops after the last test. Every request goes through load, which runs
 * sync() on a single worker thread while the test thread keeps stepping the main looper. This lets
 * callbacks posted to the main looper during the request run. The asserts check the answers for
 * known ids, and that unknown ids, failed requests or a missing login give null or empty results.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.TourFilterQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.net.URL
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import okhttp3.Request

/** The modules' calls through [OAX] against the content server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OAXTest {

    /**
     * Each test instance gets a new OAX, and all of them talk to the one shared server.
     */
    private val oax = standIn.oax(RuntimeEnvironment.getApplication())

    // Runs the request off the main thread while the main looper keeps going, as in the app.
    private fun <T> BaseRequest<T>.load(): T? {
        // sync() blocks, so it runs on the worker. get then returns its value or rethrows a
        // failure wrapped in an ExecutionException.
        val result = worker.submit<T?> { sync() }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.get()
    }

    @Test
    fun contentsBySnippetVerboseAndIdBlocks() {
        assertEquals("Panorama Ridge Walk", oax.contents().loadTourSnippet("2001").load()?.title)
        assertEquals("Sonnalm Hut", oax.contents().loadHut("4501").load()?.title)
        // There are 63 ids: two known ones, one that is not a number, and 60 unknown ones from
        // 90001 to 90060. Only the known ones come back, in the order they were asked.
        val ids = listOf("2001", "abc") + (1..60).map { (90000 + it).toString() } + "4501"
        assertEquals(listOf("2001", "4501"), oax.contents().loadOoiSnippets(ids).load()?.map { it?.id })
        // An unknown id gives null rather than an error.
        assertNull(oax.contents().loadTour("99999").load())
    }

    @Test
    fun searchSuggestAndRegions() {
        assertTrue(oax.search().findIds(SearchQuery.builder().query("ridge").build()).load()!!.ids.contains("2001"))
        // The pager is asked for its next page, which holds two snippets.
        val pager = oax.search().findOoiSnippets(SearchQuery.builder().type(SearchType.TOUR).count(10).build()).pager(2)
        assertEquals(2, pager.next()?.load()?.size)
        // "Sonn" is a prefix of the suggested title.
        assertTrue(oax.search().suggest(SuggestQuery.builder().query("Sonn").build()).load()!!.any { it.title == "Sonnalm Hut" })
        assertTrue(oax.search().regions(RegionsQuery.builder().boundingBox(47.2, 11.0, 47.5, 11.6).build()).load()!!.isNotEmpty())
    }

    @Test
    fun categoriesProjectPagesAndMenus() {
        val tours = oax.category().loadTree(OoiType.TOUR).load()
        assertEquals("Tours", tours?.title)
        assertTrue(tours!!.categories.isNotEmpty())
        assertEquals("Discover the valley", oax.project().loadPage(ProjectPage.Type.DISCOVER_PAGE).load()?.title)
        assertTrue(oax.project().loadMenus().load()!!.isNotEmpty())
        assertTrue(oax.project().contentTypes().load()!!.isNotEmpty())
    }

    @Test
    fun mapLayersNearbyAndWeather() {
        val box = MapQuery.builder().boundingBox(ApiLocation(47.2, 11.0), ApiLocation(47.5, 11.6)).build()
        assertTrue(oax.map().loadAlertsIds(box).load()!!.ids.contains("4701"))
        assertTrue(oax.map().loadImageSnippets(box).load()!!.isNotEmpty())
        // The nearby content of hut 4501 includes 4001.
        val near = oax.nearby().findIds(NearbyQuery.builder().id("4501").type(OoiType.HUT).build()).load()
        assertTrue(near!!.ids.contains("4001"))
        assertNotNull(oax.weather().loadForecast("4501").load()?.current)
    }

    @Test
    fun routingElevationAndNavigationReachTheStandInThroughTheApiServerSetting() {
        val query = RoutingQuery.builder().from(ApiLocation(47.38, 11.38)).to(ApiLocation(47.41, 11.44)).build()
        val routes = oax.routing().loadRoutes(listOf(RoutingModule.RoutingSource.OSM), query).load()
        assertTrue(routes!!.routes.isNotEmpty())
        // One point of the route area gets an elevation above zero.
        assertTrue(oax.routing().loadElevation(ApiLocation(47.4, 11.4)).load()!!.altitude > 0)
        val navigation = oax.navigation().loadNavigationGeoJson("2001", NavigationQuery.builder().build()).load()
        assertTrue(navigation!!.features.isNotEmpty())
    }

    @Test
    fun platformDataConvertsCoordinatesAndLooksUpPagesAndTagsByCategory() {
        val converted = oax.platformData().convertCoordinate(ApiLocation(47.4, 11.4)).load()!!
        // 11.4°E lies in zone floor(191.4 / 6) + 1 = 32, and 47.4°N in band T, since (47.4 + 80) /
        // 8 = 15.9 picks the 16th letter from C.
        assertEquals("32T 681091 5252409", converted.single { it.type == CoordinatesItem.Type.UTM }.value)
        // A known knowledge-page key maps to page 8101, and an unknown one to null.
        assertEquals("8101", oax.platformData().lookupKnowledgePageSnippet("help.pelvanix.send", null).load()?.id)
        assertNull(oax.platformData().lookupKnowledgePageSnippet("nothing", null).load())
        assertEquals(listOf("family"), oax.platformData().loadTags("11").load()!!.map { it.name })
        // Category 13 has both tags, while 11 has only one.
        assertEquals(listOf("family", "winter"), oax.platformData().loadTags("13").load()!!.map { it.name })
    }

    @Test
    fun filterNarrowsByRangeAndSettingsFollowTheCategory() {
        // "10000," sets a lower bound of 10000 with no upper bound, and only 2002 passes it.
        val ids = oax.filterX().filterIdsRequest(TourFilterQuery.builder().set("length", "10000,").build(), null).load()!!.ids
        assertEquals(listOf("2002"), ids)
        // Whether bikeType is offered depends on the category id.
        assertTrue(oax.filterX().loadFilterSettings(FilterType.TOUR, "12", null).load()!!.any { it.name == "bikeType" })
        assertTrue(oax.filterX().loadFilterSettings(FilterType.TOUR, "11", null).load()!!.none { it.name == "bikeType" })
    }

    @Test
    fun staticMapOfAContentHasTheAskedSize() {
        val url = oax.staticMap().getStaticMapUrl("2001", StaticMapImage.builder("2001").aspectFill(300, 200).alpha(true).build())!!
        // The URL is fetched through the util module's stream and decoded, which shows the image
        // has the asked 300 × 200 size.
        val image = ImageIO.read(oax.util().inputStream(Request.Builder().url(url).build()).load())
        assertEquals(300 to 200, image.width to image.height)
        // An unknown id with no image options gives no URL.
        assertNull(oax.staticMap().getStaticMapUrl("abc", null))
    }

    @Test
    fun avalancheRegionsListOnlyReportsStillValid() {
        val reports = oax.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().count(10).build()).load()
        assertEquals(listOf("4901"), reports!!.map { it.id })
    }

    @Test
    fun hutAvailabilityBookingShareImagesFlightVideoAndSignInPage() {
        val days = oax.contents().availability.loadAvailabilities("4501", OoiType.HUT).load()!!
        // There are fourteen days, the first with 40 beds in all. Its booking URL with beds=3 then
        // reports 37 free, 40 − 3.
        assertEquals(14 to 40, days.size to days[0].numTotal)
        assertTrue(URL(days[0].url + "&beds=3").readText().contains("37 beds free"))
        // Content asked for as a POI gives an empty list.
        assertTrue(oax.contents().availability.loadAvailabilities("4001", OoiType.POI).load()!!.isEmpty())
        val share = oax.socialShareImage()
        assertNotNull(ImageIO.read(URL(share.getSocialImageUrl("4501", "5003", null, false))))
        assertNotNull(ImageIO.read(URL(share.getSocialMapUrl("2001", null, false))))
        // The flight video request gives null before login and one queued entry after it, so the
        // login line must stay between the two calls.
        assertNull(oax.projectX().requestFlightVideoCreation("2001", "tour", null, true, false, true).load())
        assertTrue(oax.community().user().login("anna", "alpine-anna").load()!!.isSuccess)
        assertEquals("queued", oax.projectX().requestFlightVideoCreation("2001", "tour", null, true, false, true).load()!!.single().status)
        // The sign-in page carries the user name as a form value and posts to the community login
        // path.
        val signIn = URL(oax.community().user().getLoginUrl("anna")).readText()
        assertTrue(signIn.contains("value=\"anna\"") && signIn.contains("/api/v2/community/login"))
    }

    @Test
    fun errorAnswersAndNoNetworkGiveNoResult() {
        // An error answer for an unknown id also ends in null.
        assertNull(oax.weather().loadForecast("99999").load())
        // This configuration points at localhost port 1, where the request is expected to fail, so
        // load gives null.
        val configuration = Configuration.builder().projectId("tourinfo").apiKey("k")
            .apiServer(Configuration.ApiServer.other("localhost:1")).build()
        assertNull(OAX(RuntimeEnvironment.getApplication(), configuration).contents().loadTourSnippet("2001").load())
    }

    companion object {
        /**
         * One server serves every test of the class, and stop shuts it down after the class has
         * run.
         */
        private val standIn = StandIn()
        /**
         * A single thread, so load runs one request at a time.
         */
        private val worker = Executors.newSingleThreadExecutor()

        @JvmStatic
        @AfterClass
        fun stop() = standIn.server.stop()
    }
}

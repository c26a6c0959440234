/*
 * Checks the URLs that BaseApi builds from a Configuration. A helper wraps a fresh OA in an
 * ImgOAStatic, so each test picks its own server and locale. The assertions compare whole URL
 * strings, which pins the order of query parameters too. Project paths put the project id into the
 * path, while non-project and portal URLs carry it as a proj parameter, and the locale becomes the
 * server's language code.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.image.ImgOAStatic
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BaseApiTest {

    /**
     * German is the default, which is why every expected URL carries lang=de or a de portal
     * segment.
     */
    private fun api(server: Configuration.ApiServer, locale: Locale = Locale.GERMAN): BaseApi {
        val configuration = Configuration.builder().apiServer(server).projectId("tourinfo").apiKey("k").locale(locale).build()
        return ImgOAStatic(OA(RuntimeEnvironment.getApplication(), configuration), configuration)
    }

    @Test
    fun projectAndNonProjectPathsCarryKeyAndLanguage() {
        val api = api(Configuration.ApiServer.production())
        assertEquals("https://mobile.zendelix.com/api/v2/project/tourinfo/contents?key=k&lang=de",
            api.getBaseUriBuilder().appendPath("contents").build().toString())
        // With false the project segment leaves the path and the id moves to a proj parameter
        // placed after key and lang.
        assertEquals("https://mobile.zendelix.com/api/v2/suggest?key=k&lang=de&proj=tourinfo",
            api.getBaseUriBuilder(false).appendPath("suggest").build().toString())
        // The portal builder puts the language into the path, not into a parameter, and sends no
        // lang parameter.
        assertEquals("https://mobile.zendelix.com/alpportal/de/app-imprint.html?key=k&proj=tourinfo",
            api.basePortalUriBuilder.appendPath("app-imprint.html").build().toString())
    }

    @Test
    fun aServerOtherThanTheKnownOnesIsReachedOverHttp() {
        val api = api(Configuration.ApiServer.other("localhost:8088"))
        assertEquals("http://localhost:8088/api/v2/project/tourinfo?key=k&lang=de", api.getBaseUriBuilder().build().toString())
        // Called with only an id, getImageUrl leaves the two following path parts empty.
        // Production images use a separate image host over https, while any other server reuses
        // the API host over http.
        assertEquals("http://localhost:8088/img2/12//.jpg", (api as ImgOAStatic).getImageUrl("12"))
        assertEquals("https://img.oastatic.com/img2/12//.jpg", (api(Configuration.ApiServer.production()) as ImgOAStatic).getImageUrl("12"))
    }

    @Test
    fun languageCodesFollowTheServersNames() {
        // Norwegian Bokmål maps to no, Brazilian Portuguese to br while European Portuguese keeps
        // pt, and Greek maps to gr instead of el.
        assertEquals("no", BaseApi.getLanguageFromLocale(Locale("nb", "NO")))
        assertEquals("br", BaseApi.getLanguageFromLocale(Locale("pt", "BR")))
        assertEquals("pt", BaseApi.getLanguageFromLocale(Locale("pt", "PT")))
        assertEquals("gr", BaseApi.getLanguageFromLocale(Locale("el")))
    }
}

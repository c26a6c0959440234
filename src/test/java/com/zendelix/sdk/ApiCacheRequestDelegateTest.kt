/*
 * Checks how ApiCacheRequestDelegate decides, by CachingOptions policy, between the body cached
 * under the request's key and a call to the RequestHandler. The handler records every request it
 * gets. It returns the current value of served as a JSON body, or throws an IOException while
 * offline is set.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CachingOptions.Policy
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiCacheRequestDelegateTest {

    private val delegate = ApiCacheRequestDelegate(RuntimeEnvironment.getApplication())
    /**
     * Each test instance gets a new key, so no copy stored by another test can be served.
     */
    private val key = "test-" + System.nanoTime()
    private var served = "first"
    private var offline = false
    private val seen = mutableListOf<Request>()

    private val server = object : RequestHandler {
        override fun request(request: Request, cachingOptions: CachingOptions): Response {
            seen += request
            if (offline) throw IOException("offline")
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(served.toResponseBody("application/json".toMediaType())).build()
        }
    }

    /**
     * maxStale −1 accepts no cached copy as fresh enough. allowStale says whether a stored copy
     * may be returned after the server fails.
     */
    private fun load(policy: Policy, maxStale: Int = -1, allowStale: Boolean = true): String? {
        // The key travels on the request itself, and the delegate, not the server, reads it.
        val request = ApiCacheRequestDelegate.injectApiCacheKey(Request.Builder().url("http://localhost/api/v2/x").build(), key)
        val options = CachingOptions.builder().policy(policy).maxStale(maxStale).allowStaleDataBeforeFailing(allowStale).build()
        // Gives null when the delegate returns no response.
        return delegate.request(server, request, options)?.body?.string()
    }

    @Test
    fun dontCacheAlwaysAsksTheServer() {
        assertEquals("first", load(Policy.DONT_CACHE))
        served = "second"
        assertEquals("second", load(Policy.DONT_CACHE))
        assertEquals(2, seen.size)
    }

    @Test
    fun useCachedValueServesTheStoredCopyOfAnyAge() {
        assertEquals("first", load(Policy.USE_CACHED_VALUE))
        served = "second"
        // The stored body is served, and the server is not asked again.
        assertEquals("first", load(Policy.USE_CACHED_VALUE))
        assertEquals(1, seen.size)
        // The cache key is only a key: the server never sees it.
        assertNull(seen[0].url.queryParameter(ApiCacheRequestDelegate.API_CACHE_KEY_PARAMETER))
    }

    @Test
    fun updateServesFreshCacheAndAsksTheServerWhenTooOld() {
        load(Policy.UPDATE)
        served = "second"
        // The copy is only seconds old, within 3600, so the server is skipped.
        assertEquals("first", load(Policy.UPDATE, maxStale = 3600))
        assertEquals(1, seen.size)
        // −1 makes the same copy too old, so the server is asked and its new body is returned.
        assertEquals("second", load(Policy.UPDATE, maxStale = -1))
        assertEquals(2, seen.size)
    }

    @Test
    fun staleCopyOnlyWhenAllowedAfterAFailure() {
        load(Policy.UPDATE)
        offline = true
        // The server fails, and the stored body comes back only when that is allowed; otherwise
        // the result is null.
        assertEquals("first", load(Policy.UPDATE, allowStale = true))
        assertNull(load(Policy.UPDATE, allowStale = false))
    }
}

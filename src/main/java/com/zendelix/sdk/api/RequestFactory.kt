/*
 * Builds requests by composing other requests: an authorization header map, pageable requests,
 * fixed or lazy result requests, a first-element transform, and requests that run auto-login first
 * and pass the session to a caller-supplied creator. Four of the pager factories chain an id
 * request into a data request through a provider, then wrap that chain in PagerRequest together
 * with the same providers. PagerRequest forwards sync, async, cancel and coroutine to the wrapped
 * request, and pager() builds a Pager from the stored sizes and providers.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.paging.Pager.Companion.createIdProvider
import com.zendelix.sdk.paging.Pager.DataProvider
import com.zendelix.sdk.paging.Pager.IdProvider
import com.zendelix.sdk.transformOptional
import java.util.Locale

object RequestFactory {

    @JvmStatic
    fun createHeaders(accessToken: String?): Map<String, String> {
        val headers = mutableMapOf<String, String>()

        // A null token yields an empty map; otherwise the map holds only the Authorization entry.
        if (accessToken != null) {
            // Locale.ENGLISH keeps the formatting independent of the device locale; a token "abc"
            // gives the value "Bearer abc".
            headers["Authorization"] = String.format(Locale.ENGLISH, "Bearer %s", accessToken)
        }

        return headers
    }

    @JvmStatic
    fun <T : Identifiable?> createPagerRequest(ids: List<String>, request: BaseRequest<List<T>>, pagerDataProvider: DataProvider<T>): PageableRequest<T> {
        // The given request supplies the first result directly, and the id provider is built from
        // the fixed id list; maxCount and both block sizes keep their PagerRequest defaults.
        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = createIdProvider(ids)
        )
    }

    @JvmStatic
    fun <T : Identifiable?> createChainedPagerRequest(idRequest: BaseRequest<List<String>>, pagerDataProvider: DataProvider<T>): PageableRequest<T> {
        // The anonymous ChainedRequest turns the id list produced by idRequest into the data
        // request from pagerDataProvider; idRequest is also handed to createIdProvider, so the
        // same request object serves both the chain and the pager's id provider.
        val request = object : ChainedRequest<List<String>, List<T>>(idRequest) {
            override fun with(ids: List<String> ): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(ids)
            }
        }

        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = createIdProvider(idRequest)
        )
    }

    @JvmStatic
    fun <T : Identifiable?, V: IdListResponse> createChainedPagerRequest(maxCount: Int, pagerDataProvider: DataProvider<T>, pagerIdProvider: IdProvider<V>): PageableRequest<T> {
        // A maxCount of -1 falls back to Constants.ID_REQUEST_MAX_SIZE, while any other value,
        // including other negatives, is used as the count; the offset is always 0, so maxCount 20
        // gives provideRequest(20, 0).
        val idRequest = pagerIdProvider.provideRequest(if (maxCount != -1) maxCount else Constants.ID_REQUEST_MAX_SIZE, 0)
        val request = object : ChainedRequest<V, List<T>>(idRequest) {
            override fun with(idListResponse: V): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(idListResponse.ids)
            }
        }

        // maxCount is forwarded unchanged, so the pager still sees -1 even though the first id
        // request used the fallback size.
        return PagerRequest(
            request = request,
            maxCount = maxCount,
            dataProvider = pagerDataProvider,
            idProvider = pagerIdProvider
        )
    }


    @JvmStatic
    fun <T : Identifiable> createPagerRequest(maxCount: Int, pagerIdDataProvider: IdDataProvider<T>): PageableRequest<T> {
        // One provider serves both ids and data; the first id request is sized by the same -1 rule
        // as above.
        val idRequest = pagerIdDataProvider.provideRequest(if (maxCount != -1) maxCount else Constants.ID_REQUEST_MAX_SIZE, 0)
        val request = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(idListResponse: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(idListResponse.ids)
            }
        }

        // Both block sizes are set to the SNIPPET size, the same values PagerRequest uses as
        // defaults.
        return PagerRequest(
            request = request,
            maxCount = maxCount,
            idRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    @JvmStatic
    fun <T : Identifiable> createPagerRequest(maxCount: Int, pagerIdDataProvider: IndexLessIdDataProvider<T>): PageableRequest<T> {
        val idRequest = pagerIdDataProvider.provideRequest(if (maxCount != -1) maxCount else Constants.ID_REQUEST_MAX_SIZE, 0)
        val request = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(idListResponse: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(idListResponse.ids)
            }
        }

        return PagerRequest(
            request = request,
            maxCount = maxCount,
            idRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataRequestBlockSize = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }


    @JvmStatic
    fun <T> createLazyResultRequest(lazyResult: Block<T>): BaseRequest<T> {
        // The block is not run here; ResultRequest calls it on every sync, async or coroutine
        // load, without caching its value.
        return ResultRequest(lazyResult)
    }

    @JvmStatic
    fun <T> createResultRequest(result: T): BaseRequest<T> {
        return ResultRequest(result)
    }

    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        // An empty list gives null and a longer list keeps only its first element; if the wrapped
        // request yields null, TransformRequest returns null without calling to.
        return object : TransformRequest<List<T>, T>(request) {
            override fun to(value: List<T>): T? {
                return if (value.isNotEmpty()) value[0] else null
            }
        }
    }

    /**
     * Runs auto-login first; a failed login, or a successful one without a session, ends in a
     * result request carrying NOT_LOGGED_IN instead of calling requestCreator, and otherwise the
     * created request's value is wrapped with a null error.
     */
    private fun <T> createSessionBasedRequest(
        module: CommunityUserModule,
        requestCreator: (Session) -> BaseRequest<T>
    ): BaseRequest<CommunityResult<T>> =
        module.autoLogin().chain { autoLoginResult ->
            // A session from a successful login is required
            (if (autoLoginResult.isSuccess) autoLoginResult.session else null)?.let { session ->
                requestCreator(session).transformOptional { CommunityResult(it, null) }
            } ?: createResultRequest(CommunityResult(null, CommunityResult.Error.NOT_LOGGED_IN))
        }

    /**
     * Convenience method to create a task that needs a [Session]; without one it yields a
     * [CommunityResult.Error.NOT_LOGGED_IN] result.
     */
    @JvmStatic
    fun <T> createSessionBasedRequest(
        oa: OABase,
        requestCreator: (Session) -> BaseRequest<T>
    ): BaseRequest<CommunityResult<T>> =
        createSessionBasedRequest(oa.community().user(), requestCreator)

    /**
     * A missing login never ends the chain: a null auto-login result, a failed login or a missing
     * session all call requestCreator with null, so the creator must accept null.
     */
    private fun <T> createOptionalSessionBasedRequest(
        module: CommunityUserModule,
        requestCreator: (Session?) -> BaseRequest<T>
    ): BaseRequest<T> =
        module.autoLogin().chainOptional { autoLoginResult ->
            // The session is passed only if the login succeeded
            requestCreator(if (autoLoginResult?.isSuccess == true) autoLoginResult.session else null)
        }

    /**
     * Convenience method to create a task that doesn't need a [Session] but uses one if possible.
     */
    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(
        oa: OABase,
        requestCreator: (Session?) -> BaseRequest<T>
    ): BaseRequest<T> =
        createOptionalSessionBasedRequest(oa.community().user(), requestCreator)

    /**
     * Pageable request whose direct sync, async and cancel calls act on the wrapped request, while
     * pager() carries the settings needed for later pages.
     */
    class PagerRequest<T : Identifiable?>(
        private val request: BaseRequest<List<T>>,
        private val maxCount: Int = -1,
        private val idRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataProvider: DataProvider<T>,
        private val idProvider: IdProvider<*>
    ) : PageableRequest<T> {

        // Taken from the wrapped request once at construction, so coroutine loads and cancels
        // reach that request.
        override val coroutine: CoroutineAccess<List<T>> = request.coroutine

        override fun sync(): List<T>? {
            return request.sync()
        }

        override fun async(listener: ResultListener<List<T>>?) {
            request.async(listener)
        }

        override fun cancel() {
            request.cancel()
        }

        // Each call builds a new Pager starting at the caller's index; the data provider is cast
        // to the non-null element type that Pager expects.
        override fun pager(startIndex: Int): Pager<T & Any> {
            return Pager(
                startIndex,
                this.maxCount,
                this.idRequestBlockSize,
                this.dataRequestBlockSize,
                this.dataProvider as DataProvider<T & Any>, this.idProvider
            )
        }
    }
}

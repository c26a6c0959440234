/*
 * Serves the user's recommendations in two forms. One is a query-driven ID list, available raw or
 * paged into snippets or detailed objects. The other is a fixed recommended-for-you route feed.
 * Every request is wrapped in a session-based request so the session token can go into the
 * headers. Paged results chain an ID fetch for each block with a content load through the contents
 * module, and loadRecommendedForYou always uses defaultCachingOptions instead of caller-supplied
 * options.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CommunityRecommendationsApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityRecommendationsModule {

    /**
     * The path is fixed at user/recommendations/routes with no query parameters, so the for-you
     * request takes only the token.
     */
    private fun createForYouRequest(token: String): Request {
        val uri: UriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("recommendations")
            .appendPath("routes")
        return createHttpGet(uri, RequestFactory.createHeaders(token))
    }

    /**
     * Unlike the for-you path, this one is user/recommendation in the singular, and the query
     * object supplies every parameter.
     */
    private fun createRecommendationsRequest(
        query: UserRecommendationsQuery,
        token: String
    ): Request {
        val uri: UriBuilder =
            query.appendAsParams(getBaseUriBuilder().appendPath("user").appendPath("recommendation"))
        return createHttpGet(uri, RequestFactory.createHeaders(token))
    }

    /**
     * Option-less overloads forward null caching options to the full versions below.
     */
    override fun findIds(query: UserRecommendationsQuery): BaseRequest<CommunityResult<IdListResponse>> {
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    /**
     * The parsed IdListAnswer is cast to IdListResponse inside transform so the result fits
     * CommunityResult<IdListResponse>; the session supplies the token for the request headers.
     */
    override fun findIds(
        query: UserRecommendationsQuery,
        options: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>> {
        return RequestFactory
            .createSessionBasedRequest(getOA()) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createRecommendationsRequest(query, session.token),
                        object : TypeReference<IdListAnswer>() {},
                        options
                    )
                )
                    .transform {
                        @Suppress("UNCHECKED_CAST")
                        it as IdListResponse
                    }
            }
    }

    /**
     * The block fetcher narrows the same query to start and count with newBlockQuery and unwraps
     * the IDs via it.data; the loader then turns each ID list into snippets, and both use the
     * caller's options.
     */
    override fun findOoiSnippets(
        query: UserRecommendationsQuery,
        options: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(query.count,
            { idResultList -> getOA().contents().loadOoiSnippets(idResultList, options) },
            { start, count -> findIds(query.newBlockQuery(start, count), options).transform { it.data } }
        )
    }

    /**
     * Works the same way as findOoiSnippets, except that the IDs are loaded as detailed objects
     * through loadOois.
     */
    override fun findOois(
        query: UserRecommendationsQuery,
        options: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(query.count,
            { idResultList -> getOA().contents().loadOois(idResultList, options) },
            { start, count -> findIds(query.newBlockQuery(start, count), options).transform { it.data } }
        )
    }

    /**
     * A new options object is built on every read, with the UPDATE policy and maxStale set to -1;
     * loadRecommendedForYou reads this getter directly.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    /**
     * No options parameter exists here, so caching always follows defaultCachingOptions, and the
     * response is parsed straight into ForYouAnswer with no transform step.
     */
    override fun loadRecommendedForYou(): BaseRequest<CommunityResult<ForYouAnswer>> {
        return RequestFactory
            .createSessionBasedRequest(getOA()) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createForYouRequest(session.token),
                        object : TypeReference<ForYouAnswer>() {},
                        defaultCachingOptions
                    )
                )
            }
    }
}

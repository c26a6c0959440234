/*
 * Fetches the signed-in user's recently used content, either as ID lists or as pages of loaded
 * content objects. Each ID request runs inside a session so that its token can go into the request
 * headers. The paged variants pair two steps: an ID fetch for one block of the query, then a
 * content lookup through the contents module for the IDs that fetch returned. Results are cached
 * with an update policy by default.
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
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CommunityRecentlyApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    CommunityRecentlyModule {

    /**
     * The query appends its own parameters to the recently/user/content path, so all filtering and
     * paging comes from the query object and not from this builder.
     */
    private fun createRecentlyRequest(query: UserRecentlyQuery, token: String): Request {
        val uri: UriBuilder = query.appendAsParams(
            getBaseUriBuilder().appendPath("recently").appendPath("user").appendPath("content")
        )
        return createHttpGet(uri, RequestFactory.createHeaders(token))
    }

    /**
     * Passes null caching options; the other option-less overloads below delegate the same way.
     */
    override fun findIds(query: UserRecentlyQuery): BaseRequest<CommunityResult<IdListResponse>> {
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    /**
     * The body is parsed as IdListAnswer and then cast to IdListResponse inside transform, so the
     * request's result type matches the module's declared CommunityResult<IdListResponse>; the
     * token comes from the session handed to the lambda.
     */
    override fun findIds(query: UserRecentlyQuery, options: CachingOptions?): BaseRequest<CommunityResult<IdListResponse>> {
        return RequestFactory
            .createSessionBasedRequest(getOA()) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createRecentlyRequest(query, session.token),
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
     * The pager gets query.count and two lambdas: one fetches IDs for a block via
     * newBlockQuery(start, count) and unwraps them with it.data, the other loads snippets for
     * those IDs; both use the same caching options.
     */
    override fun findOoiSnippets(query: UserRecentlyQuery, options: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(query.count,
            { idResultList -> getOA().contents().loadOoiSnippets(idResultList, options) },
            { start, count -> findIds(query.newBlockQuery(start, count), options).transform { it.data } }
        )
    }

    override fun findOois(query: UserRecentlyQuery, options: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(query.count,
            { idResultList -> getOA().contents().loadOois(idResultList, options) },
            { start, count -> findIds(query.newBlockQuery(start, count), options).transform { it.data } }
        )
    }

    /**
     * The getter builds a fresh options object on each access, with the UPDATE policy and maxStale
     * set to -1.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }
}

/*
 * Finds content related to one object: ids come from GET contents/{id}/related, and snippet or
 * detailed lists are built by paging through those ids and loading each block through the contents
 * module. findIds first asks an optional related data source from the configuration and otherwise
 * asks the server directly. findOoiSnippets and findOois wrap findIds in chained pager requests,
 * so every page goes through the same id lookup and caching options.
 */
package com.zendelix.sdk.api.contents.related

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

internal class ContentsRelatedApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    ContentsRelatedModule {

    /**
     * Being an inner class, it builds its requests with this api's URI builder and
     * createBaseRequest; it is handed to the configured data source as that source's source
     * argument.
     */
    private val remoteDataSource = RemoteDataSource()

    // GET contents/{id}/related with the query's parameters
    private fun createRelatedContentRequest(query: RelatedQuery): Request =
        getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(query.id)
            .appendPath("related")
            .let { query.appendAsParams(it) }
            .let { createHttpGet(it) }

    override fun findIds(query: RelatedQuery): BaseRequest<IdListResponse> {
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findIds(query: RelatedQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        // If the configured source returns a request, chainOptional's lambda receives its result:
        // a non-null value is wrapped by RequestFactory.createResultRequest, and a null one falls
        // back to the remote request; any non-null chain is returned at once.
        configuration.contentsDataSource
            ?.relatedDataSource
            ?.loadIds(remoteDataSource, query, options)
            ?.chainOptional { requestOrNull ->
                requestOrNull?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadIds(null, query, options)
            }?.also { return it }

        // Reached when the configuration has no contents or related data source, or when the
        // configured chain yields null.
        return remoteDataSource.loadIds(null, query, options)
    }

    override fun findOoiSnippets(query: RelatedQuery, options: CachingOptions?): PageableRequest<OoiSnippet> {
        // Each page calls findIds with newBlockQuery, which starts from newBuilder() on this query
        // and overrides only count and startIndex; for example count 20 at startIndex 40 asks for
        // the block of ids beginning at position 40, and those ids are then loaded as snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentIds ->
                getContentsModule().loadOoiSnippets(
                    contentIds,
                    options,
                )
            },
            { count, startIndex ->
                findIds(
                    query.newBlockQuery(
                        count,
                        startIndex,
                    ),
                    options,
                )
            },
        )
    }

    override fun findOois(query: RelatedQuery, options: CachingOptions?): PageableRequest<OoiDetailed> {
        // Same paging as findOoiSnippets, but each id block is loaded as detailed objects through
        // loadOois.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentIds ->
                getContentsModule().loadOois(
                    contentIds,
                    options,
                )
            },
            { count, startIndex ->
                findIds(
                    query.newBlockQuery(
                        count,
                        startIndex,
                    ),
                    options,
                )
            },
        )
    }

    inner class RemoteDataSource : ContentsRelatedModule.DataSource {
        override fun loadIds(
            source: ContentsRelatedModule.DataSource?,
            query: RelatedQuery,
            options: CachingOptions?,
        ): BaseRequest<IdListResponse> {
            val id = query.id
            // Only numeric ids are requested from the server
            if (!id.matches("[0-9]+".toRegex())) return ResultRequest(null)

            return RequestFactory.createSingleResultRequest(
                createRelatedContentRequest(query)
                    .run { createBaseRequest(this, object : TypeReference<IdListAnswer>() {}, options) }
            ).transform { it }
        }
    }

    // Contents module sharing this api's configuration
    private fun getContentsModule(): ContentsModule =
        getOA().contents().also { it.configuration = configuration }

    /**
     * A shorter maxStale than the 86400 used for availability, also with background updates.
     */
    override val defaultCachingOptions: CachingOptions get() =
        CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
}

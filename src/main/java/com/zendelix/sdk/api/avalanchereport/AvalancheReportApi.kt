/*
 * Loads avalanche reports in two stages: first an id list from the avalanche regions endpoint,
 * then the snippets or full reports for those ids. The id request is built from the query, parsed
 * by AvalancheReportIdsParser through createBaseRequest and wrapped as a single-result request.
 * The snippet and report loaders pass this id loader to a chained pager, which fetches ids block
 * by block and hands each block to the contents module. The caching options given by the caller
 * reach both the id request and the content loads.
 */
package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.transform
import okhttp3.Request

class AvalancheReportApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), AvalancheReportModule {

    override fun loadAvalancheReportIds(query: AvalancheReportQuery) =
        loadAvalancheReportIds(query, null)

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        options: CachingOptions?
    ): BaseRequest<IdListResponse> {
        val getRequest = createAvalancheRegionsRequest(query)
        val parseRequest = createBaseRequest(
            getRequest,
            AvalancheReportIdsParser(),
            options
        )
        return RequestFactory.createSingleResultRequest(parseRequest).transform { it }
    }

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery) =
        loadAvalancheReportSnippets(query, null)

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        options: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet> {
        // query.count is the pager's total; the second lambda loads one block of ids for a count
        // and start index by copying the query with newBlockQuery, and the first loads snippets
        // for those ids.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadAvalancheReportSnippets(ids, options) },
            { count, startIndex -> loadAvalancheReportIds(query.newBlockQuery(count, startIndex), options) }
        )
    }

    override fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport> {
        return loadAvalancheReports(query, null)
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        options: CachingOptions?
    ): PageableRequest<AvalancheReport> {
        // Same paging scheme as the snippet loader, but each id block is resolved to full reports
        // instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadAvalancheReports(ids, options) },
            { count, startIndex -> loadAvalancheReportIds(query.newBlockQuery(count, startIndex), options) }
        )
    }

    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        // appendAsParams adds the query's parameters, such as count and startIndex, to the
        // avalanche/regions path.
        val builder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("avalanche")
                .appendPath("regions")
        )
        return createHttpGet(builder)
    }

    /**
     * A getter, so every access builds a fresh CachingOptions with maxStale 1800 and the UPDATE
     * policy.
     */
    override val defaultCachingOptions get() = CachingOptions.builder()
        .maxStale(1800)
        .policy(CachingOptions.Policy.UPDATE)
        .build()
}

package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

/**
 * These are three views of the same AvalancheReportQuery. Full AvalancheReport objects and
 * AvalancheReportSnippet objects are paged through PageableRequest, while the ID lookup returns
 * one IdListResponse. Every view has an overload that takes CachingOptions and a shorter one that
 * omits it.
 */
public interface AvalancheReportModule : BaseModule {

    /**
     * Returns a list of matching [AvalancheReport] objects.
     */
    public fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>

    /**
     * Returns a list of matching [AvalancheReport] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport>

    /**
     * Returns a list of IDs of matching [AvalancheReport] objects.
     */
    public fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching [AvalancheReport] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching avalanche report [AvalancheReportSnippet] objects.
     */
    public fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>

    /**
     * Returns a list of matching avalanche report [AvalancheReportSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet>
}

package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Each ads lookup comes in two forms, with and without CachingOptions. Full objects and snippets
 * are paged through PageableRequest, while the ID lookup returns one IdListResponse in a single
 * BaseRequest.
 */
public interface AdsCampaignModule : BaseModule {

    /**
     * Returns a list of matching [OoiDetailed] objects.
     */
    public fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed>

    /**
     * Returns a list of matching [OoiDetailed] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun findAds(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Returns a list of IDs of matching [OoiDetailed] objects.
     */
    public fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse>

    /**
     * Returns a list of IDs of matching [OoiDetailed] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun findAdIds(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a list of matching ads [OoiSnippet] objects.
     */
    public fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet>

    /**
     * Returns a list of matching ads [OoiSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun findAdSnippets(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * Inside this nested interface, DataSource names the nested type itself, so findIds receives
     * an instance of this same interface. Only the ID lookup is covered here, and CachingOptions
     * is required.
     */
    public interface DataSource {

        public fun findIds(dataSource: AdsCampaignModule.DataSource?, query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}

package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion

/**
 * findIds returns SearchIdListAnswer rather than the IdListResponse used by the other modules, so
 * its result is read through a different type. Detailed objects and snippets are paged through
 * PageableRequest. suggest, regions and loadSearchSettings each return one list in a single
 * BaseRequest. loadSearchSettings takes no query. Each method has an overload that takes
 * CachingOptions.
 */
public interface SearchModule : BaseModule {

    /**
     * Get search term suggestions for a given [SuggestQuery].
     */
    public fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>>

    /**
     * Get search term suggestions for a given [SuggestQuery].

     * @param cachingOptions The caching options to use.
     */
    public fun suggest(
        query: SuggestQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Suggestion>>

    /**
     * Searches for [OoiDetailed] objects matching a given [SearchQuery].
     */
    public fun findOois(query: SearchQuery): PageableRequest<OoiDetailed>

    /**
     * Searches for [OoiDetailed] objects matching a given [SearchQuery].

     * @param cachingOptions The caching options to use.
     */
    public fun findOois(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Searches for the IDs matching a given [SearchQuery].
     */
    public fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer>

    /**
     * Searches for the IDs matching a given [SearchQuery].

     * @param cachingOptions The caching options to use.
     */
    public fun findIds(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer>

    /**
     * Searches for [OoiSnippet] objects matching a given [SearchQuery].
     */
    public fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet>

    /**
     * Searches for [OoiSnippet] objects matching a given [SearchQuery].

     * @param cachingOptions The caching options to use.
     */
    public fun findOoiSnippets(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * Get a list of [GeoRegion] which match the given [RegionsQuery].
     */
    public fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>>

    /**
     * Get a list of [GeoRegion] which match the given [RegionsQuery].

     * @param cachingOptions The caching options to use.
     */
    public fun regions(
        query: RegionsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<GeoRegion>>

    /**
     * Loads the search settings.
     */
    public fun loadSearchSettings(): BaseRequest<List<SearchSetting>>

    /**
     * Loads the search settings.

     * @param cachingOptions The caching options to use.
     */
    public fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>>
}

/*
 * Implements the search module on top of HTTP GET endpoints for search, search settings,
 * suggestions and geographic regions. Every id search first loads the search settings, fills in
 * default filter values from the ALL setting, sends the resulting query and records it on the
 * answer. The paged snippet and detailed-object searches fetch blocks of ids through that same id
 * search. They then hand those ids to the contents module to load the items. Overloads without
 * caching options pass null options.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.transform
import okhttp3.Request

class SearchApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), SearchModule {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60) // 15 min.
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * Used by loadSearchSettings only when the caller passes no options.
     */
    private val searchSettingsDefaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(60 * 60 * 24) // 1 day
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * Returns the query with default filter values added from the first setting of type ALL; if
     * there is no such setting, or it has no filter settings, the original query is returned
     * unchanged.
     */
    private fun prepareQuery(originalQuery: SearchQuery, searchSettings: List<SearchSetting>): SearchQuery {
        val allSearchSetting = searchSettings.find { it.type == SearchSetting.Type.ALL }
        val defaultValueSettings = allSearchSetting?.filterSettings
            ?: return originalQuery

        // Keeps only settings whose UI lists at least one value marked default with a non-null
        // value; settings without a ui or without defaults are dropped.
        val defaultsSettings: List<Pair<FilterSetting, List<String>>> = defaultValueSettings.mapNotNull { setting ->
            val defaultValues = setting.ui?.values
                ?.filter { it.isDefault }
                ?.mapNotNull { it.value }
                ?: emptyList()
            return@mapNotNull if (defaultValues.isEmpty()) null else setting to defaultValues
        }
        var newQuery = originalQuery
        // newQuery is reassigned at each step, so later settings build on the values already
        // added.
        defaultsSettings.forEach { (setting, values) ->

            // If the setting was removed or was explicitly set by the user, skip this setting
            if (newQuery.removedParameters.contains(setting.name)
                || newQuery.parameters.containsKey(setting.name)
            ) {
                return@forEach
            }

            // A multi-value filter gets every default value added, with one rebuild per value; any
            // other type gets only the first default, so defaults ["a", "b"] set just "a".
            if (setting.filter.type == Parameter.Type.MULTI_VALUE) {
                values.forEach {
                    newQuery = newQuery.newBuilder()
                        .addMultiValueParameterValue(setting.name, it)
                        .build()
                }
            } else {
                newQuery = newQuery.newBuilder()
                    .set(setting.name, values.first())
                    .build()
            }
        }

        return newQuery
    }

    override fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer> {
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: SearchQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun loadSearchSettings(): BaseRequest<List<SearchSetting>> {
        return loadSearchSettings(null)
    }

    override fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>> {
        return regions(query, null)
    }

    override fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> {
        return suggest(query, null)
    }

    override fun findIds(query: SearchQuery, options: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // The settings request runs first and the search is chained after it; the caller's options
        // apply to both requests, replacing the one-day settings default when non-null.
        return loadSearchSettings(options).chain { searchSettings ->
            val newQuery = prepareQuery(query, searchSettings)

            (
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createSearchRequest(newQuery),
                        object : TypeReference<SearchIdListAnswer>() {},
                        options
                    )
                )
            ).transform {
                // The answer records the query actually sent, including injected defaults, not the
                // caller's original query.
                it.newBuilder()
                    .usedQuery(newQuery)
                    .build()
            }
        }
    }

    override fun findOoiSnippets(query: SearchQuery, options: CachingOptions?): PageableRequest<OoiSnippet> {
        // query.count is passed as the total size; for each page, an id block at the given offset
        // and count is fetched through findIds, and those ids are then loaded as snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadOoiSnippets(ids, options)
            },
            { offset, count ->
                findIds(query.newBlockQuery(offset, count), options)
            })
    }

    override fun findOois(query: SearchQuery, options: CachingOptions?): PageableRequest<OoiDetailed> {
        // Uses the same paging as findOoiSnippets, but the ids are loaded as detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadOois(ids, options)
            },
            { offset, count ->
                findIds(query.newBlockQuery(offset, count), options)
            })
    }

    override fun loadSearchSettings(options: CachingOptions?): BaseRequest<List<SearchSetting>> {
        // Caller options are copied and given a fixed tag, so every settings request carries the
        // same tag whatever options were passed.
        val newOptions = (options ?: searchSettingsDefaultCachingOptions).newBuilder()
            .tag(SearchApi::class.java.name + ":settings")
            .build()

        return createBaseRequest(
            createSearchSettingsRequest(),
            object : TypeReference<List<SearchSetting>>() {},
            newOptions
        )
    }

    override fun regions(query: RegionsQuery, options: CachingOptions?): BaseRequest<List<GeoRegion>> {
        return createBaseRequest(
            createRegionsRequest(query),
            object : TypeReference<List<GeoRegion>>() {},
            options
        )
    }

    override fun suggest(query: SuggestQuery, options: CachingOptions?): BaseRequest<List<Suggestion>> {
        return createBaseRequest(
            createSuggestRequest(query),
            object : TypeReference<List<Suggestion>>() {},
            options
        )
    }

    /**
     * Regions are requested from geosearch/regions with the query's parameters appended to the
     * URL.
     */
    private fun createRegionsRequest(query: RegionsQuery): Request {
        val urlBuilder = query.appendAsParams(
            getBaseUriBuilder().appendPath("geosearch")
                .appendPath("regions")
        )

        return createHttpGet(urlBuilder)
    }

    private fun createSearchRequest(query: SearchQuery): Request {
        val urlBuilder = query.appendAsParams(
            getBaseUriBuilder().appendPath("search")
        )

        return createHttpGet(urlBuilder)
    }

    /**
     * Settings take no query parameters; the path is search/params.
     */
    private fun createSearchSettingsRequest(): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("search")
            .appendPath("params")

        return createHttpGet(urlBuilder)
    }

    private fun createSuggestRequest(query: SuggestQuery): Request {
        val urlBuilder = query.appendAsParams(
            getBaseUriBuilder().appendPath("suggest")
        )

        return createHttpGet(urlBuilder)
    }

    /**
     * Each access fetches the contents module from oa and assigns this API's configuration to it
     * before use.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().also { it.configuration = configuration }
}

/*
 * Sends filter queries as GET requests to the `filter` path and reads the JSON answers into typed
 * requests. For social groups, a chained pager ties two requests together: filterIdsRequest
 * fetches one block of ids, and the contents module then loads the snippets for those ids. Both
 * steps use the same caching options. Filter settings are a plain list request under
 * `filter/settings`.
 */
package com.zendelix.sdk.api.filter

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.SearchIdListAnswer

/** The `filter` endpoint: ids of the contents matching a [FilterQuery], and `filter/settings`. */
public open class FilterApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), FilterModule {

    /**
     * The options are built fresh on each read: maxStale of 15 * 60 = 900 with the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(15 * 60).policy(CachingOptions.Policy.UPDATE).build()

    /**
     * appendAsParams writes the query's parameters onto the `filter` URI. The answer is read as
     * one SearchIdListAnswer and wrapped as a single result.
     */
    override fun filterIdsRequest(query: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createHttpGet(query.appendAsParams(getBaseUriBuilder().appendPath("filter"))),
                object : TypeReference<SearchIdListAnswer>() {},
                cachingOptions
            )
        )

    /**
     * query.count is handed to the pager. For each block, newBlockQuery copies the query with that
     * block's count and start index, and the resulting ids go to loadOoiSnippets.
     */
    override fun findSocialGroupSnippets(query: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadOoiSnippets(ids, cachingOptions) },
            { count, startIndex -> filterIdsRequest(query.newBlockQuery(count, startIndex), cachingOptions) }
        )

    /**
     * The category and quantity format are passed through as given, null included. This request
     * always uses null caching options.
     */
    override fun loadFilterSettings(filterType: FilterType, category: String?, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>> =
        createBaseRequest(
            createHttpGet(getBaseUriBuilder().appendPath("filter").appendPath("settings")
                .appendQueryParameter(FilterQuery.ParameterName.TYPE.mRawValue, filterType.mRawValue)
                .appendQueryParameter(FilterQuery.ParameterName.CATEGORIES.mRawValue, category)
                .appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat?.mRawValue)),
            object : TypeReference<List<FilterSetting>>() {},
            null
        )
}

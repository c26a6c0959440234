/*
 * Declares the filter calls. One returns the ids that match a filter query, one pages through
 * social group snippets, and one loads the filter settings a type offers, narrowed by an optional
 * category and quantity format. Each call hands back a request object instead of a result.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.SearchIdListAnswer

/** Contents filtered by type-specific criteria, and the criteria a type offers. */
public interface FilterModule : BaseModule {
    public fun filterIdsRequest(query: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>
    public fun findSocialGroupSnippets(query: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun loadFilterSettings(filterType: FilterType, category: String?, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>>
}

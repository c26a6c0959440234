/*
 * Declares the lookup of objects related to a RelatedQuery in three result shapes: one request for
 * the matching id list, and pageable requests that yield snippets or detailed objects. Each lookup
 * has a second overload that also takes nullable caching options. The nested DataSource is a
 * functional interface that supplies the id-list request.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

public interface ContentsRelatedModule : BaseModule {

    public fun findIds(query: RelatedQuery): BaseRequest<IdListResponse>

    public fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    public fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet>

    public fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    public fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed>

    public fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * A datasource must provide a suitable request that loads the ids specified by an [RelatedQuery].
     */
    public fun interface DataSource {

        // Takes a nullable DataSource of this same type, along with the query and caching options,
        // and returns the request that yields the id list.
        public fun loadIds(dataSource: ContentsRelatedModule.DataSource?, query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    }
}

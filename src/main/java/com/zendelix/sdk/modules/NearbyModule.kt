package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Nearby IDs come back as one IdListResponse in a single BaseRequest, while full objects and
 * snippets are paged through PageableRequest. Each method has an overload that takes
 * CachingOptions.
 */
public interface NearbyModule : BaseModule {

    /**
     * A list of nearby IDs.
     */
    public fun findIds(query: NearbyQuery): BaseRequest<IdListResponse>

    /**
     * A list of nearby IDs.

     * @param cachingOptions The caching options to use.
     */
    public fun findIds(
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * A list of nearby [OoiDetailed] objects.
     */
    public fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed>

    /**
     * A list of nearby [OoiDetailed] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun findOois(
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * A list of nearby [OoiSnippet] objects.
     */
    public fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet>

    /**
     * A list of nearby [OoiSnippet] objects.

     * @param cachingOptions The caching options to use.
     */
    public fun findOoiSnippets(
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * Inside this interface, DataSource names the nested type itself. Only findIds is covered, and
     * CachingOptions is required.
     */
    public interface DataSource {

        public fun findIds(source: NearbyModule.DataSource?, query: NearbyQuery, options: CachingOptions?): BaseRequest<IdListResponse>
    }
}

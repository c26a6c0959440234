/*
 * Finds objects for a UserRecentlyQuery at three levels of detail. findOois pages full OoiDetailed
 * objects, findOoiSnippets pages OoiSnippet, and findIds returns one request whose id list is
 * wrapped in CommunityResult. Every method has a twin that also takes a nullable CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * findIds wraps its IdListResponse in CommunityResult, as CommunityRecommendationsModule does,
 * while the id loaders of CommunityModule return IdListResponse unwrapped.
 */
interface CommunityRecentlyModule : BaseModule {
    /**
     * See [findOois]
     */

    fun findOois(
        query: UserRecentlyQuery
    ): PageableRequest<OoiDetailed>

    /**
     * See [findOois]
     */
    fun findOois(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * See [findOoiSnippets]
     */

    fun findOoiSnippets(
        query: UserRecentlyQuery
    ): PageableRequest<OoiSnippet>

    /**
     * See [findOoiSnippets]
     */
    fun findOoiSnippets(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * See [findIds]
     */

    fun findIds(
        query: UserRecentlyQuery
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * See [findIds]
     */

    fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>>
}

/*
 * Finds objects for a UserRecommendationsQuery as full OoiDetailed pages, OoiSnippet pages, or a
 * single id list wrapped in CommunityResult, each with a twin that takes a nullable
 * CachingOptions. loadRecommendedForYou stands apart: it takes no query and returns one
 * ForYouAnswer.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The six finders mirror CommunityRecentlyModule, with UserRecommendationsQuery in place of
 * UserRecentlyQuery. loadRecommendedForYou is the only method here without a caching overload.
 */
interface CommunityRecommendationsModule : BaseModule {
    /**
     * See [findOois]
     */

    fun findOois(
        query: UserRecommendationsQuery
    ): PageableRequest<OoiDetailed>

    /**
     * See [findOois]
     */
    fun findOois(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * See [findOoiSnippets]
     */

    fun findOoiSnippets(
        query: UserRecommendationsQuery
    ): PageableRequest<OoiSnippet>

    /**
     * See [findOoiSnippets]
     */
    fun findOoiSnippets(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * See [findIds]
     */

    fun findIds(
        query: UserRecommendationsQuery
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * See [findIds]
     */

    fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * Loads the recommendations "for you"
     */

    fun loadRecommendedForYou(): BaseRequest<CommunityResult<ForYouAnswer>>
}

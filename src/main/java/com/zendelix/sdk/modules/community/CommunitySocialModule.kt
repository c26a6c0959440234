/*
 * Changes follow, block and follower relations with another user by userId, and pages a social
 * feed. Each relation change returns a CommunityResult of Boolean. loadSocialFeed turns a
 * SocialFeedQuery into a PageableRequest of FeedItem, the same item type as
 * CommunityModule.loadFeed.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.feed.FeedItem

interface CommunitySocialModule : BaseModule {

    fun follow(
        userId: String
    ): BaseRequest<CommunityResult<Boolean>>

    fun unfollow(
        userId: String
    ): BaseRequest<CommunityResult<Boolean>>

    fun block(
        userId: String
    ): BaseRequest<CommunityResult<Boolean>>

    fun unblock(
        userId: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Takes the follower's userId in the same plain String form as follow and block.
     */
    fun removeFollower(
        userId: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * See [loadSocialFeed]
     */

    fun loadSocialFeed(
        socialFeedQuery: SocialFeedQuery
    ): PageableRequest<FeedItem>

    /**
     * See [loadSocialFeed]
     */
    fun loadSocialFeed(
        socialFeedQuery: SocialFeedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<FeedItem>
}

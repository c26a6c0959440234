/*
 * Builds authenticated requests for social actions between community users (block, unblock,
 * follow, unfollow, remove a follower) and a paged social feed. Each public call wraps a private
 * URL builder in a session-based request, so the session token is obtained first and then passed
 * into the request headers. Each action's response is parsed as a single Boolean result. The feed
 * goes through a pager whose data provider builds one block query per page from the page index and
 * the last seen id, reusing one set of caching options for the whole pager.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

class CommunitySocialApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunitySocialModule {

    /**
     * A new CachingOptions is built on every read of this property, so each request gets its own
     * instance rather than a shared one.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Sends a POST to user/block/{userId}. The response type has EmptyAnswer as its first type
     * argument and Boolean as its second, and the Boolean becomes the single result.
     */
    override fun block(userId: String): BaseRequest<CommunityResult<Boolean>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createBlockRequest(userId, session.token),
                    object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    defaultCachingOptions)
            )
        }
    }

    override fun follow(id: String): BaseRequest<CommunityResult<Boolean>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createFollowRequest(id, session.token),
                    object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    defaultCachingOptions)
            )
        }
    }

    override fun loadSocialFeed(query: SocialFeedQuery): PageableRequest<FeedItem> {
        // Passing null makes the overload below fall back to the feed-specific default caching
        // options.
        return loadSocialFeed(query, null)
    }

    override fun loadSocialFeed(
        query: SocialFeedQuery,
        options: CachingOptions?
    ): PageableRequest<FeedItem> {
        // The builder chain binds tighter than the elvis operator, so caller-supplied options are
        // used exactly as given. Only a null value gets the defaults with maxStale set to 300 and
        // stale data allowed before failing.
        val cachingOptions = options ?: defaultCachingOptions
            .newBuilder()
            .maxStale(300)
            .allowStaleDataBeforeFailing(true)
            .build()

        // The caching options are resolved once per loadSocialFeed call, so every page the pager
        // requests shares them. query.count is handed to the pager as its first argument.
        return RequestFactory.createPagerRequest(
            query.count,
            IndexLessIdDataProvider { index, lastId ->
                socialFeedRequest(query.newBlockQuery(index, lastId), cachingOptions).transform { it }
            }
        )
    }

    /**
     * Uses DELETE on user/removeFollowers/{id}, unlike block and follow, which use POST.
     */
    override fun removeFollower(id: String): BaseRequest<CommunityResult<Boolean>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createRemoveFollowerRequest(id, session.token),
                    object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    defaultCachingOptions)
            )
        }
    }

    override fun unblock(userId: String): BaseRequest<CommunityResult<Boolean>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createUnblockRequest(userId, session.token),
                    object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    defaultCachingOptions)
            )
        }
    }

    override fun unfollow(id: String): BaseRequest<CommunityResult<Boolean>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createUnfollowRequest(id, session.token),
                    object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    defaultCachingOptions)
            )
        }
    }

    // --------------------------------------------------------------------------------------------

    private fun socialFeedRequest(
        query: SocialFeedQuery,
        options: CachingOptions
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        // The response is parsed with the list answer as both type arguments, and the transform
        // below unwraps its data field for the pager.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createSocialFeedRequest(query, session.token),
                    object : TypeReference<Response<ContentsIdDataListAnswer<FeedItem>, ContentsIdDataListAnswer<FeedItem>>>() {},
                    options)
            )
        }
            // Extract the data
            .transform { it.data }
    }

    private fun createBlockRequest(
        userId: String,
        token: String
    ): Request {
        val url = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("block")
            .appendPath(userId)
        // Both block and follow send a POST with only the token headers; unfollow, unblock and
        // removeFollower send a DELETE instead.
        return createHttpPost(url, RequestFactory.createHeaders(token))
    }

    private fun createFollowRequest(id: String, token: String): Request {
        val url = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("follow")
            .appendPath(id)
        return createHttpPost(url, RequestFactory.createHeaders(token))
    }

    private fun createRemoveFollowerRequest(id: String, token: String): Request {
        val url = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("removeFollowers")
            .appendPath(id)
        return createHttpDelete(url, RequestFactory.createHeaders(token))
    }

    private fun createUnfollowRequest(id: String, token: String): Request {
        val url = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("unfollow")
            .appendPath(id)
        return createHttpDelete(url, RequestFactory.createHeaders(token))
    }

    private fun createUnblockRequest(userId: String, token: String): Request {
        val url = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("unblock")
            .appendPath(userId)
        return createHttpDelete(url, RequestFactory.createHeaders(token))
    }

    /**
     * Unlike the other builders, this one accepts a nullable token and passes it straight to
     * createHeaders.
     */
    private fun createSocialFeedRequest(
        query: SocialFeedQuery,
        token: String?
    ): Request {
        // version=2 is appended before the query's own parameters, which appendAsParams adds to
        // the same builder it then returns.
        val url = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("feed")
                .appendPath("social")
                .appendQueryParameter("version", "2")
        )
        return createHttpGet(url, RequestFactory.createHeaders(token))
    }
}

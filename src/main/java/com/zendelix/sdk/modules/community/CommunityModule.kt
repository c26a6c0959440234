/*
 * Serves as the entry point for community features. Eight argument-free accessors hand out
 * submodules, and the other methods build requests for content described by a ContentQuery or a
 * kind-specific query such as TracksContentQuery. Tracks, tours, conditions, baskets and comments
 * each come at three levels of detail: an id list as a single BaseRequest, and snippets or full
 * objects as a PageableRequest. Most loaders come in pairs, one with and one without a nullable
 * CachingOptions. The nested DataSource declares the lower-level feed and id requests, plus a
 * source for challenge leaderboards.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Suppresses deprecation warnings for any deprecated declarations this interface refers to.
 */
@Suppress("DEPRECATION")
interface CommunityModule : BaseModule {

    /**
     * Returns the CommunityUserModule. Like every accessor here it takes no arguments, so callers
     * reach each submodule through this interface instead of building one themselves.
     */
    fun user(): CommunityUserModule

    /**
     * Returns the CommunityShareModule. Its link requests yield a ShareableObject, and its current
     * load requests need both an id and a token.
     */
    fun share(): CommunityShareModule

    /**
     * Returns the CommunitySocialModule. Its loadSocialFeed pages the same FeedItem type that
     * loadFeed here pages for a FeedQuery.
     */
    fun social(): CommunitySocialModule

    /**
     * Returns the CommunityGPXModule. exportTrack there names its object by id plus OoiType, and
     * importTrack yields an untyped ObjectNode.
     */
    fun gpx(): CommunityGPXModule

    /**
     * Returns the CommunityRecommendationsModule. Its findIds wraps the IdListResponse in
     * CommunityResult, whereas loadIds here returns it unwrapped.
     */
    fun recommendations(): CommunityRecommendationsModule

    /**
     * Returns the CommunityRecentlyModule, which has the same three finders as the recommendations
     * module but takes a UserRecentlyQuery.
     */
    fun recently(): CommunityRecentlyModule

    /**
     * Java sees synchronization().
     */
    fun synchronization(): CommunitySynchronizationModule

    /**
     * Returns the CommunityChallengesModule. Its paged leaderboard pairs with the lower-level
     * CommunityChallengesModule.DataSource exposed below as challengesDataSource.
     */
    fun challenges(): CommunityChallengesModule

    /**
     * See [loadIds]
     */

    fun loadIds(
        query: ContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * See [loadIds]
     */

    fun loadIds(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadOois]
     */

    fun loadOois(
        query: ContentQuery
    ): PageableRequest<OoiDetailed>

    /**
     * See [loadOois]
     */

    fun loadOois(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * See [loadOoiSnippets]
     */

    fun loadOoiSnippets(
        query: ContentQuery
    ): PageableRequest<OoiSnippet>

    /**
     * See [loadOoiSnippets]
     */

    fun loadOoiSnippets(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * See [loadTrackIds]
     */

    fun loadTrackIds(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadTrackSnippets]
     */

    fun loadTrackSnippets(
        query: TracksContentQuery
    ): PageableRequest<TrackSnippet>

    /**
     * Caching overload of loadTrackSnippets. For tracks, loadTrackIds exists only in this
     * two-argument form, so a track id list always needs a CachingOptions argument, even if it is
     * null.
     */
    fun loadTrackSnippets(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TrackSnippet>

    /**
     * See [loadTracks]
     */

    fun loadTracks(
        query: TracksContentQuery
    ): PageableRequest<Track>

    /**
     * Caching overload of loadTracks. It pages full Track objects, whereas loadTrackSnippets pages
     * the lighter TrackSnippet for the same TracksContentQuery.
     */
    fun loadTracks(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Track>

    /**
     * See [loadTourIds]
     */

    fun loadTourIds(
        query: ToursContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * See [loadTourIds]
     */

    fun loadTourIds(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadTourSnippets]
     */

    fun loadTourSnippets(
        query: ToursContentQuery
    ): PageableRequest<TourSnippet>

    /**
     * See [loadTourSnippets]
     */

    fun loadTourSnippets(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TourSnippet>

    /**
     * See [loadTours]
     */

    fun loadTours(
        query: ToursContentQuery
    ): PageableRequest<Tour>

    /**
     * See [loadTours]
     */

    fun loadTours(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Tour>

    /**
     * See [loadConditionIds]
     */

    fun loadConditionIds(
        query: ConditionsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * See [loadConditionIds]
     */

    fun loadConditionIds(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadConditionSnippets]
     */

    fun loadConditionSnippets(
        query: ConditionsContentQuery
    ): PageableRequest<ConditionSnippet>

    /**
     * See [loadConditionSnippets]
     */

    fun loadConditionSnippets(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ConditionSnippet>

    /**
     * See [loadConditions]
     */

    fun loadConditions(
        query: ConditionsContentQuery
    ): PageableRequest<Condition>

    /**
     * See [loadConditions]
     */

    fun loadConditions(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Condition>

    /**
     * See [loadBasketIds]
     */

    fun loadBasketIds(
        query: BasketsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * See [loadBasketIds]
     */

    fun loadBasketIds(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadBasketSnippets]
     */

    fun loadBasketSnippets(
        query: BasketsContentQuery
    ): PageableRequest<BasketSnippet>

    /**
     * See [loadBasketSnippets]
     */

    fun loadBasketSnippets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet>

    /**
     * See [loadBaskets]
     */

    fun loadBaskets(
        query: BasketsContentQuery
    ): PageableRequest<Basket>

    /**
     * See [loadBaskets]
     */

    fun loadBaskets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket>

    /**
     * See [loadCommentIds]
     */

    fun loadCommentIds(
        query: CommentsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * See [loadCommentIds]
     */

    fun loadCommentIds(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * See [loadCommentSnippets]
     */

    fun loadCommentSnippets(
        query: CommentsContentQuery
    ): PageableRequest<CommentSnippet>

    /**
     * See [loadCommentSnippets]
     */

    fun loadCommentSnippets(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<CommentSnippet>

    /**
     * See [loadComments]
     */

    fun loadComments(
        query: CommentsContentQuery
    ): PageableRequest<Comment>

    /**
     * See [loadComments]
     */

    fun loadComments(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Comment>

    /**
     * Loads the [FeedItem]s of a feed
     */

    fun loadFeed(
        query: FeedQuery
    ): PageableRequest<FeedItem>

    /**
     * Loads the [FeedItem]s of a feed
     */

    fun loadFeed(
        query: FeedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<FeedItem>

    /**
     * Declares a lower-level request source whose methods each return a single BaseRequest, not a
     * PageableRequest. loadFeedRequest yields one ContentsIdDataListAnswer of FeedItem for a
     * FeedQuery, and loadIds yields an IdListResponse for a ContentQuery. Both take a nullable
     * DataSource as their first argument, next to the query and a nullable CachingOptions.
     * challengesDataSource may be null, in which case this source offers no leaderboard requests.
     */
    interface DataSource {

        /**
         * See [CommunityModule.loadFeed]
         */
        fun loadFeedRequest(
            dataSource: DataSource?,
            query: FeedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>>

        /**
         * See [CommunityModule.loadIds]
         */
        fun loadIds(
            dataSource: DataSource?,
            query: ContentQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse>

        // Challenge requests come from this nested source, if the implementation has one.
        val challengesDataSource: CommunityChallengesModule.DataSource?
    }
}

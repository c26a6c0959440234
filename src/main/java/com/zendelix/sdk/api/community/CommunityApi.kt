/*
 * Serves community content (feeds, plus id lists of baskets, comments, conditions, tours and
 * tracks) as paged requests. Each paged content load has two stages: a block of ids is fetched for
 * the query's offset and count, then the contents module turns that id list into snippets or
 * detailed objects. Id and feed fetches first try an optional data source from the configuration,
 * which is handed the built-in remote source. They fall back to the remote HTTP source when there
 * is no such data source or it answers null. Sub-modules come from the configuration's registered
 * mocks when present and are otherwise built fresh on each call.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.modules.contents.ContentsModule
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
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Community entry point; it passes the OA instance and configuration it was built with to the
 * contents module and to every sub-module it creates.
 */
internal open class CommunityApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    CommunityModule {

    /**
     * Built anew on every read, with the UPDATE_BACKGROUND policy and a stale limit of 15 * 60 =
     * 900.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .maxStale(15 * 60)
            .build()

    /**
     * Each read fetches the contents module from the OA instance and overwrites its configuration
     * with this API's own. Id lists resolved through it are therefore loaded under the same
     * configuration as the id lookup.
     */
    private val contentsModule: ContentsModule
        get() = getOA().contents().apply {
            configuration = this@CommunityApi.configuration
        }

    /**
     * The pager calls loadFeedRequest once per block, and each block's answer is passed through
     * unchanged by an identity transform.
     */
    override fun loadFeed(query: FeedQuery, options: CachingOptions?): PageableRequest<FeedItem> {
        // Without caller options, the feed uses its own defaults rather than
        // defaultCachingOptions: stale limit 300, UPDATE policy, and stale data allowed before
        // failing. The same resolved options are reused for every block.
        val updatedCachingOptions = options ?: CachingOptions.builder()
            .maxStale(300)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(true)
            .build()
        // The pager takes the total from query.count and asks the provider for each block. For
        // example, offset 20 and count 10 issue a feed request for query.newBlockQuery(20, 10).
        return RequestFactory.createPagerRequest(
            query.count,
            IdDataProvider { offset, count ->
                loadFeedRequest(query.newBlockQuery(offset, count), updatedCachingOptions).transform { it }
            }
        )
    }

    /**
     * Null options selects the feed defaults described in the overload above.
     */
    override fun loadFeed(query: FeedQuery): PageableRequest<FeedItem> {
        return loadFeed(query, null)
    }

    /**
     * The configured data source gets the first try and receives remoteDataSource so it can
     * delegate to it. A non-null id list from it is wrapped as a result request. A null answer, or
     * having no configured data source, sends the query to the remote source with a null source
     * argument.
     */
    override fun loadIds(query: ContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return configuration.communityDataSource?.loadIds(remoteDataSource, query, options)
            ?.chainOptional { idList ->
                idList?.let { RequestFactory.createResultRequest(it) } ?: remoteDataSource.loadIds(null, query, options)
            }
            ?: remoteDataSource.loadIds(null, query, options)
    }

    /**
     * Passes null options through; loadIds forwards them unchanged to the data sources.
     */
    override fun loadIds(query: ContentQuery): BaseRequest<IdListResponse> {
        return loadIds(query, null)
    }

    override fun loadOoiSnippets(query: ContentQuery, options: CachingOptions?): PageableRequest<OoiSnippet> {
        // Two-stage paging: the second lambda fetches each block's ids through loadIds, so the
        // data-source fallback applies, and the first resolves that id list into snippets through
        // the contents module. The same options go to both stages.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadOoiSnippets(idList, options) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet> {
        return loadOoiSnippets(query, null)
    }

    /**
     * Same two-stage pattern as loadOoiSnippets, but the id lists are resolved into detailed
     * objects.
     */
    override fun loadOois(query: ContentQuery, options: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadOois(idList, options) },
            { offset, count -> loadIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed> {
        return loadOois(query, null)
    }

    /**
     * Every typed id loader goes through loadIds, so the content request is built from the query's
     * owner type, id and its own appended parameters.
     */
    override fun loadBasketIds(query: BasketsContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, options)
    }

    override fun loadBasketIds(query: BasketsContentQuery): BaseRequest<IdListResponse> {
        return loadBasketIds(query, null)
    }

    /**
     * Basket pages fetch their ids through loadBasketIds and then resolve them into snippets. The
     * comment, condition, tour and track loaders below repeat this shape with their own id loader
     * and contents-module call.
     */
    override fun loadBasketSnippets(query: BasketsContentQuery, options: CachingOptions?): PageableRequest<BasketSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadBasketSnippets(idList, options) },
            { offset, count -> loadBasketIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadBasketSnippets(query: BasketsContentQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    override fun loadBaskets(query: BasketsContentQuery, options: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadBaskets(idList, options) },
            { offset, count -> loadBasketIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadBaskets(query: BasketsContentQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    override fun loadCommentIds(query: CommentsContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, options)
    }

    override fun loadCommentIds(query: CommentsContentQuery): BaseRequest<IdListResponse> {
        return loadCommentIds(query, null)
    }

    override fun loadCommentSnippets(query: CommentsContentQuery, options: CachingOptions?): PageableRequest<CommentSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadCommentSnippets(idList, options) },
            { offset, count -> loadCommentIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadCommentSnippets(query: CommentsContentQuery): PageableRequest<CommentSnippet> {
        return loadCommentSnippets(query, null)
    }

    override fun loadComments(query: CommentsContentQuery, options: CachingOptions?): PageableRequest<Comment> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadComments(idList, options) },
            { offset, count -> loadCommentIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadComments(query: CommentsContentQuery): PageableRequest<Comment> {
        return loadComments(query, null)
    }

    override fun loadConditionIds(query: ConditionsContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, options)
    }

    override fun loadConditionIds(query: ConditionsContentQuery): BaseRequest<IdListResponse> {
        return loadConditionIds(query, null)
    }

    override fun loadConditionSnippets(query: ConditionsContentQuery, options: CachingOptions?): PageableRequest<ConditionSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadConditionSnippets(idList, options) },
            { offset, count -> loadConditionIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadConditionSnippets(query: ConditionsContentQuery): PageableRequest<ConditionSnippet> {
        return loadConditionSnippets(query, null)
    }

    override fun loadConditions(query: ConditionsContentQuery, options: CachingOptions?): PageableRequest<Condition> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadConditions(idList, options) },
            { offset, count -> loadConditionIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadConditions(query: ConditionsContentQuery): PageableRequest<Condition> {
        return loadConditions(query, null)
    }

    override fun loadTourIds(query: ToursContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, options)
    }

    override fun loadTourIds(query: ToursContentQuery): BaseRequest<IdListResponse> {
        return loadTourIds(query, null)
    }

    override fun loadTourSnippets(query: ToursContentQuery, options: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadTourSnippets(idList, options) },
            { offset, count -> loadTourIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadTourSnippets(query: ToursContentQuery): PageableRequest<TourSnippet> {
        return loadTourSnippets(query, null)
    }

    override fun loadTours(query: ToursContentQuery, options: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadTours(idList, options) },
            { offset, count -> loadTourIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadTours(query: ToursContentQuery): PageableRequest<Tour> {
        return loadTours(query, null)
    }

    /**
     * Tracks share the generic id path like the other typed loaders, with the same data-source
     * fallback.
     */
    override fun loadTrackIds(query: TracksContentQuery, options: CachingOptions?): BaseRequest<IdListResponse> {
        return loadIds(query, options)
    }

    override fun loadTrackSnippets(query: TracksContentQuery, options: CachingOptions?): PageableRequest<TrackSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadTrackSnippets(idList, options) },
            { offset, count -> loadTrackIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadTrackSnippets(query: TracksContentQuery): PageableRequest<TrackSnippet> {
        return loadTrackSnippets(query, null)
    }

    override fun loadTracks(query: TracksContentQuery, options: CachingOptions?): PageableRequest<Track> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { idList -> contentsModule.loadTracks(idList, options) },
            { offset, count -> loadTrackIds(query.newBlockQuery(offset, count), options) }
        )
    }

    override fun loadTracks(query: TracksContentQuery): PageableRequest<Track> {
        return loadTracks(query, null)
    }

    /**
     * Each accessor returns a mock registered in the configuration for the module interface if
     * there is one. Otherwise it builds a new API instance on every call, sharing this OA instance
     * and configuration.
     */
    override fun challenges(): CommunityChallengesModule {
        return configuration.getModuleMock(CommunityChallengesModule::class.java) ?: CommunityChallengesApi(getOA(), configuration)
    }

    override fun gpx(): CommunityGPXModule {
        return configuration.getModuleMock(CommunityGPXModule::class.java) ?: CommunityGPXApi(getOA(), configuration)
    }

    override fun recently(): CommunityRecentlyModule {
        return configuration.getModuleMock(CommunityRecentlyModule::class.java) ?: CommunityRecentlyApi(getOA(), configuration)
    }

    override fun recommendations(): CommunityRecommendationsModule {
        return configuration.getModuleMock(CommunityRecommendationsModule::class.java) ?: CommunityRecommendationsApi(getOA(), configuration)
    }

    override fun share(): CommunityShareModule {
        return configuration.getModuleMock(CommunityShareModule::class.java) ?: CommunityShareApi(getOA(), configuration)
    }

    override fun social(): CommunitySocialModule {
        return configuration.getModuleMock(CommunitySocialModule::class.java) ?: CommunitySocialApi(getOA(), configuration)
    }

    override fun synchronization(): CommunitySynchronizationModule {
        return configuration.getModuleMock(CommunitySynchronizationModule::class.java) ?: CommunitySynchronizationApi(getOA(), configuration)
    }

    override fun user(): CommunityUserModule {
        return configuration.getModuleMock(CommunityUserModule::class.java) ?: CommunityUserApi(getOA(), configuration)
    }

    /**
     * Remote HTTP implementation. It ignores its source argument and sends a query only when the
     * query id consists entirely of decimal digits.
     */
    inner class RemoteDataSource : CommunityModule.DataSource {

        override fun loadFeedRequest(
            source: CommunityModule.DataSource?,
            query: FeedQuery,
            options: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
            // Regex.matches needs the whole id to match, so "123" is requested, while "12a" or
            // "abc" is not.
            val request: BaseRequest<ContentsIdDataListAnswer<FeedItem>> =
                if (Regex("[0-9]+").matches(query.id)) {
                    // Wraps the HTTP request so the response body is read, through the Jackson
                    // type reference, as a list answer of feed items under the given caching
                    // options.
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createFeedRequest(query),
                            object : TypeReference<ContentsIdDataListAnswer<FeedItem>>() {},
                            options
                        )
                    )
                } else {
                    // A non-numeric id yields a request whose result is null, and no HTTP request
                    // is built.
                    ResultRequest(null)
                }
            return request
        }

        override fun loadIds(
            source: CommunityModule.DataSource?,
            query: ContentQuery,
            options: CachingOptions?
        ): BaseRequest<IdListResponse> {
            val request: BaseRequest<IdListResponse> =
                if (Regex("[0-9]+").matches(query.id)) {
                    // The body is read as IdListAnswer, then passed through an identity transform
                    // so it is returned as the declared IdListResponse request.
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createContentRequest(query),
                            object : TypeReference<IdListAnswer>() {},
                            options
                        )
                    ).transform { it }
                } else {
                    ResultRequest(null)
                }
            return request
        }

        /**
         * This remote implementation supplies no data source for community challenges.
         */
        override val challengesDataSource: CommunityChallengesModule.DataSource? = null
    }

    /**
     * Created once per CommunityApi. It serves as the fallback and is also passed as the source
     * argument to the configured data source.
     */
    private val remoteDataSource: CommunityModule.DataSource = RemoteDataSource()

    /**
     * Create a request for the content API.
     */
    private fun createContentRequest(query: ContentQuery): Request {
        // The path is the base URI followed by the owner type's raw value, the query id and
        // "content"; the query then appends its own parameters.
        val uriBuilder = getBaseUriBuilder()
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)
            .appendPath("content")
        query.appendAsParams(uriBuilder)

        return createHttpGet(uriBuilder)
    }

    /**
     * Create a request for the feed API.
     */
    private fun createFeedRequest(query: FeedQuery): Request {
        // The path is the base URI followed by "feed", the owner type's raw value and the query
        // id. appendAsParams adds the query's parameters and returns the builder used for the GET.
        val uri = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("feed")
                .appendPath(query.ownerType.mRawValue)
                .appendPath(query.id)
        )

        return createHttpGet(uri)
    }

    /**
     * Shared by every block of loadFeed, so each page goes through the same data-source fallback.
     */
    private fun loadFeedRequest(
        query: FeedQuery,
        options: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        // Same fallback order as loadIds: the configured data source first, with a non-null answer
        // wrapped as a result request, otherwise the remote source called with a null source
        // argument.
        return configuration.communityDataSource?.loadFeedRequest(remoteDataSource, query, options)
            ?.chainOptional { answer ->
                answer?.let { RequestFactory.createResultRequest(it) } ?: remoteDataSource.loadFeedRequest(null, query, options)
            }
            ?: remoteDataSource.loadFeedRequest(null, query, options)
    }
}

/*
 * Builds and issues the challenge requests: the ids of all challenges, a challenge's paged
 * leaderboard and a short leaderboard preview, and paged challenge snippets or full challenges.
 * Every leaderboard call goes through the private leaderboardRequest. It first asks the challenges
 * data source from the configuration, handing it the shared remote source, and falls back to the
 * remote source when that yields nothing. Paged leaderboards come from a Pager id provider that
 * builds one block query per page. Snippet and challenge lists chain the all-ids request with a
 * contents load for each batch of ids.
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
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import okhttp3.Request

internal class CommunityChallengesApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityChallengesModule {

    /**
     * The getter builds a new options object on each access, with a maxStale of 30 * 60 = 1800 and
     * the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .maxStale(30 * 60)
        .policy(CachingOptions.Policy.UPDATE)
        .build()

    /**
     * Filters the generic contents endpoint by the challenge type's raw value and sends no extra
     * headers.
     */
    private fun createAllChallengesRequest(): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)
        return createHttpGet(uriBuilder, null)
    }

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> {
        return loadAllChallengesIds(null)
    }

    /**
     * The body is read as a list of IdListAnswer and a single result is taken from it; the `as`
     * cast throws ClassCastException inside transform if that result is not an IdListResponse.
     */
    override fun loadAllChallengesIds(options: CachingOptions?): BaseRequest<IdListResponse> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAllChallengesRequest(),
                object : TypeReference<List<IdListAnswer>>() {},
                options
            )
        ).transform { it as IdListResponse }
    }

    /**
     * Builds the path challenge/{challengeId}/leaderboard, and the query adds its own parameters;
     * the token may be null when no session exists.
     */
    internal fun createLeaderboardRequest(query: ChallengeLeaderboardQuery, accessToken: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(query.challengeId)
            .appendPath("leaderboard")
        return createHttpGet(query.appendAsParams(uriBuilder), RequestFactory.createHeaders(accessToken))
    }

    /**
     * @see CommunityChallengesModule.DataSource.leaderboardRequest
     */
    inner class RemoteDataSource : CommunityChallengesModule.DataSource {
        override fun leaderboardRequest(
            source: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
            val challengeId = query.challengeId
            // Only ids made entirely of digits pass, such as "42"; null, "" or "12a" return a
            // ResultRequest holding null, and no HTTP call is made.
            if (challengeId?.matches("[0-9]+".toRegex()) != true) {
                return ResultRequest(null)
            }

            // The session is optional, so an unauthenticated user still gets the leaderboard; in
            // that case null is passed as the token.
            return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createLeaderboardRequest(query, session?.token),
                        object : TypeReference<List<ContentsIdDataListAnswer<ChallengeParticipant>>>() {},
                        cachingOptions
                    )
                )
            }
        }
    }

    /**
     * This one instance serves the fallback path and is also handed to configured data sources as
     * their `source`.
     */
    private val remoteDataSource = RemoteDataSource()

    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery,
        options: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {

        // Both communityDataSource and challengesDataSource may be null; either being null skips
        // straight to the remote source.
        val challDataSource = configuration.communityDataSource?.challengesDataSource

        // A non-null answer from the configured source is wrapped by createResultRequest and
        // returned; a null answer, or a null wrapper, chains to the remote request with a null
        // source.
        challDataSource?.leaderboardRequest(remoteDataSource, query, options)?.let { firstRequest ->

            firstRequest.chainOptional chain@{ answer ->

                answer?.let {
                    RequestFactory.createResultRequest(it)?.let {
                        return@chain it
                    }
                }

                // If the previous data source delivered no answer, the remote one is queried
                remoteDataSource.leaderboardRequest(null, query, options)
            }?.let { return it }
        }

        // otherwise fall through to the remote data source
        return remoteDataSource.leaderboardRequest(null, query, options)
    }

    override fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant> =
        leaderboard(query, null)

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        options: CachingOptions?
    ): PageableRequest<ChallengeParticipant> {
        // For each page, the pager's blockSize and idOffset become a new block query; `transform {
        // it }` passes the answer through unchanged to fit the provider's response type.
        val iterator = Pager.IdProvider<IdDataProvider.IdDataListResponse<ChallengeParticipant>> { blockSize, idOffset ->
            leaderboardRequest(
                query.newBlockQuery(blockSize, idOffset), options
            ).transform { it }
        }
        // query.count is handed to the pager as its count.
        return RequestFactory.createPagerRequest(query.count, IdDataProvider(iterator))
    }

    override fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>> =
        leaderboardPreview(challengeId, null)

    override fun leaderboardPreview(
        challengeId: String,
        options: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>> {
        // The preview sets only the challenge id and showUsersPosition, so paging values are
        // whatever the builder defaults to.
        val query = ChallengeLeaderboardQuery.builder()
            .challengeId(challengeId)
            .showUsersPosition(true)
            .build()
        // A null data list in the answer becomes an empty list.
        return leaderboardRequest(query, options).transform { it.data.orEmpty() }
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> =
        loadAllChallengeSnippets(null)

    override fun loadAllChallengeSnippets(options: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // Both lambda arguments are ignored, so every request reloads all challenge ids; each id
        // list is then resolved through contents().loadChallengeSnippets with the same options.
        return RequestFactory.createChainedPagerRequest(-1,
            { idList ->
                getOA().contents().loadChallengeSnippets(idList, options)
            },
            { _, _ -> loadAllChallengesIds(options) })
    }

    override fun loadAllChallenges(): PageableRequest<Challenge> =
        loadAllChallenges(null)

    override fun loadAllChallenges(options: CachingOptions?): PageableRequest<Challenge> {
        // Same chain as the snippet list, but each id list is resolved to full Challenge objects.
        return RequestFactory.createChainedPagerRequest(-1,
            { idList ->
                getOA().contents().loadChallenges(idList, options)
            },
            { _, _ -> loadAllChallengesIds(options) })
    }

}

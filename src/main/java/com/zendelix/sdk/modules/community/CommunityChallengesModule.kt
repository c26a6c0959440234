package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge

/**
 * The full leaderboard is pageable, while leaderboardPreview returns one plain List for a
 * challenge id. The caching variant of loadAllChallengeIds is named loadAllChallengesIds, so the
 * two are not overloads of each other. Renaming either one breaks its callers.
 */
interface CommunityChallengesModule : BaseModule {
    /**
     * See [leaderboard]
     */

    fun leaderboard(
        query: ChallengeLeaderboardQuery
    ): PageableRequest<ChallengeParticipant>

    /**
     * See [leaderboard]
     */

    fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant>

    /**
     * Loads a preview of the leaderboard for the given [challengeId]
     */

    fun leaderboardPreview(
        challengeId: String
    ): BaseRequest<List<ChallengeParticipant>>

    /**
     * See [leaderboardPreview]
     */

    fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>>

    /**
     * Loads challenge ids
     * @see loadAllChallenges
     * @see loadAllChallengeSnippets
     */

    fun loadAllChallengeIds(): BaseRequest<IdListResponse>

    /**
     * Loads [ChallengeSnippet]s
     * @see loadAllChallenges
     * @see loadAllChallengeIds
     */

    fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet>

    /**
     * Loads [ChallengeSnippet]s with caching options
     * @see loadAllChallenges
     * @see loadAllChallengeIds
     */

    fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    /**
     * Loads full [Challenge]s
     * @see loadAllChallengeSnippets
     * @see loadAllChallengeIds
     */

    fun loadAllChallenges(): PageableRequest<Challenge>

    /**
     * Loads full [Challenge]s with caching options
     * @see loadAllChallengeSnippets
     * @see loadAllChallengeIds
     */

    fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge>

    /**
     * Loads challenge ids with caching options
     * @see loadAllChallenges
     * @see loadAllChallengeSnippets
     */

    fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    /**
     * This is the source behind leaderboard. It yields a single ContentsIdDataListAnswer rather
     * than a PageableRequest, and no overload omits cachingOptions. It also receives a DataSource
     * argument besides its receiver.
     */
    interface DataSource {
        /**
         * See [CommunityChallengesModule.leaderboard]
         */
        fun leaderboardRequest(
            dataSource: DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>>
    }
}

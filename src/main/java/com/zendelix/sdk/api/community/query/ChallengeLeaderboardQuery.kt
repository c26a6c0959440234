/*
 * Holds the parameters for loading a challenge leaderboard page. The challenge id is a required
 * field, while count, start index and the show-users-position flag are named GET parameters stored
 * through the base query. Queries are created only through Builder, whose build throws
 * IllegalArgumentException when no challenge id was set. newBlockQuery loads an existing query
 * into a new builder and overrides count and start index, so further pages of the same challenge
 * can be requested.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Parameters for loading the leaderboard of a challenge.
 */
@Suppress("SpellCheckingInspection")
class ChallengeLeaderboardQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<ChallengeLeaderboardQuery> {

    /**
     * @suppress
     */
    enum class ParameterName(val mRawValue: String) {
        SHOW_USERS_POSITION("showUsersPosition"),
        START_INDEX("startIndex"),
        COUNT("count"),
    }

    val challengeId: String

    init {
        // This is thrown at build time when challengeId was never set, although the message refers
        // only to the id.
        challengeId = builder.challengeId ?: throw IllegalArgumentException("id must not be null")
    }

    override fun newBlockQuery(count: Int, startIndex: Int): ChallengeLeaderboardQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder() = Builder(this)

    public override val count: Int
        get() = super.getIntValue(ParameterName.COUNT.mRawValue)

    public val startIndex: Int
        get() = super.getIntValue(ParameterName.START_INDEX.mRawValue)

    public fun showUsersPosition(): Boolean {
        return super.getBoolean(ParameterName.SHOW_USERS_POSITION.mRawValue)
    }

    /**
     * Builder for the [ChallengeLeaderboardQuery].
     */
    class Builder : GetQueryBuilder<Builder, ChallengeLeaderboardQuery> {

        internal var challengeId: String? = null

        constructor()

        /**
         * The builder starts from the given query through the base constructor and takes its
         * challenge id, so newBlockQuery keeps the same challenge.
         */
        constructor(query: ChallengeLeaderboardQuery) : super(query) {
            challengeId = query.challengeId
        }

        override fun self(): Builder = this

        /**
         * @return The newly initialized [ChallengeLeaderboardQuery].
         */
        override fun build(): ChallengeLeaderboardQuery {
            return ChallengeLeaderboardQuery(this)
        }

        public fun challengeId(challengeId: String): Builder {
            this.challengeId = challengeId
            return this
        }

        public fun count(count: Int): Builder = set(ParameterName.COUNT.mRawValue, count)

        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.mRawValue, startIndex)

        public fun showUsersPosition(showUsersPosition: Boolean): Builder = set(
            ParameterName.SHOW_USERS_POSITION.mRawValue,
            showUsersPosition
        )
    }

    companion object {

        @JvmStatic
        fun builder() = Builder()
    }
}

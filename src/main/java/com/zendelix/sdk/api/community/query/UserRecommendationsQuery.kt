package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query object for user recommendations.
 */
public class UserRecommendationsQuery private constructor(builder: Builder) : GetQuery(builder),
    IdBlockQuery<UserRecommendationsQuery> {

    /**
     * @see Builder.type
     */
    public val type: Type? get() = Type.from(getStringValue(ParameterName.TYPE.rawValue))

    /**
     * @see Builder.count
     */
    override val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * @see Builder.startIndex
     */
    public val startIndex: Int get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Starts from newBuilder(), a builder seeded from this query, and replaces only count and
     * startIndex. Whatever else that builder carries over stays the same from page to page.
     */
    override fun newBlockQuery(count: Int, startIndex: Int) =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * These are the values accepted for the type parameter. Each rawValue is the exact string
     * written into the query.
     */
    public enum class Type(public val rawValue: String) {

        /**
         * Recommendations of social groups.
         */
        SOCIAL_GROUPS("socialgroup"),

        /**
         * Social recommendations.
         */
        SOCIAL("social"),

        /**
         * Recommendations of challenges.
         */
        CHALLENGES("challenge"),

        /**
         * Recommendations of team activities.
         */
        TEAM_ACTIVITIES("teamactivity");

        public companion object {
            /**
             * from() looks for an exact, case-sensitive match on rawValue and returns null for any
             * unknown string. An unrecognised stored value therefore makes the type getter return
             * null.
             */
            @JvmStatic
            public fun from(rawValue: String): Type? = values().firstOrNull { it.rawValue == rawValue }
        }

    }

    /**
     * These are the query parameter keys. They are internal, so callers go through the Builder
     * setters instead.
     */
    internal enum class ParameterName(val rawValue: String) {

        TYPE("type"),

        COUNT("count"),

        START_INDEX("startIndex");

    }

    override fun newBuilder(): UserRecommendationsQuery.Builder = Builder(this)

    public class Builder : GetQueryBuilder<Builder, UserRecommendationsQuery> {

        public constructor() : super()

        public constructor(query: UserRecommendationsQuery) : super(query)

        /**
         * The type of the recommendations to return.
         */
        public fun type(type: Type?): UserRecommendationsQuery.Builder =
            set(ParameterName.TYPE.rawValue, type?.rawValue)

        /**
         * Limits the number of results returned.
         */
        public fun count(count: Int): UserRecommendationsQuery.Builder =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * Index of the first result. Used to page through larger result sets.
         */
        public fun startIndex(startIndex: Int): UserRecommendationsQuery.Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        // Returning this lets the inherited setters keep chaining with this concrete Builder type.
        override fun self(): Builder = this

        override fun build(): UserRecommendationsQuery = UserRecommendationsQuery(this)

    }

    public companion object {

        /**
         * Static accessor for the [UserRecommendationsQuery.Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()

    }

}

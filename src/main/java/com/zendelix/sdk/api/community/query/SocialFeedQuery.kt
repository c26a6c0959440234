package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.paging.IndexLessIdBlockQuery

/**
 * Parameters for loading the social feed.
 *
 * Supported parameters:
 *
 * @param count The number of items in the response.
 * @param startIndex The start index to load from.
 */
class SocialFeedQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<SocialFeedQuery>, IndexLessIdBlockQuery<SocialFeedQuery> {

    /**
     * Raw values are the parameter keys stored in the query and sent with it.
     */
    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex"),
        LAST_ID("lastId")
    }

    override fun newBuilder() = Builder(this)

    /**
     * Index-based paging. Count and startIndex are overwritten, and any lastId already on this
     * query is carried over.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SocialFeedQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    /**
     * Cursor-based paging from the last loaded id. Any startIndex already on this query is carried
     * over, not cleared.
     */
    override fun newBlockQuery(count: Int, lastId: String?): SocialFeedQuery {
        return newBuilder().count(count).lastId(lastId).build()
    }

    public override val count: Int
        get() = super.getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = super.getIntValue(ParameterName.START_INDEX.rawValue)

    public val lastId: String?
        get() = super.getStringValue(ParameterName.LAST_ID.rawValue)

    /**
     * Builder for the [SocialFeedQuery].
     */
    @Suppress("unused")
    class Builder : GetQueryBuilder<Builder, SocialFeedQuery> {

        /**
         * Creates a Builder instance with default values.
         */
        constructor() {
            set(ParameterName.VERSION.rawValue, "2")
        }

        override fun self(): Builder = this

        /**
         * Creates a builder instance with the values from the given [SocialFeedQuery].
         *
         * @param query The values that will be copied into this Builder, doesn't do
         * a deep copy.
         */
        constructor(query: SocialFeedQuery) : super(query)

        /**
         * @return The newly initialized [SocialFeedQuery].
         */
        override fun build(): SocialFeedQuery = SocialFeedQuery(this)

        // The version parameter from the default constructor survives copies, because the copy
        // constructor takes over all stored parameters.
        fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        fun lastId(lastId: String?): Builder = set(ParameterName.LAST_ID.rawValue, lastId)
    }

    companion object {

        /**
         * Creates a new [Builder] to create a [SocialFeedQuery].
         */
        @JvmStatic
        fun builder() = Builder()
    }
}

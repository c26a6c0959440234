/*
 * A GET query whose parameters live in GetQuery under the raw names "query" and "count". Builder
 * writes them through set, and build passes the builder to the private constructor. newBuilder
 * copies an existing query into a Builder so it can be changed.
 */
package com.zendelix.sdk.api.pelvanix

import com.zendelix.sdk.api.GetQuery

/**
 * Query for the users a buddy beacon can be shared with, by name.
 */
public class UserSuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    public enum class ParameterName(public val rawValue: String) {
        QUERY("query"),
        COUNT("count"),
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, UserSuggestQuery> {

        public constructor()

        /**
         * Starts from the parameters of an existing query.
         */
        public constructor(copy: UserSuggestQuery) : super(copy)

        public fun query(query: String?): Builder = set(ParameterName.QUERY.rawValue, query)

        /**
         * Stores the count as an Int under "count".
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        override fun self(): Builder = this

        override fun build(): UserSuggestQuery = UserSuggestQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    override fun newBuilder(): Builder = Builder(this)

    /**
     * Reads back the stored "query" value, or null if it is unset.
     */
    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)
}

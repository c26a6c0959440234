package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Parameters for loading the user's recent objects from the server.
 *
 * Supported parameters:
 *
 * @param count The number of items in the response.
 * @param startIndex The start index to load from.
 */
class UserRecentlyQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<UserRecentlyQuery> {

    /**
     * Raw values are the parameter keys stored in the query and sent with it.
     */
    enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /**
     * Keeps the type filter and replaces only count and startIndex.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecentlyQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder() = Builder(this)

    public override val count: Int
        get() = super.getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = super.getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * The type is stored as its raw string and is converted back through OoiType.from on every
     * read.
     */
    public val type: OoiType?
        get() = OoiType.from(super.getStringValue(ParameterName.TYPE.rawValue))

    /**
     * Builder for the [UserRecentlyQuery].
     */
    @Suppress("unused")
    class Builder : GetQueryBuilder<Builder, UserRecentlyQuery> {

        /**
         * Creates a Builder instance with default values.
         */
        constructor()

        override fun self(): Builder = this

        /**
         * Creates a builder instance with the values from the given [UserRecentlyQuery].
         *
         * @param query The values that will be copied into this Builder, doesn't do
         * a deep copy.
         */
        constructor(query: UserRecentlyQuery) : super(query)

        /**
         * @return The newly initialized [UserRecentlyQuery].
         */
        override fun build(): UserRecentlyQuery = UserRecentlyQuery(this)

        fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        // A null type passes a null raw value to set.
        fun type(type: OoiType?): Builder = set(ParameterName.TYPE.rawValue, type?.mRawValue)
    }

    companion object {

        /**
         * Creates a new [Builder] to create a [UserRecentlyQuery].
         */
        @JvmStatic
        fun builder() = Builder()
    }
}

package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Parameters for loading the feed of a user or organization.
 *
 * Supported parameters:
 *
 * @param id The id of either the organization or user.
 * @param ownerType The type of the owner.
 * @param count The number of items in the response.
 * @param startIndex The start index to load from.
 */
class FeedQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<FeedQuery> {

    /**
     * Raw values are the parameter keys stored in the query and sent with it.
     */
    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    val id: String
    val ownerType: OoiType

    init {
        // Both the id and the owner type are required. Build throws IllegalArgumentException if
        // either is null, for example after userId(null).
        id = builder.id ?: throw IllegalArgumentException("id must not be null")
        ownerType = builder.ownerType ?: throw IllegalArgumentException("ownerType must not be null")
    }

    /**
     * Keeps id, owner type and version, and replaces only count and startIndex.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): FeedQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder() = Builder(this)

    public override val count: Int
        get() = super.getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = super.getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Builder for the [FeedQuery].
     */
    @Suppress("unused")
    class Builder : GetQueryBuilder<Builder, FeedQuery> {

        /**
         * Creates a Builder instance with default values.
         */
        constructor() {
            set(ParameterName.VERSION.rawValue, "2")
        }

        override fun self(): Builder = this

        /**
         * Creates a builder instance with the values from the given [FeedQuery].
         *
         * @param query The values that will be copied into this Builder, doesn't do
         * a deep copy.
         */
        constructor(query: FeedQuery) : super(query) {
            // id and ownerType are fields rather than stored parameters, so they are copied here.
            // The version comes across through the parameter copy.
            id(query.id)
            ownerType(query.ownerType)
        }

        /**
         * @return The newly initialized [FeedQuery].
         */
        override fun build(): FeedQuery = FeedQuery(this)

        var id: String? = null

        var ownerType: OoiType? = null

        fun id(id: String?): Builder {
            this.id = id
            return this
        }

        // Sets both id and owner type in one call. A later ownerType or id call overrides the
        // matching value, since the last call wins.
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        fun userId(userId: String?): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        fun ownerType(ownerType: OoiType?): Builder {
            this.ownerType = ownerType
            return this
        }

        fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)
    }

    companion object {

        /**
         * Creates a new [Builder] to create a [FeedQuery].
         */
        @JvmStatic
        fun builder() = Builder()
    }
}

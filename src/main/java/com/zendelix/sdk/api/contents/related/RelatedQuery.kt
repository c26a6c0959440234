package com.zendelix.sdk.api.contents.related

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Specifies parameters for the related content of a [com.zendelix.sdk.objects.ooi.Ooi] object.
 */
public class RelatedQuery private constructor(
    builder: Builder,
) : GetQuery(builder), IdBlockQuery<RelatedQuery> {

    /**
     * rawValue is the string sent in the type parameter. from returns null for an unknown string,
     * and the types getter drops such values.
     */
    public enum class Type(public val rawValue: String) {
        ACCESSIBILITY_REPORTS("accessibilityReports"),
        CONDITIONS("conditions"),
        COMMENTS("comments"),
        REVIEWS("reviews"),
        QUESTIONS("questions"),
        COMMUNITY_IMAGES("communityImages"),
        TASKS("tasks"),
        CONTENT_ADS("contentAds"),
        CONTENTS("contents"),
        ALL_CONTENTS("allContents"),
        CHALLENGES("challenges"),
        FOLLOWERS("followers"),
        FOLLOWING("following");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String): Type? = values().firstOrNull { it.rawValue == rawValue }
        }
    }

    public enum class SortBy(public val rawValue: String) {
        LAST_MODIFIED_AT("lastModifiedAt"),
        CREATED_AT("createdAt");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String): SortBy? =
                values().firstOrNull { it.rawValue == rawValue }
        }
    }

    /**
     * Query-string keys. COUNT and START_INDEX are overwritten for every page by newBlockQuery.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        SORT_BY("sortBy"),
        COUNT("count"),
        START_INDEX("startIndex"),
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, RelatedQuery> {

        public constructor() : super()

        /**
         * id is kept outside the parameter set, so a copy must take it over explicitly.
         */
        public constructor(query: RelatedQuery) : super(query) {
            id = query.id
        }

        public var id: String? = null

        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * Specifies the object types that are to be returned.
         */
        public fun types(vararg types: Type): Builder = types(types.toSet())

        /**
         * Specifies the object types that are to be returned.
         */
        public fun types(types: Set<Type?>?): Builder =
            set(ParameterName.TYPE.rawValue, types?.filterNotNull()) { it.rawValue }

        /**
         * Specifies the object type that is to be returned.
         */
        public fun type(type: Type?): Builder = types(setOf(type))

        /**
         * Specifies how the related content objects are sorted.
         */
        public fun sortBy(by: SortBy?): Builder = set(ParameterName.SORT_BY.rawValue, by?.rawValue)

        /**
         * Specify the **count** parameter to limit the number of items in the result.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * Specify the **startIndex** to the position in the result set where the requested items begin.
         *
         * Pass 0 (zero) to start the items from the first element.
         */
        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): RelatedQuery = RelatedQuery(this)

        override fun self(): Builder = this
    }

    /**
     * The path segment of contents/{id}/related, not a query parameter. It is required at build
     * time.
     */
    public val id: String

    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Specifies the object types that are to be returned.
     */
    public val types: Set<Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Type.from(it) }?.filterNotNull()?.toSet()

    /**
     * Specifies how the related objects are sorted.
     */
    public val sortBy: SortBy?
        get() = SortBy.from(getStringValue(ParameterName.SORT_BY.rawValue))

    init {
        // build() throws when no id was set, e.g. RelatedQuery.builder().count(10).build().
        id = builder.id ?: throw IllegalArgumentException("id must not be null")
    }

    /**
     * Creates a builder initialized with this query's values.
     */
    override fun newBuilder(): Builder = Builder(this)

    /**
     * Keeps id, types and sortBy and replaces only the paging values. For example, count 20 with
     * startIndex 40 requests items 40–59.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): RelatedQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

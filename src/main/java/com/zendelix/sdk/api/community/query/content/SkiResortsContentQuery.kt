/*
 * Builds content queries limited to ski resorts. A Builder always sets the ski resort type and can
 * add an organization owner filter before build() creates the query. newBuilder() copies an
 * existing query, and newBlockQuery() pages with it.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The constructor is private, so instances come only from Builder.build().
 */
class SkiResortsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, SkiResortsContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SKIRESORT.mRawValue)
        }

        constructor(query: SkiResortsContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SKIRESORT.mRawValue)
        }

        /**
         * Returning this lets the inherited chain methods give back this Builder type rather than
         * the generic base.
         */
        override fun self(): Builder = this

        /**
         * Filter for content of this organization.
         *
         * @param organizationId The organization ID.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): SkiResortsContentQuery = SkiResortsContentQuery(this)

    }

    companion object {
        /**
         * Returns a new [ContentQuery] builder object.
         *
         * @return The builder object to set up a new [ContentQuery].
         */
        @JvmStatic
        fun builder() = Builder()
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SkiResortsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    /**
     * Passing this selects the handle overload for this query type at compile time.
     */
    override fun apply(action: ContentQueryAction) = action.handle(this)
}

/*
 * Builds content queries limited to literature. Both builder constructors stamp the literature
 * type. organizationId() adds an owner filter, and build() turns the builder into the query. An
 * existing query reopens through newBuilder(), which newBlockQuery() uses to fetch another page
 * with the same settings. apply() passes the query to an action.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class LiteratureContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, LiteratureContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.LITERATURE.mRawValue)
        }

        /**
         * Setting the type after super(query) keeps the query as literature whatever type the
         * copied query carried.
         */
        constructor(query: LiteratureContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.LITERATURE.mRawValue)
        }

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

        override fun build(): LiteratureContentQuery = LiteratureContentQuery(this)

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

    /**
     * Starts from a builder copied from this query and changes only paging, so newBlockQuery(20,
     * 40) yields count 20 and startIndex 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): LiteratureContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

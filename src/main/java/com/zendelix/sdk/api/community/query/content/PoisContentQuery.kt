package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class PoisContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, PoisContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.POI.mRawValue)
        }

        /**
         * TYPE is set after super(query) copies the query, so a builder made from an existing
         * query is still set to the POI type.
         */
        constructor(query: PoisContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.POI.mRawValue)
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

        override fun build(): PoisContentQuery = PoisContentQuery(this)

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

    override fun newBlockQuery(count: Int, startIndex: Int): PoisContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    /**
     * Passes this as PoisContentQuery, so the action's handle overload for this type is chosen.
     */
    override fun apply(action: ContentQueryAction) = action.handle(this)
}

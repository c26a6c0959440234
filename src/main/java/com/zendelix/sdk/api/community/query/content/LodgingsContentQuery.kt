package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class LodgingsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, LodgingsContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.LODGING.mRawValue)
        }

        /**
         * TYPE is set after super(query) copies the query, so a builder made from an existing
         * query is still set to the lodging type.
         */
        constructor(query: LodgingsContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.LODGING.mRawValue)
        }

        override fun self(): Builder = this

        /**
         * Filter for content of this organization.
         *
         * @param organizationId The organization ID.
         */
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            // The id only counts as an organization because ownerType() is set with it.
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun build(): LodgingsContentQuery = LodgingsContentQuery(this)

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
     * Example: newBlockQuery(10, 30) asks for 10 items from index 30 onward.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): LodgingsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

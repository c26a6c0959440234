package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Only Builder.build() can create this query, so the type set in each Builder constructor is
 * always present.
 */
class OffersContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, OffersContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
        }

        /**
         * TYPE is set again after super(query) copies the query, so it stays the offer type.
         */
        constructor(query: OffersContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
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

        override fun build(): OffersContentQuery = OffersContentQuery(this)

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
     * Example: newBlockQuery(25, 50) asks for 25 items from index 50 onward.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): OffersContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class ToursContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, ToursContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.TOUR.mRawValue)
        }

        /**
         * TYPE is set after super(query) copies the query, so a builder made from an existing
         * query is still set to the tour type.
         */
        constructor(query: ToursContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.TOUR.mRawValue)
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

        /**
         * Filter for content of this user.
         *
         * @param userId The user ID.
         */
        fun userId(userId: String?): Builder {
            // userId() and organizationId() both write through id() and ownerType(), so the owner
            // type of the later call is the one set last.
            id(userId)
            return ownerType(OoiType.USER)
        }

        override fun build(): ToursContentQuery = ToursContentQuery(this)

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
     * Example: newBlockQuery(20, 40) asks for 20 items from index 40 onward.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ToursContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class StoriesContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, StoriesContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.STORY.mRawValue)
        }

        /**
         * TYPE is set after super(query) copies the query, so a builder made from an existing
         * query is still set to the story type.
         */
        constructor(query: StoriesContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.STORY.mRawValue)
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

        override fun build(): StoriesContentQuery = StoriesContentQuery(this)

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
     * Example: newBlockQuery(20, 20) asks for 20 items from index 20 onward.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): StoriesContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

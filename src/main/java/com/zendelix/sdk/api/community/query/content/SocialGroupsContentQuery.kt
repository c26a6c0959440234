package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

class SocialGroupsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    class Builder : ContentQueryBuilder<Builder, SocialGroupsContentQuery> {

        constructor() {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        /**
         * TYPE is set after super(query) copies the query, so a builder made from an existing
         * query is still set to the social group type.
         */
        constructor(query: SocialGroupsContentQuery) : super(query) {
            set(ContentQuery.ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        override fun self(): Builder = this

        /**
         * Filter for content of this user.
         *
         * @param userId The user ID.
         */
        fun userId(userId: String?): Builder {
            id(userId)
            // This query filters by user only, so the owner type is USER.
            return ownerType(OoiType.USER)
        }

        override fun build(): SocialGroupsContentQuery = SocialGroupsContentQuery(this)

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
     * Example: newBlockQuery(15, 45) asks for 15 items from index 45 onward.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): SocialGroupsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder() = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)
}

package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Content query for baskets.
 */
public class BasketsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Repeats the base body so that paging yields a BasketsContentQuery instead of the base
     * ContentQuery type.
     */
    override fun newBlockQuery(count: Int, startIndex: Int) =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    /**
     * Calls action.handle(this), which statically selects the BasketsContentQuery overload.
     */
    override fun apply(action: ContentQueryAction) = action.handle(this)

    public class Builder : ContentQueryBuilder<Builder, BasketsContentQuery> {

        // Fixes the content type to baskets. The owner must still be given via userId,
        // organizationId, or id plus ownerType, or build() throws.
        public constructor() : super() {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        // Type is set again after copying, so a copied builder always targets baskets.
        public constructor(query: BasketsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        override fun self(): Builder = this

        override fun build(): BasketsContentQuery = BasketsContentQuery(this)

        /**
         * Sets the owner to the user with the given [id].
         */
        public fun userId(id: String?): Builder = id(id).ownerType(OoiType.USER)

        /**
         * Sets the owner to the organization with the given [id].
         */
        public fun organizationId(id: String?): Builder = id(id).ownerType(OoiType.ORGANIZATION)

    }

    public companion object {

        /**
         * Static accessor for the [BasketsContentQuery.Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()

    }

}

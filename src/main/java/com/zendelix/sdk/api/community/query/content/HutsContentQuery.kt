/*
 * Builds paged content queries for the hut object type, owned by an organization through
 * organizationId. Copies made for paging keep the owner, and apply() hands the query to the hut
 * overload of ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Content query for huts.
 */
public class HutsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    override fun newBlockQuery(count: Int, startIndex: Int) =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    override fun apply(action: ContentQueryAction) = action.handle(this)

    public class Builder : ContentQueryBuilder<Builder, HutsContentQuery> {

        // The builder starts with the type parameter set to the hut object type, so callers supply
        // only owner, count and startIndex.
        public constructor() : super() {
            set(ParameterName.TYPE.rawValue, OoiType.HUT.mRawValue)
        }

        public constructor(query: HutsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.HUT.mRawValue)
        }

        override fun self(): Builder = this

        // Fails with IllegalArgumentException inside ContentQuery if id or ownerType is still
        // null, e.g. builder().count(10).build() without organizationId.
        override fun build(): HutsContentQuery = HutsContentQuery(this)

        /**
         * Sets the owner to the organization with the given [id].
         */
        public fun organizationId(id: String?): Builder = id(id).ownerType(OoiType.ORGANIZATION)

    }

    public companion object {

        /**
         * Static accessor for the [HutsContentQuery.Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()

    }

}

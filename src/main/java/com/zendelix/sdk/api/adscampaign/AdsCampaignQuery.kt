package com.zendelix.sdk.api.adscampaign

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query for finding ad campaign placement.
 */
public class AdsCampaignQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<AdsCampaignQuery> {

    /**
     * rawValue is the key used both for storage in the query and as the request parameter name.
     */
    public enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        CONTENT_ID("contentId"),
        ZONE("zone"),
        REGION_ID("regionId"),
        TYPES("types")
    }

    public override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val contentId: String?
        get() = getStringValue(ParameterName.CONTENT_ID.rawValue)

    public val zone: String?
        get() = getStringValue(ParameterName.ZONE.rawValue)

    public val regionId: String?
        get() = getStringValue(ParameterName.REGION_ID.rawValue)

    public val types: Set<String>
        get() = getStringValuesSet(ParameterName.TYPES.rawValue)

    /**
     * Starts from a copy of this query, so zone, contentId, regionId and types carry over and only
     * the paging values change.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): AdsCampaignQuery {
        val builder: Builder = newBuilder()
        return builder
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, AdsCampaignQuery> {
        public constructor() : super()

        public constructor(query: AdsCampaignQuery) : super(query)

        /**
         * @param count The number of items to retrieve.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * @param startIndex Sets the start index of the paged result.
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * @param contentId Filters ads by content.
         */
        public fun contentId(contentId: String?): Builder {
            return set(ParameterName.CONTENT_ID.rawValue, contentId)
        }

        /**
         * @param zone Filters ads by zone id.
         */
        public fun zone(zone: String?): Builder {
            return set(ParameterName.ZONE.rawValue, zone)
        }

        /**
         * @param regionId Filters ads by region id.
         */
        public fun regionId(regionId: String?): Builder {
            return set(ParameterName.REGION_ID.rawValue, regionId)
        }

        /**
         * @param type Filters ads by type.
         */
        public fun type(type: String?): Builder {
            // This replaces any earlier types rather than adding to them. A null type stores an
            // empty set.
            return types(setOfNotNull(type))
        }

        /**
         * @param types Filters ads by type.
         */
        public fun types(types: Set<String>?): Builder {
            return set(ParameterName.TYPES.rawValue, types)
        }

        /**
         * @param types Filters ads by type.
         */
        public fun types(vararg types: String): Builder {
            // Duplicate arguments collapse, so types("a", "a") stores one entry.
            return types(types.toList().toSet())
        }

        public override fun self(): Builder {
            return this
        }

        public override fun build(): AdsCampaignQuery {
            return AdsCampaignQuery(this)
        }
    }

    public companion object {

        /**
         * Returns an AdsCampaignQuery builder object.
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}

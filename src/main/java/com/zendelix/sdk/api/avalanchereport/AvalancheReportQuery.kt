/*
 * Holds the parameters for the avalanche report id request: count and startIndex, stored by the
 * inherited GetQuery machinery under the raw names of ParameterName. The pager copies a query into
 * block queries through newBlockQuery, which goes through Builder and keeps every other parameter
 * as it is.
 */
package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query for the avalanche report ids loaded by [AvalancheReportApi.loadAvalancheReportIds].
 */
public class AvalancheReportQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<AvalancheReportQuery> {

    /**
     * Only count and startIndex are replaced; for example a query with count 50 gives
     * newBlockQuery(10, 20) with count 10 and startIndex 20 and every other parameter unchanged.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AvalancheReportQuery =
        newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()

    override fun newBuilder(): Builder = Builder(this)

    /**
     * Read back from the stored parameter under the raw name "count", the same key the builder
     * writes.
     */
    override val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    public fun getStartIndex(): Int = getIntValue(ParameterName.START_INDEX.rawValue)

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * The names for query parameters.
     */
    public enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
    }

    public class Builder : GetQueryBuilder<Builder, AvalancheReportQuery> {

        public constructor() : super()

        /**
         * Starts from an existing query's parameters; newBuilder uses this to derive block
         * queries.
         */
        public constructor(query: AvalancheReportQuery) : super(query)

        override fun self(): Builder = this

        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): AvalancheReportQuery = AvalancheReportQuery(this)
    }
}

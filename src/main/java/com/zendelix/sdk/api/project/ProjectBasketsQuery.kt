/*
 * Describes a request for one of the project's basket lists: a selection that picks the list, plus
 * count and startIndex kept as GetQuery parameters. Queries are built only through Builder.
 * newBlockQuery copies a query through newBuilder and overrides the two paging values, which is
 * how ProjectApi's chained pager asks for successive id blocks.
 */
package com.zendelix.sdk.api.project

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

public class ProjectBasketsQuery private constructor(builder: Builder) : GetQuery(builder),
    IdBlockQuery<ProjectBasketsQuery> {

    public enum class ParameterName(val rawValue: String) {
        COUNT("count"),

        START_INDEX("startIndex")
    }

    public enum class Selection(public val rawValue: String) {
        TOP("top"),

        RECOMMENDED("recommended"),

        TRENDING("trending");

        public companion object {
            @JvmStatic
            public fun from(value: String?): Selection? {
                // Matching on the raw value is exact and case-sensitive. It returns null for null
                // or unknown input.
                return values().find { it.rawValue == value }
            }
        }
    }

    public val selection: Selection

    init {
        // The builder starts with TOP, but selection(null) can clear it, and then build() throws
        // IllegalArgumentException with this message.
        this.selection = requireNotNull(builder.selection) { "selection must not be null" }
    }

    /**
     * Read back from the parameter store under the same name that count() writes.
     */
    public override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * For example, newBlockQuery(20, 40) keeps the selection and any other parameters, with count
     * 20 and startIndex 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ProjectBasketsQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, ProjectBasketsQuery> {

        public var selection: Selection? = Selection.TOP

        public constructor() : super()

        public constructor(query: ProjectBasketsQuery) : super(query) {
            // Selection is held outside the stored parameters, so it is copied here explicitly.
            selection = query.selection
        }

        override fun build(): ProjectBasketsQuery {
            return ProjectBasketsQuery(this)
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun selection(selection: Selection?): Builder {
            this.selection = selection
            return this
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun self(): Builder {
            return this
        }

    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

    }

}

/*
 * Filter panel entries that switch a server filter suggestion on or off in a data source's query.
 * The selected flag is computed once from the current query when an item is made, and applyTo uses
 * it to decide, per parameter, whether to add or remove it, returning a new data source.
 */
package filterpanel

import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter

/** One entry of the filter panel; [applyTo] turns it on, or off when it is selected. */
abstract class FilterItem(val title: String?) {
    abstract fun isSelected(): Boolean
    abstract fun applyTo(dataSource: OoiDataSource): OoiDataSource
}

/** A filter suggestion of the server; selected while the query holds all of its parameters. */
class FilterSuggestionItem(private val suggestion: FilterSuggestion, private val selected: Boolean) : FilterItem(suggestion.title) {

    /**
     * Selected only with a query, at least one parameter, and every parameter's value among its
     * name's multi values or equal to its single value; a suggestion without parameters is never
     * selected.
     */
    constructor(suggestion: FilterSuggestion, query: FilterQueryX?) : this(suggestion, query != null && suggestion.parameters.orEmpty().isNotEmpty() &&
            suggestion.parameters.all { p -> p.value in query.getStringValuesSet(p.name).orEmpty() || query.getStringValue(p.name) == p.value })

    fun getFilterSuggestion(): FilterSuggestion? = suggestion

    override fun isSelected() = selected

    override fun applyTo(dataSource: OoiDataSource): OoiDataSource {
        // Data sources without a filter query come back unchanged.
        val query = (dataSource as? FilterSearchQuery)?.filterQuery ?: return dataSource
        val builder = query.newBuilder()
        for (p in suggestion.parameters.orEmpty()) {
            // Multi-value parameters add or remove just their value; the others are set or removed
            // as a whole.
            when {
                p.type == Parameter.Type.MULTI_VALUE && selected -> builder.removeMultiValueParameterValue(p.name, p.value)
                p.type == Parameter.Type.MULTI_VALUE -> builder.addMultiValueParameterValue(p.name, p.value)
                selected -> builder.remove(p.name)
                else -> builder.set(p.name, p.value)
            }
        }
        // A new source built from the changed query, keeping the old count.
        return FilterSearchQuery(builder.build()).apply { setCount(dataSource.count) }
    }
}

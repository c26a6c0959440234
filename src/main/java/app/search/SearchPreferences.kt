/*
 * Persists a single filter query as a query string under "filter_query" in its own preferences
 * file. saveFilter strips per-request parameters such as paging, free text, bounding box and
 * suggest type before writing. loadFilter rebuilds a query from whatever string was last saved
 * there.
 */
package app.search

import android.content.Context
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

class SearchPreferences(context: Context) {

    companion object {

        /**
         * Create a new instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = SearchPreferences(context)

    }

    private val preferences = context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)

    /**
     * Load a previously saved [FilterQueryX].
     */
    fun loadFilter(): FilterQueryX {
        return FilterQueryX.builder()
            .fillFrom(preferences.getString("filter_query", null))
            .build()
    }

    /**
     * Save a new [FilterQueryX].
     */
    fun saveFilter(filterQuery: FilterQueryX) {
        // Remove non-persistent values the filter might have come with
        val nonPersistentParameters = listOf(
            FilterQuery.ParameterName.START_INDEX.mRawValue,
            FilterQuery.ParameterName.COUNT.mRawValue,
            FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue,
            FilterQuery.ParameterName.QUERY.mRawValue,
            FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue,
            FilterQuery.ParameterName.BOUNDING_BOX.mRawValue,
            SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
        )

        // The built query lacks these parameters, so the saved string holds only the remaining
        // filter settings.
        val updatedFilterQuery = filterQuery
            .newBuilder()
            .apply {
                nonPersistentParameters.forEach { remove(it) }
            }
            .build()

        // This is written under the same key that loadFilter reads; apply writes to disk
        // asynchronously.
        preferences
            .edit()
            .putString("filter_query", updatedFilterQuery.asQueryString())
            .apply()
    }

}

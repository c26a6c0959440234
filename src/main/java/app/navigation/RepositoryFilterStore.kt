package app.navigation

import android.content.Context

import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery

/**
 * Keeps one saved filter per repository type in private shared preferences, so the same filter can
 * be applied again to later queries of that type.
 */
class RepositoryFilterStore(context: Context) {

    private val preferences = context.getSharedPreferences("my_page_preferences", Context.MODE_PRIVATE)

    /**
     * @return A [RepositoryQuery] with the stored filter parameters, if available
     */
    fun applyStoredFilter(repositoryQuery: RepositoryQuery): RepositoryQuery {
        // If newBuilder() returns null, the stored parameters are applied to an empty builder
        // instead.
        val filterQueryBuilder = repositoryQuery.filterQuery?.newBuilder() ?: FilterQueryX.builder()

        // Apply the saved parameters on top
        val storedParameters = preferences.getString(preferenceKey(repositoryQuery.type), null)

        val updatedFilterQuery = filterQueryBuilder.fillFrom(storedParameters).build()

        return repositoryQuery.newBuilder()
            .filterQuery(updatedFilterQuery)
            .build()
    }

    /**
     * Persists the filter parameters of [repositoryQuery], leaving out the start index, count,
     * translated languages, text query, quantity format, bounding box and suggest type.
     */
    fun stripFilterParameters(repositoryQuery: RepositoryQuery) {
        // Without a filter query nothing is written, and any filter saved earlier stays.
        val filterQuery = repositoryQuery.filterQuery ?: return

        // Paging, text search, format, viewport and suggest settings belong to a single request,
        // so a restored filter must not bring back an old page or search term.
        val ignoredParameters = listOf(
            FilterQuery.ParameterName.START_INDEX.mRawValue,
            FilterQuery.ParameterName.COUNT.mRawValue,
            FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue,
            FilterQuery.ParameterName.QUERY.mRawValue,
            FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue,
            FilterQuery.ParameterName.BOUNDING_BOX.mRawValue,
            SearchQuery.ParameterName.SUGGEST_TYPE.rawValue
        )

        val filterQueryBuilder = filterQuery.newBuilder()
        for (key in ignoredParameters) {
            filterQueryBuilder.remove(key)
        }

        // Save the parameters
        preferences.edit()
            .putString(preferenceKey(repositoryQuery.type), filterQueryBuilder.build().asQueryString())
            .apply()
    }

    // region Helpers

    private fun preferenceKey(type: Repository.Type): String {
        // For example, an identifier "x" gives "x_filter_query". A later save for the same type
        // overwrites the earlier one.
        return "${type.identifier}_filter_query"
    }

    // endregion

    companion object {

        // region Provider

        @JvmStatic
        fun from(context: Context) = RepositoryFilterStore(context)

        // endregion
    }
}

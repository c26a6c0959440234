/*
 * Supplies a screen's filter UI with live data for search settings, filter settings, category
 * filter settings, content types and a category tree, and keeps at most one instance of each kind.
 * Each getter reuses its cached live data only while its key still matches, and otherwise
 * unregisters it and registers a new one. FilterSource wraps the current OoiDataSource together
 * with an editable FilterQueryX builder. The built query can then be turned back into a new data
 * source. FilterSourceState covers plain filter queries and RepositoryFilterSource covers
 * repository queries, which load settings through RepositoryManager.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.isMapOrPurchase
import app.livedata.BroadcastLiveData
import app.livedata.CategoryTreeType
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import app.ooi.source.RepositoryQueryLoader
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.transform
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.sync.Repository.Type.*
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.SearchType

/**
 * Holds the current filter source and the live data for the filter settings,
 * search settings, content types and the category tree.
 */
class FilterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as an empty filter query, the same result fromDataSource gives for null, so getters
     * work before setFilterSource is ever called.
     */
    private var filterSource: FilterSource = FilterSource.FACTORY.fromDataSource(null)
    private var contentTypes: BroadcastLiveData<List<ContentType>>? = null
    private var categoryTree: CategoryTreeType? = null
    private var searchSettings: SearchSettingsLiveData? = null
    private var filterSettings: FilterSettingsLiveData? = null
    private var categoryFilterSettings: FilterSettingsLiveData? = null

    /**
     * Each live data that was requested is unregistered here; kinds never requested are still null
     * and are skipped.
     */
    override fun onCleared() {
        super.onCleared()
        contentTypes?.unregister()
        categoryTree?.unregister()
        searchSettings?.unregister()
        filterSettings?.unregister()
        categoryFilterSettings?.unregister()
    }

    /**
     * The cache key is the FilterSource instance. No FilterSource class overrides equals, so the
     * comparison is by identity, and any setFilterSource call forces a rebuild on the next call,
     * even for the same data source.
     */
    fun getSearchSettings(): LiveData<List<SearchSetting>> {
        return searchSettings
            ?.takeIf { it.filter == filterSource }
            ?: run {
                // The replaced instance is unregistered first, so only the current one keeps
                // receiving updates.
                searchSettings?.unregister()
                SearchSettingsLiveData(getApplication(), filterSource).apply {
                    register()
                }
            }.also {
                searchSettings = it
            }
    }

    /**
     * The key is the filter source plus filterType. The instance is kept apart from
     * categoryFilterSettings, so general and per-category settings can be observed at the same
     * time.
     */
    fun getFilterSettings(filterType: FilterType, quantityFormat: QuantityFormat): LiveData<List<FilterSetting>> {
        return filterSettings
            ?.takeIf { it.filter == filterSource && it.type == filterType }
            ?: run {
                filterSettings?.unregister()
                FilterSettingsLiveData(getApplication(), filterSource, filterType, null, quantityFormat).apply {
                    register()
                }
            }.also {
                filterSettings = it
            }
    }

    /**
     * The key also includes category, so switching category replaces only this instance and leaves
     * filterSettings untouched.
     */
    fun getCategoryFilterSettings(filterType: FilterType, category: String, quantityFormat: QuantityFormat): LiveData<List<FilterSetting>> {
        return categoryFilterSettings
            ?.takeIf { it.filter == filterSource && it.type == filterType && it.category == category }
            ?: run {
                categoryFilterSettings?.unregister()
                FilterSettingsLiveData(getApplication(), filterSource, filterType, category, quantityFormat).apply {
                    register()
                }
            }.also {
                categoryFilterSettings = it
            }
    }

    /**
     * Content types do not depend on the filter source, so this instance is built once and kept
     * until onCleared.
     */
    fun getContentTypes(): LiveData<List<ContentType>> {
        return contentTypes
            ?: run {
                ContentTypesLiveData(getApplication()).apply {
                    register()
                }
            }.also {
                contentTypes = it
            }
    }

    /**
     * The key is the CategoryTreeType value derived from ooiType, not the OoiType itself.
     */
    fun getCategoryTree(ooiType: OoiType): LiveData<CategoryTree> {
        val type: CategoryTreeType.CategoryTreeTypeValues = CategoryTreeType.CategoryTreeTypeValues.fromOoiType(ooiType)

        return categoryTree
            ?.takeIf { it.type == type }
            ?: run {
                categoryTree?.unregister()
                CategoryTreeType(getApplication(), type, true).apply {
                    register()
                }
            }.also {
                categoryTree = it
            }
    }

    fun getFilterSource(): FilterSource {
        return filterSource
    }

    /**
     * Only the source is replaced here and no live data is touched. Each getter notices the new
     * instance and rebuilds on its next call, so callers should set the source before requesting
     * live data.
     */
    fun setFilterSource(dataSource: OoiDataSource?) {
        filterSource = FilterSource.FACTORY.fromDataSource(dataSource)
    }

    /**
     * On each update this loads the project's content types asynchronously and publishes the
     * result.
     */
    class ContentTypesLiveData(application: Application) : BroadcastLiveData<List<ContentType>>(application) {
        override fun onUpdate() {
            oax.project()
                .contentTypes()
                .async { setValue(it) }
        }
    }

    /**
     * filter, type and category are public so that the view model can compare them as cache keys.
     * Loading is delegated to the filter source, so the same class serves both source kinds.
     */
    class FilterSettingsLiveData(
        application: Application,
        val filter: FilterSource,
        val type: FilterType,
        val category: String?,
        private val quantityFormat: QuantityFormat,
    ) : BroadcastLiveData<List<FilterSetting>>(application, null) {
        override fun onUpdate() {
            filter.loadFilterSettings(
                oax,
                type,
                category,
                quantityFormat,
            ).async { setValue(it) }
        }
    }

    /**
     * Loading is delegated to the filter source, whose class decides whether the settings come
     * from the search API or the repository.
     */
    class SearchSettingsLiveData(application: Application, val filter: FilterSource) : BroadcastLiveData<List<SearchSetting>>(application, null) {
        override fun onUpdate() {
            filter.loadSearchSettings(oax).async {
                setValue(it)
            }
        }
    }

    /**
     * dataSource keeps the original source for its count, offset and repository query. builder
     * holds the pending edits, which newDataSource turns into a fresh data source.
     */
    abstract class FilterSource(val dataSource: OoiDataSource) {
        companion object FACTORY {
            /**
             * The casts rely on type matching the class: a FILTER source is treated as
             * FilterSearchQuery and a REPOSITORY_QUERY source as RepositoryQueryLoader. A null
             * source or any other type gets an empty filter query.
             */
            fun fromDataSource(dataSource: OoiDataSource?): FilterSource {
                return when (dataSource?.type) {
                    OoiDataSource.OoiDataSourceType.FILTER ->
                        FilterSourceState(dataSource as FilterSearchQuery)
                    OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY ->
                        RepositoryFilterSource(dataSource as RepositoryQueryLoader)
                    else ->
                        // All other data sources without a filter.
                        FilterSourceState(FilterSearchQuery(FilterQueryX.builder().build()))
                }
            }
        }

        /**
         * This is a var so that copyFilterQuery can replace the builder as a whole.
         */
        abstract var builder: FilterQueryX.Builder

        /**
         * The new source is built from the current builder, and count and offset come from the
         * original source, so paging state carries over to the filtered result.
         */
        fun copyWithState(): OoiDataSource {
            return newDataSource().also {
                it.count = dataSource.count
                it.offset = dataSource.offset
            }
        }

        /**
         * Replaces the builder with a fresh one that keeps only the types, bounding box and
         * regions of the current query; every other criterion set on the builder is dropped.
         */
        fun copyFilterQuery() {
            val currentFilterQuery = buildFilterQuery()
            builder = FilterQueryX
                .builder()
                .types(currentFilterQuery.types)
                .boundingBox(currentFilterQuery.boundingBox)
                .regions(currentFilterQuery.regions)
        }

        abstract fun newDataSource(): OoiDataSource
        abstract fun buildFilterQuery(): FilterQueryX
        abstract fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat,
        ): BaseRequest<List<FilterSetting>>

        /**
         * Returns true if the data source allows setting the search types.
         */
        abstract fun isFilterable(): Boolean

        /**
         * Returns the [OoiType] of the data source, if a single [OoiType] is available,
         * or null otherwise, if no [OoiType] or multiple [OoiType]s are available.
         */
        abstract fun getOoiType(): OoiType?

        /**
         * Loads the search settings for filtering search results.
         */
        abstract fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>>

        /**
         * Sets the [OoiType] in the filter query, if changeable.
         */
        abstract fun applyType(type: OoiType?)
    }

    class FilterSourceState(dataSource: FilterSearchQuery) : FilterSource(dataSource) {
        /**
         * The builder starts from the query of the given FilterSearchQuery.
         */
        override var builder: FilterQueryX.Builder = dataSource.filterQuery.newBuilder()

        /**
         * Wraps the query built from the current builder state in a new FilterSearchQuery.
         */
        override fun newDataSource(): OoiDataSource {
            return FilterSearchQuery(buildFilterQuery())
        }

        override fun buildFilterQuery(): FilterQueryX {
            return builder.build()
        }

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat,
        ): BaseRequest<List<FilterSetting>> {
            // Settings always come from the filter API; category is passed through, so null asks
            // for the general settings.
            return oa.filterX().loadFilterSettings(filterType, category, quantityFormat)
        }

        override fun isFilterable(): Boolean {
            return true
        }

        /**
         * A type is returned only when the built query has exactly one type. For example, [TOUR]
         * gives TOUR, while two types or no types give null.
         */
        override fun getOoiType(): OoiType? {
            return if (buildFilterQuery().types?.size == 1) {
                buildFilterQuery()
                    .types
                    ?.singleOrNull()
                    ?.asOoiType()
            } else {
                null
            }
        }

        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            return oa.search().loadSearchSettings()
        }

        /**
         * A null type passes null to the builder's type.
         */
        override fun applyType(type: OoiType?) {
            builder.type(type?.let { SearchType.from(it) })
        }
    }

    class RepositoryFilterSource(dataSource: RepositoryQueryLoader) : FilterSource(dataSource) {
        /**
         * The builder starts from the filter query embedded in the repository query.
         */
        override var builder: FilterQueryX.Builder = dataSource.query.mFilterQuery.newBuilder()

        private val repositoryQueryDataSource: RepositoryQueryLoader
            get() = dataSource as RepositoryQueryLoader

        /**
         * Keeps every other field of the repository query and replaces only its filter query with
         * the one built from the current builder.
         */
        override fun newDataSource(): OoiDataSource {
            val query = (dataSource as RepositoryQueryLoader).query.newBuilder()
                .filterQuery(buildFilterQuery())
                .build()

            return RepositoryQueryLoader(query)
        }

        override fun buildFilterQuery(): FilterQueryX {
            return builder.build()
        }

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat,
        ): BaseRequest<List<FilterSetting>> {
            // Per-category settings are not loaded for repository sources. A non-null category
            // gets an empty list as a ready result, without any repository call.
            return when (category) {
                null -> {
                    RepositoryManager
                        .instance(oa.context)
                        .loadFilterSettings(repositoryQueryDataSource.query)
                }
                else -> {
                    ResultRequest(emptyList())
                }
            }
        }

        /**
         * Whether search types can be set is decided by the repository query through
         * isMapOrPurchase.
         */
        override fun isFilterable(): Boolean {
            return repositoryQueryDataSource.query.isMapOrPurchase()
        }

        /**
         * Most repository types map to one fixed OoiType, and the FOREIGN variants map to the same
         * type as their own counterpart.
         */
        override fun getOoiType(): OoiType? {
            return when (repositoryQueryDataSource.query.type) {
                BASKETS, FOREIGN_BASKETS ->
                    OoiType.BASKET
                BUDDY_BEACON ->
                    OoiType.USER
                CHALLENGES ->
                    OoiType.CHALLENGE
                COMMENTS ->
                    OoiType.COMMENT
                CONDITIONS, FOREIGN_CONDITIONS ->
                    OoiType.CONDITION
                FACILITIES, FOREIGN_FACILITIES ->
                    OoiType.FACILITY
                IMAGES ->
                    OoiType.IMAGE
                POIS, FOREIGN_POIS ->
                    OoiType.POI
                GASTRONOMIES, FOREIGN_GASTRONOMIES ->
                    OoiType.GASTRONOMY
                STARRED_BASKETS ->
                    OoiType.BASKET
                TASKS, FOREIGN_TASKS ->
                    OoiType.TASK
                TOURS, FOREIGN_TOURS ->
                    OoiType.TOUR
                TRACKS, FOREIGN_TRACKS ->
                    OoiType.TRACK
                USER_PROFILE ->
                    OoiType.USER
                // For MY_MAP and PURCHASES the answer comes from the builder's types, using the
                // same single-type rule as FilterSourceState.
                MY_MAP, PURCHASES ->
                    // The filter types are available in the filter query and can change.
                    if (buildFilterQuery().types?.size == 1) {
                        buildFilterQuery()
                            .types
                            ?.singleOrNull()
                            ?.asOoiType()
                    } else {
                        null
                    }
                else ->
                    null
            }
        }

        /**
         * Loads the repository's filter settings and wraps them in a single search setting of type
         * ALL, so a successful result always holds exactly one element.
         */
        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            return RepositoryManager
                .instance(oa.context)
                .loadFilterSettings(repositoryQueryDataSource.query)
                .transform { filterSettings ->
                    SearchSetting
                        .builder()
                        .type(SearchSetting.Type.ALL)
                        .filterSettings(filterSettings)
                        .build()
                        .let { listOf(it) }
                }
        }

        /**
         * Only MY_MAP and PURCHASES queries change the builder; for every other repository type
         * the call does nothing.
         */
        override fun applyType(type: OoiType?) {
            when (repositoryQueryDataSource.query.type) {
                MY_MAP, PURCHASES ->
                    // The filter types are available in the filter query and can change.
                    builder.type(type?.let { SearchType.from(it) })
                else -> {}
            }
        }
    }
}

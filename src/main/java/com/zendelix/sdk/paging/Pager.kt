package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * Abstraction for paging the elements of an ooi list request.
 *
 * See [DataProvider] as well as [IdProvider] for the two needed callbacks.
 * Note that by providing a request to fetch the ids, the whole paging process happens in
 * two steps even when using the [next] / [previous] methods:
 * 1) fetching the (next) id page
 * 2) fetching missing data for the page (the ones that are not also on previous/next pages)
 */
class Pager<T : Identifiable> {

    /**
     * Creates a new Pager instance.
     *
     * @param pageSize        The number of elements on a page.
     * @param totalCount      The total number of elements (to calculate the number of pages and enable
     *                        leaping to specific pages).
     * @param idBlockSize     Maximum block size for the Integer - ids list request (default is already good for most).
     * @param dataRequestBlockSize Maximum number of ids per data request.
     * @param pagerDataProvider The [Pager.DataProvider] for a specific object type (Track, Poi, ...).
     * @param pagerIdProvider The [Pager.IdProvider] for any id request.
     */
    @JvmOverloads
    constructor(
        pageSize: Int,
        totalCount: Int,
        idBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>
    ) {
        dataProvider = pagerDataProvider
        this.dataRequestBlockSize = dataRequestBlockSize
        // The cache holds five times the smaller of block size and page size. Example: page size
        // 20 and block size 50 give 100 entries.
        cache =
            LruMemoryCache(Math.min(dataRequestBlockSize * CACHE_SIZE_FACTOR, pageSize * CACHE_SIZE_FACTOR))
        // Starts before the first page, so the first next() requests page 0 and hasPrevious()
        // stays false until page 1 has loaded.
        currentPage = INITIAL_PAGE_VALUE
        // Passes the larger of the two sizes, so the id block size is never below the data request
        // block size.
        idContainer = IdContainer(pageSize, totalCount, Math.max(idBlockSize, dataRequestBlockSize), pagerIdProvider)
        isEmpty = false
        println("Pager - PageCount = $pageCount")
    }

    /**
     * Provides the [BaseRequest] for fetching the Ooi model objects for the given id list.
     *
     * @param <T> The type of the Ooi model object (Poi, Track, ...)
     */
    fun interface DataProvider<T> {
        /**
         * Must return the [BaseRequest] for the given id list.
         *
         * @param ids The ids for which the requests ooi model objects have to be returned (NEVER null).
         */
        fun provideRequest(ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * Provides the [BaseRequest] for fetching ooi ids for any id request (offset-limited).
     *
     * @param <T extends IdListResponse> Implementation specific type for the return value of the request
     */
    fun interface IdProvider<T : IdListResponse> {
        /**
         * Must return the [BaseRequest] for fetching ids with the given Integer -parameters offset & limit.
         *
         * @param offset Corresponds to the offset of the request (if applicable)
         * @param limit  Corresponds to the limit of the request (if applicable)
         */
        fun provideRequest(offset: Int, limit: Int): BaseRequest<T>
    }

    /**
     * Provides a way to convert the [T] objects of a [Pager] to another type (see [copy] with [Converter]).
     *
     * @param <T> Type of the objects that this converter converts from.
     * @param <V> Type of the objects that this converter converts to.
     */
    fun interface Converter<T, V> {
        /**
         * Must return an object of type [V] for the given parameter of type [T].
         *
         * @param object The [T] object.
         * @return The converted object of type [V].
         */
        fun convert(`object`: T): V
    }

    private val dataProvider: DataProvider<T>
    private val dataRequestBlockSize: Int
    private val cache: LruMemoryCache<String, T>
    private val idContainer: IdContainer
    private var currentPage: Int

    /**
     * Returns `true` if this pager knows that it is empty. Initially false.
     *
     * @return Emptiness state.
     */
    var isEmpty: Boolean
        private set

    /**
     * Returns `true` if a call to [next] would return a non-null request.
     *
     * @return `true` if there is a next page.
     */
    operator fun hasNext(): Boolean {
        // Lazy - just pretend there would be another page
        return isLazy() || currentPage + 1 < pageCount
    }

    /**
     * Returns `true` if a call to [previous] would return a non-null request.
     *
     * @return `true` if there is a previous page.
     */
    fun hasPrevious(): Boolean {
        return currentPage - 1 >= 0
    }

    /**
     * Returns the [BaseRequest] for the next page. Will be `null` if there are no more pages.
     *
     * @return The request for the next page, or `null` if there are no more pages.
     */
    operator fun next(): BaseRequest<List<T>>? {
        if (!hasNext()) {
            return null
        }
        return makePageRequest(true)
    }

    /**
     * Returns the [BaseRequest] for the previous page.
     * Will be `null` if there are no more pages.
     *
     * @return The request for the previous page, or `null` if there are no more pages.
     */
    fun previous(): BaseRequest<List<T>>? {
        if (!hasPrevious()) {
            return null
        }
        return makePageRequest(false)
    }

    /**
     * Creates the request for the next / previous page (if [hasNext] / [hasPrevious] returned `true`).
     *
     * First requests the ids for the page, then calls the [DataProvider] for the missing objects, and finally
     * returns the elements of the page as the result of the returned [BaseRequest] (when using it asynchronously).
     * If there are more missing objects after the page data request, subsequent calls to this method (with `forward == true`)
     * will load those in their initial data request (and the returned list will therefore include them as well).
     * This ensures that when paging forward/backward through a list, the number of `ooiRequest`s will get lower rather
     * than higher (if recurring objects exist).
     *
     * @param forward `true` if the request should be made for the next page.
     * @return The request for the page's data.
     */
    private fun makePageRequest(forward: Boolean): BaseRequest<List<T>> {
        // The target page is only computed here; currentPage itself changes once the page's data
        // has arrived.
        val page = if (forward) currentPage + 1 else currentPage - 1
        println("Pager - making request for page $page")
        return idContainer.provideRequest(page).chain { ids ->
            var request: BaseRequest<List<T>>
            // An empty id page marks the pager empty and yields an empty list without advancing
            // currentPage, so the next call asks for the same page again.
            if (ids.isEmpty()) {
                println("Pager - id request for page finished with EMPTY result")
                isEmpty = true
                request = ResultRequest(emptyList<T>())
            } else {
                println(
                    "Pager - idRequest for page finished with ${ids.size} elements"
                )
                isEmpty = false
                val (firstPageContent, ooiRequest) = preparePageRequest(page, ids, forward)
                if (ooiRequest != null) {
                    println("Pager - Prepared request: waiting for async callback ...")
                    request =
                        ooiRequest.transform { result ->
                            currentPage = page
                            replaceNulls(firstPageContent, ids, result)
                        }
                } else {
                    //Already yielded in preparePageRequest
                    currentPage = page
                    request = ResultRequest(firstPageContent.filterNotNull())
                }
            }
            request
        }
    }

    /**
     * Checks if the given [ids] have objects in the [cache]. If there are cached objects,
     * they are returned for direct use. All ids with missing objects are used for the `ooiRequest`
     * that provides the objects via the [BaseRequest] that will be returned, so they can be added
     * where the (yet) null elements have been set.
     *
     * If fewer ids than [Pager.dataRequestBlockSize] are missing and [forward] is true,
     * the [idContainer] provides the next pages' ids to fill the `ooiRequest`.
     *
     * @param startPage   The page that will be used if there are no objects missing.
     * @param ids       A list of ooi ids for the current page.
     * @param forward   If the "next" or "previous" request began the creation of this page request.
     * @return A [Pair] that contains a list containing the already present objects of the page,
     * possibly null elements which will be filled later with the objects the `ooiRequest` provides and
     * an `ooiRequest` that provides objects. Note that this `ooiRequest` will be null when all objects are present.
     */
    private fun preparePageRequest(
        startPage: Int,
        ids: List<String>,
        forward: Boolean
    ): Pair<List<T?>, BaseRequest<List<T>>?> {
        // Each page id is paired with its cached object, or null if it is not in the cache.
        val availableElements = ids.map { id -> Pair(id, cache[id]) }
        val missingObjectsIdList: MutableList<String> = ArrayList()
        for ((first, second) in availableElements) {
            var toAdd: String? = null
            if (second == null) {
                toAdd = first
            }
            if (toAdd != null) {
                missingObjectsIdList.add(toAdd)
            }
        }
        val ids = missingObjectsIdList.toMutableList()
        if (ids.isEmpty()) {
            // Every id was cached, so no data request is needed. Because nothing is null,
            // mapNotNull keeps all entries in page order.
            return Pair(availableElements.mapNotNull { it.second }, null)
        }
        println(
            "Pager - loading ${ids.size} missing elements for page"
        )

        // Try to fill request block with elements from next pages
        // (if less that the max number of objects wanted per block are requested, try
        // to fill it up with objects from the next page(s))
        var fillPage = startPage
        // Fill-ahead runs only when paging forward with a known page count; a lazy pager has
        // pageCount -1, so it never fills. The loop stops once the block is full, the last page is
        // passed, or getPageIds yields null for a page. The inner break leaves only the for loop;
        // the while test then sees the full block and stops. Example: block size 50, page size 20,
        // 8 ids missing: two following pages add 20 each (48), and the third adds 2 (50).
        do {
            fillPage++
        } while (ids.size < dataRequestBlockSize && forward && fillPage < pageCount && (idContainer.getPageIds(fillPage)
                ?.let { pageIds ->
                    for (pageId in pageIds) {
                        if (ids.size < dataRequestBlockSize) {
                            ids.add(pageId)
                        } else {
                            break
                        }
                    }
                }) != null)
        println(
            "Pager - filled ooi request block with ids from next pages -> new size is ${ids.size}"
        )

        // At this point there can STILL exist null objects as there could be less objects in the result
        // (different language etc.) but they will no longer be null after the ooiRequest's
        // callback completes.
        val firstPageContent = availableElements.map { it.second }
        // The request covers the missing ids of this page plus any fill-ahead ids, up to
        // dataRequestBlockSize.
        return Pair(firstPageContent, dataProvider.provideRequest(ids))
    }

    /**
     * Replaces null elements in [cacheContent] with the objects in [downloadedContent] whose id is in [ids].
     * Also puts the objects from [downloadedContent] in cache (using their ooi [Identifiable.getId] key).
     *
     * @param cacheContent A list containing already present objects of the page.
     * @param ids The ids of the page.
     * @param downloadedContent The objects that were requested.
     * @return A list of the page's non-null T objects after the nulls were replaced with objects from [downloadedContent]
     */
    private fun replaceNulls(
        cacheContent: List<T?>,
        ids: List<String>,
        downloadedContent: List<T>
    ): List<T> {
        val mutableCacheContent = cacheContent.toMutableList()
        for (newOoi in downloadedContent) {
            // Objects fetched ahead for later pages are not placed on this page; they only go into
            // the cache below.
            if (ids.contains(newOoi.id)) {
                // Each downloaded object on this page takes the null slot of its own id, so the
                // page keeps the order of the ids.
                var gridPosition = ids.indices.firstOrNull { ids[it] == newOoi.id && mutableCacheContent[it] == null } ?: -1
                if (gridPosition != -1) {
                    mutableCacheContent[gridPosition] = newOoi
                }
            }
        }

        // Put new elements in the cache
        for (newOoi in downloadedContent.asReversed()) {
            cache.put(newOoi.id, newOoi)
        }

        // Return new Page
        return mutableCacheContent.filterNotNull()
    }

    /**
     * Returns the total number of elements.
     *
     * @return The total number of elements.
     */
    fun getTotalCount(): Int {
        return idContainer.totalCount
    }

    /**
     * Returns `true` if this pager is configured to be lazy and therefore can't know
     * the page count instantly. This is only relevant the first time [next] is called as
     * [hasNext] always returns true then.
     *
     * @return `true` if this pager has no total count and will always assume there is a next page, `false` if not.
     */
    private fun isLazy(): Boolean {
        // A total count of -1 marks the pager as lazy; every other value is taken as the real
        // count.
        return idContainer.totalCount == -1
    }

    /**
     * Returns the total number of pages. Will be `-1` if this pager is [lazy][isLazy].
     *
     * @return The number of pages.
     */
    // Note that the page count is -1 iff the total count is -1
    val pageCount: Int
        get() {
            // Lazy - the number of pages is unknown
            if (isLazy()) {
                return -1
            }

            // Not Lazy - pageCount can be computed
            val totalCount = idContainer.totalCount
            val pageSize = idContainer.pageSize

            // This is printed on every read, and hasNext() reads pageCount on every call.
            println("Pager - getPageCount(): is not lazy -> totalCount=$totalCount, mPageSize=$pageSize")

            // Check how many pages exist (note integer division behaviour -> % op)
            val remaining = totalCount % pageSize
            val numberOfPages: Int = totalCount / pageSize

            // Considering the remaining elements
            return if (remaining != 0) numberOfPages + 1 else numberOfPages
        }

    /**
     * Returns the [GetQuery] that was used for fetching the ids.
     * Can only return non-null when using `SearchIdListAnswer`-results
     * and it has been set to the context data in the search IdProvider response.
     *
     * @return The [GetQuery] that was used for fetching the ids (null if not set).
     */
    fun getUsedQuery(): GetQuery? {
        // Yields null when the key is absent or holds a value of another type.
        return idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_USED_QUERY] as? GetQuery
    }

    /**
     * Returns the [com.zendelix.sdk.objects.filter.FilterSuggestion]s that where
     * (maybe) contained in the [SearchIdListAnswer] response when using the SDK's `search`.
     *
     * @return The unchanged [com.zendelix.sdk.objects.filter.FilterSuggestion]s
     * from the [SearchIdListAnswer] or `null` if they don't exist.
     */
    fun getFilterSuggestions(): List<FilterSuggestion>? {
        val filterSuggestions = idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_FILTER_SUGGESTIONS]
        // Only an array value is accepted; any other type under this key yields null.
        return (filterSuggestions as? Array<FilterSuggestion>)?.let {
            listOf(*it)
        }
    }

    /**
     * Returns the context data object that was received in the latest (`ooiIdRequest` response; via the [IdProvider]).
     * For specification, see [IdListResponse]
     * and for usage, see [IdListResponse.getContextData].
     *
     * @return The context data of the latest idRequest response.
     */
    fun getContextData(): Map<String, Any?> {
        return idContainer.contextData
    }

    companion object {
        private const val INITIAL_PAGE_VALUE = -1
        private const val CACHE_SIZE_FACTOR = 5

        /**
         * Creates a new Pager instance from the one given (this may become handy when dealing with converter usage).
         *
         * @param other     The other [Pager].
         * @param converter The [Converter] to convert from `V` to `T`.
         * @param <V>       From type.
         * @param <T>       To type.
         * @return A new Pager instance for objects with the new type.
         */
        @JvmStatic
        fun <V : Identifiable, T : Identifiable> copy(
            other: Pager<V>,
            converter: Converter<V, T>
        ): Pager<T> {
            val newDataProvider = object : DataProvider<T> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
                    val request = other.dataProvider.provideRequest(ids)
                    return object : TransformRequest<List<V>, List<T>>(request) {
                        override fun to(result: List<V>): List<T> {
                            return result.mapNotNull { converter.convert(it) }
                        }
                    }
                }
            }
            val blockSize: Int = other.dataRequestBlockSize
            // Every cached object is converted now, so the new pager keeps the cache hits of the
            // other. The snapshot is read once, so the other cache is not modified.
            val newCache = other.cache.snapshot()
                .mapNotNull { entry ->
                    val newValue = entry.value?.let { value -> converter.convert(value) }
                    when (newValue) {
                        null -> null
                        else -> Pair(entry.key, newValue)
                    }
                }
            // Keeps the same capacity as the source cache.
            val cache = LruMemoryCache<String, T>(other.cache.maxSize())
            newCache.forEach {
                cache.put(it.first, it.second)
            }
            // Copies the position, so next()/previous() continue from where the other pager
            // stands.
            val page: Int = other.currentPage
            // The new pager shares the same IdContainer instance, so ids and context data loaded
            // through one pager are visible to the other.
            val container: IdContainer = other.idContainer
            return Pager(
                newDataProvider,
                blockSize,
                cache,
                page,
                container
            )
        }

        /**
         * Creates a new Pager instance from the one given (this may become handy when dealing with converter usage).
         *
         * @param other     The other [Pager].
         * @param <T>       From and to type.
         * @return A new Pager instance for objects with the new type.
         */
        @JvmStatic
        fun <T : Identifiable> copy(other: Pager<out T>): Pager<T> {
            val newDataProvider =
                DataProvider { args -> other.dataProvider.provideRequest(args).transform { it } }
            val blockSize: Int = other.dataRequestBlockSize
            val snapshot = other.cache.snapshot()
            // Entries are copied into a new cache, so later puts in either pager do not affect the
            // other's cache.
            val newCache = LruMemoryCache<String, T>(other.cache.maxSize())
            for (entry in snapshot) {
                newCache.put(entry.key, entry.value)
            }
            val page: Int = other.currentPage
            val container: IdContainer = other.idContainer
            return Pager(newDataProvider, blockSize, newCache, page, container)
        }

        /**
         * Creates an [IdProvider] for fetching a given list of ids. Use this when you already have the list of ids available.
         *
         * @param idList The ids that should be provided
         * @return The actual [IdProvider] instance
         */
        @JvmStatic
        fun createIdProvider(idList: List<String>): IdProvider<IdListResponse.Simple> {
            // Offset and limit are ignored, so every id request returns the whole given list.
            return IdProvider { _, _ -> ResultRequest(IdListResponse.Simple.create(idList)) }
        }

        /**
         * Creates an [IdProvider] for fetching a given list of ids. Use this when you have to fetch the list of ids from outside.
         *
         * @param idRequest The id-list request that will be used whenever a page should be loaded
         * when a `hasNext()` or `hasPrevious()` call has returned `true`
         * @return The actual [IdProvider] instance
         */
        @JvmStatic
        fun createIdProvider(idRequest: BaseRequest<List<String>>): IdProvider<IdListResponse.Simple> {
            // Offset and limit are ignored, so the same idRequest is returned for every page.
            return IdProvider { _, _ ->
                idRequest
                    .transform { result: List<String> ->
                        IdListResponse.Simple.create(
                            result
                        )
                    }
            }
        }
    }

    /**
     * Creates a new Pager instance with internal parameters from a parent pager instance
     *
     * @param pagerDataProvider     The data provider for a specific object type (Track, Poi, ...)
     * @param dataRequestBlockSize  The maximum number of ids per data request
     * @param cache                 The actual instance of the pager cache which shall be inherited to the new pager instance
     * @param currentPage           The current page number which shall be inherited to the new instance
     * @param firstIdRequest        The id container of the parent pager instance
     */
    private constructor(
        pagerDataProvider: DataProvider<T>,
        dataRequestBlockSize: Int,
        cache: LruMemoryCache<String, T>,
        currentPage: Int,
        firstIdRequest: IdContainer
    ) {
        // Takes over the given cache instance as is, instead of sizing a new one from the page and
        // block sizes.
        dataProvider = pagerDataProvider
        this.dataRequestBlockSize = dataRequestBlockSize
        this.cache = cache
        this.currentPage = currentPage
        idContainer = firstIdRequest
        isEmpty = false
    }

}

package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.BaseIdDataListAnswer
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

/**
 * Pages a source that continues after an id rather than at an index.
 */
class IndexLessIdDataProvider<T : Identifiable>
    constructor(
        private val indexLessIdDataListResponseProvider: IdProvider<T, IdDataProvider.IdDataListResponse<T>>
    ) : Pager.IdProvider<IdListResponse>, Pager.DataProvider<T> {

    /**
     * Previously loaded objects keyed by their id
     */
    private val cachedObjects: MutableMap<String, T> = mutableMapOf()

    override fun provideRequest(pageSize: Int, startIndex: Int): BaseRequest<IdListResponse> {
        // mutableMapOf keeps insertion order, so the entry before startIndex is the object loaded
        // just ahead of that position. With 20 cached and startIndex 20 this is the last key.
        var startId = cachedObjects.entries
            .toList()
            .getOrNull(startIndex - 1)
            ?.key
        if (startId == null && startIndex > 0) {
            // Index out of bounds, continue after the last cached object (null if nothing is cached)
            startId = cachedObjects.entries
                .toList()
                .lastOrNull()
                ?.key
        }

        return indexLessIdDataListResponseProvider.provideRequest(pageSize, startId)
            .transform { response ->
                val previouslyCached = cachedObjects.size
                response.data?.forEach { cachedObjects[it.id] = it }

                // The total is cached plus remaining: 40 cached after the merge and 60 remaining
                // gives 100.
                val mapped: BaseIdDataListAnswer<T> = ContentsIdDataListAnswer<T>(
                    response.data,
                    response.errors,
                    cachedObjects.size + response.remaining,
                    // The data starts at startIndex, or after the last cached object when that is
                    // out of bounds.
                    minOf(startIndex, previouslyCached),
                    response.remaining
                )
                response.contextData?.entries?.forEach {
                    mapped.set(it.key, it.value)
                }
                mapped
            }
    }

    /**
     * Answers only from the cache and skips ids that were never loaded.
     */
    override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        val objects: MutableList<T> = mutableListOf()

        ids.forEach { id ->
            cachedObjects[id]?.let { objects.add(it) }
        }

        return RequestFactory.createResultRequest(objects)
    }

    fun interface IdProvider<T : Identifiable, IdDataListResponse : IdDataProvider.IdDataListResponse<T>> {
        /**
         * Will provide a new request which loads the next ids
         * @param pageSize count of elements which should be returned
         * @param startId next ids after this id OR start from the beginning if null
         */
        fun provideRequest(pageSize: Int, startId: String?): BaseRequest<IdDataListResponse>
    }
}

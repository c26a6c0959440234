package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.TransformRequest
import kotlin.math.max

/**
 * A container for ids which can return a pageable list.
 *
 * @param pageSize          pageSize used while requesting ids.
 * @param maxCount          max count of ids until which the container loads data.
 * @param idRequestBlockSize the count of ids which will be loaded in a single request. (this can be larger than pageSize to avoid more requests while paging up)
 * @param idProvider        provides a request to load ids.
 */
class IdContainer(
    val pageSize: Int,
    private val maxCount: Int,
    private val idRequestBlockSize: Int,
    private val idProvider: Pager.IdProvider<*>
) {

    /**
     * The total count of ids received from the request.
     */
    var totalCount: Int = -1
        /**
         * Stays -1 until the first response is applied. With maxCount > 0 it is capped at
         * maxCount.
         */
        private set

    /**
     * A map which will contain all loaded ids accessible by their page number.
     */
    private val allPageIds: MutableMap<Int, MutableList<String>> = LinkedHashMap()

    /**
     * A response may cover several pages. Each page it touches is replaced whole, and the other
     * loaded pages are kept.
     */
    private fun applyResult(response: IdListResponse) {
        val ids = response.ids

        val responsePages = LinkedHashMap<Int, MutableList<String>>()

        println("Pager - IdProvider: inserting " + ids.size + " ids, pageSize=" + pageSize)
        for (i in ids.indices) {
            val id = ids[i]
            // With pageSize 20, startIndex 40 and 50 ids, the ids fill pages 2 and 3 with 20 each
            // and page 4 with 10.
            val responsePageIndex = (response.startIndex + i) / pageSize

            println("Id at index " + i + " has pageIndex " + responsePageIndex)

            responsePages.getOrPut(responsePageIndex) { mutableListOf() }.add(id)
        }

        // Replace the loaded pages with the ids of this response
        for ((key, value) in responsePages) {
            allPageIds[key] = value
        }

        // Records an empty first page, so getPageIds(0) returns an empty list rather than null.
        if (ids.isEmpty() && response.startIndex == 0) {
            allPageIds[0] = mutableListOf()
        }

        totalCount = if (hasMaxCount()) minOf(maxCount, response.totalCount) else response.totalCount
    }

    /**
     * Provides a request to load a single page with its ids.
     *
     * @param pageIndex the page index which is loaded.
     */
    fun provideRequest(pageIndex: Int): BaseRequest<List<String>> {
        val pageIds = getPageIds(pageIndex)
        // A page that is already loaded is served without a new request.
        val isComplete = pageIds != null &&
            (pageIds.size >= pageSize || (totalCount >= 0 && pageIndex * pageSize + pageIds.size >= totalCount))
        return if (pageIds != null && isComplete) {
            ResultRequest(pageIds)
        } else {
            val index = pageIndex * pageSize
            val idRequestBlockSize = max(pageSize, idRequestBlockSize) // block size should be minimum the pageSize
            // The block is trimmed so it never passes maxCount. With pageSize 20, block 50,
            // maxCount 100 and page 3, index is 60 and size is 40.
            val size = if (hasMaxCount() && index + idRequestBlockSize > maxCount) {
                maxCount - index
            } else {
                idRequestBlockSize
            }
            transform(pageIndex, idProvider.provideRequest(size, index))
        }
    }

    /**
     * A maxCount of zero or less means no limit.
     */
    private fun hasMaxCount(): Boolean = maxCount > 0

    /**
     * Returns a request with the target type.
     *
     * @param pageIndex the index of the requested page.
     * @param request underlying request
     * @return transforming request
     */
    private fun transform(pageIndex: Int, request: BaseRequest<out IdListResponse>): BaseRequest<List<String>> {
        return object : TransformRequest<IdListResponse, List<String>>(request) {
            override fun to(result: IdListResponse): List<String>? {
                // The result must be applied before the page lookup. The page can still be null if
                // the response did not cover it.
                applyResult(result)

                val contextData = result.contextData
                if (contextData != null) {
                    // Context data builds up across responses, and later keys overwrite earlier
                    // ones.
                    this@IdContainer._contextData.putAll(contextData)
                }

                return getPageIds(pageIndex)
            }
        }
    }

    fun getPageIds(pageIndex: Int): List<String>? = allPageIds[pageIndex]

    @Suppress("MemberVisibilityCanBePrivate")
    val contextData: Map<String, Any?>
        get() = _contextData
    private val _contextData = mutableMapOf<String, Any?>()
}

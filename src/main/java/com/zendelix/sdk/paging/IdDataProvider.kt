/*
 * Serves paged data in two steps from one wrapped provider. The id request passes the wrapped
 * response through unchanged and caches each object in its data by id, so null data caches
 * nothing. The data request then answers from that cache alone, which means ids must be loaded
 * before their objects are requested.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

class IdDataProvider<T : Identifiable>(private val idDataListResponseProvider: Pager.IdProvider<IdDataListResponse<T>>) :
    Pager.IdProvider<IdListResponse>,
    Pager.DataProvider<T> {

    private val cachedObjects: MutableMap<String, T> = mutableMapOf()

    override fun provideRequest(pageSize: Int, startIndex: Int): BaseRequest<IdListResponse> {
        return idDataListResponseProvider.provideRequest(pageSize, startIndex)
            .transform { result ->
                result.data?.forEach { cachedObjects[it.id] = it }
                return@transform result
            }
    }

    override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        val objects: MutableList<T> = mutableListOf()

        // Keeps the order of the given ids and silently skips ids that were never cached, so the
        // result can be shorter than the input. A duplicate id adds the same object again.
        ids.forEach { id ->
            cachedObjects[id]?.let { objects.add(it) }
        }

        return RequestFactory.createResultRequest(objects)
    }

    interface IdDataListResponse<T : Identifiable> : IdListResponse {
        val data: List<T>?
        override val errors: List<BaseAnswer.Error>
    }
}

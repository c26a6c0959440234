/*
 * Runs one request, passes its result (null included) to with() to build a second request, and
 * returns that request's result. sync, async and coroutine load follow this order, and the built
 * request is kept so cancel() reaches both.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal abstract class ChainedOptionalRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    private var chainedRequest: BaseRequest<V>? = null

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    /**
     * Receives null when the first request had no result, and returning null makes sync and load
     * return null and async not call the listener.
     */
    abstract fun with(data: T?): BaseRequest<V>?

    override fun cancel() {
        request.cancel()
        chainedRequest?.cancel()
    }

    override fun sync(): V? {
        chainedRequest = with(request.sync())
        return chainedRequest?.sync()
    }

    override fun async(listener: ResultListener<V>?) {
        request.async { data ->
            chainedRequest = with(data)
            chainedRequest?.async(listener)
        }
    }

    inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {

            chainedRequest = with(request.coroutine.load())
            return chainedRequest?.coroutine?.load()
        }

        override fun cancel() {
            request.coroutine.cancel()
            chainedRequest?.coroutine?.cancel()
        }
    }
}

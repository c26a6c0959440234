/*
 * Runs one request and, only when its result is non-null, builds a second request from it with
 * with() and returns that request's result. A null first result gives null in sync, load and async
 * without calling with().
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal abstract class ChainedRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    /**
     * Set only after the first request returns data, so a cancel() before that reaches only the
     * first request.
     */
    private var chainedRequest: BaseRequest<V>? = null

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    abstract fun with(data: T): BaseRequest<V>?

    override fun cancel() {
        request.cancel()
        chainedRequest?.cancel()
    }

    override fun sync(): V? {
        val data = request.sync()
        if (data != null) {
            chainedRequest = with(data)
            return chainedRequest?.sync()
        }

        return null
    }

    override fun async(listener: ResultListener<V>?) {
        request.async { data ->
            if (data != null) {
                chainedRequest = with(data)
                chainedRequest?.async(listener)
            } else {
                // Reports null, so the listener is still called when the chain stops at the first
                // request.
                listener?.onResult(null)
            }
        }
    }

    inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            val data = request.coroutine.load()
            if (data != null) {
                chainedRequest = with(data)
                return chainedRequest?.coroutine?.load()
            }
            return null
        }

        override fun cancel() {
            request.coroutine.cancel()
            chainedRequest?.coroutine?.cancel()
        }
    }
}

/*
 * Wraps a request and maps only non-null values through the abstract to on sync, async and
 * coroutine load; a null value skips to and yields null. Cancel is forwarded to the wrapped
 * request.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal abstract class TransformRequest<T : Any?, V : Any?>(private val request: BaseRequest<T>) : BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    override fun async(listener: ResultListener<V>?) {
        // The listener still receives null when the wrapped result is null.
        request.async { result -> listener?.onResult(result?.let { to(it) } as V) }
    }

    override fun cancel() {
        request.cancel()
    }

    override fun sync(): V? {
        request.sync()?.let {
            return to(it)
        }

        return null as V
    }

    /**
     * Never called with null, so implementations can rely on getting a value.
     */
    abstract fun to(value: T): V?

    inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            val data = request.coroutine.load()
            return if (data != null) this@TransformRequest.to(data) else null as V
        }

        override fun cancel() {
            request.coroutine.cancel()
        }
    }
}

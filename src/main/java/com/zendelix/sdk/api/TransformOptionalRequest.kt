/*
 * Wraps a request and maps its value, null included, through the abstract to on sync, async and
 * coroutine load, while every cancel is forwarded to the wrapped request.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal abstract class TransformOptionalRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    override fun async(listener: ResultListener<V>?) {
        request.async { result: T? ->
            listener?.onResult(to(result))
        }
    }

    override fun cancel() {
        request.cancel()
    }

    override fun sync(): V? {
        return to(request.sync())
    }

    /**
     * Receives null when the wrapped request yields none, so implementations must handle null
     * input and may still return a value for it.
     */
    abstract fun to(value: T?): V?

    inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            return this@TransformOptionalRequest.to(request.coroutine.load())
        }

        override fun cancel() {
            request.coroutine.cancel()
        }
    }
}

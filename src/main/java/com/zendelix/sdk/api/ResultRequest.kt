/*
 * Returns a fixed value or the output of a Block from sync, async and coroutine load, with all
 * three gated by one shared cancelled flag that both cancel methods set.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * Simple [BaseRequest] that takes a result (or a lazily computed one) and makes it available.
 *
 * @see [RequestFactory.createResultRequest] | [RequestFactory.createLazyResultRequest]
 */
internal class ResultRequest<T> : BaseRequest<T> {

    /**
     * Each constructor sets exactly one of result and lazyResult; the other stays null.
     */
    private var result: T?
    private var lazyResult: Block<T>?
    private var cancelled = false

    override val coroutine: CoroutineAccess<T> = CoroutineAccessImpl()

    constructor(result: T?) {
        this.result = result
        this.lazyResult = null
        this.cancelled = false
    }

    constructor(lazyResult: Block<T>) {
        this.result = null
        this.lazyResult = lazyResult
        this.cancelled = false
    }

    override fun async(listener: ResultListener<T>?) {
        if (!cancelled && listener != null) {
            // The listener is called before async returns; a cancelled request or a null listener
            // gets nothing. If the block returns null, the null result field is delivered.
            listener.onResult(lazyResult?.get() ?: result as T)
        }
    }

    override fun cancel() {
        cancelled = true
    }

    override fun sync(): T {
        return if (cancelled) {
            // After cancel, null is returned whatever T is.
            null as T
        } else {
            lazyResult?.get() ?: result as T
        }
    }

    inner class CoroutineAccessImpl : CoroutineAccess<T> {

        override suspend fun load(): T {
            return if (cancelled) {
                null as T
            } else {
                lazyResult?.get() ?: result as T
            }
        }

        override fun cancel() {
            // Shares the outer flag, so cancelling through the coroutine also stops sync and
            // async.
            cancelled = true
        }
    }
}

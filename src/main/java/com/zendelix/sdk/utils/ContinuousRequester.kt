package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest

/**
 * Keeps one request running for a query that keeps changing, as while typing or moving the map: a
 * new query cancels the running request, and only the result of the latest one reaches its
 * listener (null results as [Listener.onError]).
 */
public abstract class ContinuousRequester<Q, R> {

    public interface Listener<R> {
        public fun onUpdate(result: R?)
        public fun onError()
    }

    private var running: BaseRequest<R>? = null
    private var lastQuery: Q? = null

    /** Whether the query can be sent at all. */
    protected abstract fun accepts(query: Q): Boolean

    protected abstract fun request(query: Q): BaseRequest<R>

    /** Sends the query; gives false, with nothing left running, when the query is not accepted. */
    public fun query(query: Q, listener: Listener<R>): Boolean = query(query, { true }, listener)

    /** Sends the query only when [shouldRequest] accepts the change from the last query sent; gives whether a request is running. */
    public fun query(query: Q, shouldRequest: (Q?) -> Boolean, listener: Listener<R>): Boolean {
        if (!accepts(query)) {
            cancel()
            return false
        }
        if (!shouldRequest(lastQuery)) return running != null
        cancel()
        lastQuery = query
        val request = request(query)
        running = request
        request.async { result ->
            if (running === request) {
                running = null
                if (result == null) listener.onError() else listener.onUpdate(result)
            }
        }
        return true
    }

    public fun cancel() {
        running?.cancel()
        running = null
    }
}

/*
 * Runs a second request built from the first request's result, then delivers both results
 * together.
 */
@file:JvmName("RequestChainKt")
package app.extensions

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.transform

/**
 * Chain two [BaseRequest]s together a la CompletableFuture#thenCompose().
 */
fun <T, V> BaseRequest<T>.chainRequest(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(previousResult: T): BaseRequest<Pair<T, V>> {
            // Pairs the earlier result with the generated request's result.
            return generator(previousResult).transform { Pair(previousResult, it) }
        }
    }
}

package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest

/**
 * Chains this request with the next one given by the [generator] callback.
 */
public fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<V> =
    object : ChainedRequest<T, V>(this) {
        // The generator receives the first request's result, and the request it returns produces
        // the final result.
        override fun with(t: T): BaseRequest<V> {
            return generator(t)
        }
    }

/**
 * Chains this request with the next one given by the [generator] callback and combines their
 * results.
 */
public fun <V, T> BaseRequest<T>.chainCombine(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> =
    object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(t: T): BaseRequest<Pair<T, V>> {
            // Pairs both results: a first result 1 and a second result "a" give (1, "a").
            return generator(t).transform { Pair(t, it) }
        }
    }

/**
 * Chains this request with the next one given by the [generator] callback and combines their
 * results if optional (not null).
 */
public fun <V, T> BaseRequest<T>.chainCombineOptional(generator: (T) -> BaseRequest<V?>): BaseRequest<Pair<T, V?>> =
    object : ChainedOptionalRequest<T, Pair<T, V?>>(this) {
        override fun with(t: T?): BaseRequest<Pair<T, V?>> {
            // The second result may be null, so the pair's second element is nullable.
            return generator(t as T).transform { Pair(t, it) }
        }
    }

/**
 * Chains this request with the next one given by the [generator] callback if this one will be
 * successful.
 */
public fun <V, T> BaseRequest<T?>.chainOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<V> =
    object : ChainedOptionalRequest<T?, V>(this) {
        // The generator also gets a null result, so it can fall back to another request.
        override fun with(t: T?): BaseRequest<V> {
            return generator(t)
        }
    }

/**
 * Transforms this request result by executing [generator] without making another request.
 */
public fun <V, T> BaseRequest<T>.transform(generator: (T) -> V): BaseRequest<V> =
    object : TransformRequest<T, V>(this) {
        // The generator runs only on the existing result, so no additional request is made.
        override fun to(t: T): V {
            return generator(t)
        }
    }

/**
 * Transforms this request result if it is available (not null) by executing [generator] without
 * making another request.
 */
public fun <V, T> BaseRequest<T>.transformOptional(generator: (T) -> V): BaseRequest<V> =
    object : TransformOptionalRequest<T, V>(this) {
        // The generator returns a non-null V, but the wrapped request is typed V?.
        override fun to(t: T?): V? {
            return t?.let(generator)
        }
    }

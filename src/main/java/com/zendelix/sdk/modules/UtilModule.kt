package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.coroutine.CachingOptions
import java.io.InputStream
import okhttp3.Request

/** Helpers that run work on the SDK's dispatchers. */
public interface UtilModule : BaseModule {
    /** Runs [block] on the work dispatcher. */
    public fun <T> block(block: Block<T>): BaseRequest<T>

    /** Runs [request], then [block] on its result, both on the work dispatcher. */
    public fun <T, V> after(request: BaseRequest<T>, block: (T) -> V?): BaseRequest<V>

    /** The body of [request] as a stream, through the configured request delegate and caches. */
    public fun inputStream(request: Request): BaseRequest<InputStream?>
    public fun inputStream(request: Request, cachingOptions: CachingOptions?): BaseRequest<InputStream?>

    /** Runs the requests one after the other and collects their results, skipping failed ones. */
    public fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>>

    /** An id of this installation, made once and kept in the data store. */
    public fun uniqueDeviceId(): String

    /** Posts a mail to the developers to the API server's mail endpoint; the answer is its JSON reply. */
    public fun sendDevMail(from: String, to: String, subject: String, body: String): BaseRequest<ObjectNode?>
}

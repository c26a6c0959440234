/*
 * Implements the util module on top of the request factories of BaseApiX. Blocks become block
 * requests, stream reads become HTTP stream requests with optional caching options, and the
 * developer mail is sent as a JSON POST. after and iterativeResults wrap other requests in a new
 * block that calls sync() on them only when that block runs.
 */
package com.zendelix.sdk.api.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.UtilModule
import java.io.InputStream
import java.util.UUID
import okhttp3.Request

internal class UtilImpl(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), UtilModule {

    override fun <T> block(block: Block<T>): BaseRequest<T> = createBlockRequest(block)

    /**
     * If the first request's result is null, block is not called and the new request's result is
     * null.
     */
    override fun <T, V> after(request: BaseRequest<T>, block: (T) -> V?): BaseRequest<V> =
        createBlockRequest { request.sync()?.let(block) }

    override fun inputStream(request: Request): BaseRequest<InputStream?> = inputStream(request, null)

    override fun inputStream(request: Request, cachingOptions: CachingOptions?): BaseRequest<InputStream?> =
        createHttpStreamRequest(request, cachingOptions)

    /**
     * Runs the requests in list order, one sync() at a time, and drops null results, so two nulls
     * among five requests give a list of three.
     */
    override fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>> =
        createBlockRequest { requests.mapNotNull { it.sync() } }

    /**
     * Synchronized on this instance so two first calls can't both miss the stored value and each
     * save a different UUID; later calls read the saved one.
     */
    @Synchronized
    override fun uniqueDeviceId(): String =
        getValue(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also { setValue(KEY_DEVICE_ID, it) }

    override fun sendDevMail(from: String, to: String, subject: String, body: String): BaseRequest<ObjectNode?> {
        val json = ObjectMappers.getSharedMapper().createObjectNode()
            .put("from", from).put("to", to).put("subject", subject).put("body", body)
        // The POST goes to the "mail" path under the base URI, and the reply is parsed as a JSON
        // object with caching turned off by the DONT_CACHE policy.
        return createRequest(createHttpPost(getBaseUriBuilder().appendPath("mail"), json), object : TypeReference<ObjectNode>() {},
            CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build())
    }

    private companion object {
        const val KEY_DEVICE_ID = "uniqueDeviceId"
    }
}

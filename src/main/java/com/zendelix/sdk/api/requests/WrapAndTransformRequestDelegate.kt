package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * In this [RequestDelegate], every request will be customized and passed to the [wrappedRequestDelegate].
 * So you can provide a class that enhances each request with, for example, new headers. On response it is
 * the same but the given response can be customized.
 *
 * It is recommend to use a single [RequestTransformer] to modify either a request or a response. It is also
 * possible to combine multiple [RequestTransformer] objects.
 */
class WrapAndTransformRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate,
    requestTransformers: List<RequestTransformer>
) : OARequestDelegate {

    /**
     * You can manipulate every request and/or response with a [RequestTransformer].
     * All created modifications are respected in every next [RequestTransformer].
     *
     */
    interface RequestTransformer {

        /**
         * Both defaults return their input, so a transformer overrides only the side it changes.
         */
        fun transform(oa: OAX, request: Request): Request = request

        fun transform(oa: OAX, response: Response): Response = response

    }

    private var oa: OAX? = null

    private val requestTransformers: List<RequestTransformer> = CollectionUtils.safeCopy(requestTransformers)

    @Throws(IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        // Until setOA has been called, all transformers are skipped and the request goes straight
        // to the wrapped delegate.
        val oa = oa ?: return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)

        // Transformers run in list order, and each one receives the previous one's output.
        val requestWithHeader = requestTransformers.fold(request) { transformedRequest, requestTransformer ->
            requestTransformer.transform(oa, transformedRequest)
        }

        // When the wrapped delegate returns null, no response transformer runs.
        val response = wrappedRequestDelegate.request(requestHandler, requestWithHeader, cachingOptions) ?: return null

        // Responses pass through the transformers in the same order as requests, not in reverse.
        return requestTransformers.fold(response) { transformedResponse, requestTransformer ->
            requestTransformer.transform(oa, transformedResponse)
        }
    }

    override fun setOA(oa: OAX) {
        this.oa = oa
        // Forwarding setOA lets a nested OA-aware delegate receive the same instance.
        if (this.wrappedRequestDelegate is OARequestDelegate) {
            this.wrappedRequestDelegate.setOA(oa)
        }
    }
}

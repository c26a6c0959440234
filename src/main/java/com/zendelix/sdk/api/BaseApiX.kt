/*
 * Extends BaseApi for modules built on OAX and adds requests that hand back the raw HTTP response
 * body as an InputStream instead of parsed objects. The stream passes through StreamObjectParser,
 * which wraps it in a one-element StreamWrapper, and RequestFactory.createSingleResultRequest then
 * reduces that list to one nullable stream.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import java.io.InputStream
import okhttp3.Request

public abstract class BaseApiX(oa: OAX, configuration: Configuration) :
    BaseApi(oa, configuration) {

    fun getOAX(): OAX {
        // The cast cannot fail, because the constructor accepts only an OAX and passes it on as
        // oa.
        return super.getOA() as OAX
    }

    /**
     * Check <code>createHttpStreamRequest(baseApi: BaseApi, request: Request, cachingOptions: CachingOptions?)</code>
     * for details.
     *
     * @param request http request
     * @param cachingOptions caching options, or null for the default ones
     * @return stream request
     */
    fun createHttpStreamRequest(request: Request, cachingOptions: CachingOptions?): BaseRequest<InputStream?> {
        // Null options are replaced with this module's defaults before delegating to the companion
        // factory.
        return createHttpStreamRequest(this, request, cachingOptions ?: defaultCachingOptions)
    }

    public class StreamWrapper(private val inputStream: InputStream) :
        ApiResponse<InputStream> {
        override fun get(): List<InputStream> {
            return CollectionUtils.wrap(inputStream)
        }
    }

    public class StreamObjectParser : ObjectParser<StreamWrapper> {
        override fun parse(inputStream: InputStream?): StreamWrapper? {
            // A null stream gives a null response rather than an empty wrapper.
            return inputStream?.let { StreamWrapper(it) }
        }
    }

    companion object {
        @JvmStatic
        fun createHttpStreamRequest(
            baseApi: BaseApi,
            request: Request,
            cachingOptions: CachingOptions?
        ): BaseRequest<InputStream?> {
            val apiRequest: ApiRequest<InputStream, StreamWrapper> = ApiRequest<InputStream, StreamWrapper>(
                baseApi,
                baseApi.httpClient,
                listOf(request),
                baseApi.configuration.requestDelegate,
                cachingOptions
                    ?: baseApi.defaultCachingOptions,
                StreamObjectParser()
            )
            return RequestFactory.createSingleResultRequest(apiRequest)
        }
    }
}

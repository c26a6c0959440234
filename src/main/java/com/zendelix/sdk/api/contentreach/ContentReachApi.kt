/*
 * Tracks content reach aspects by posting them to the backend, and loads reach reports through an
 * optional configured data source with a remote fallback. track keeps only valid aspects, converts
 * them to a JSON array with the shared validating mapper, and wraps a POST to tracing/aspect in a
 * single-result request. loadReport first asks configuration.contentReachDataSource, handing it
 * the inner RemoteDataSource; when no data source is configured or it yields no report, the remote
 * source loads the report itself. RemoteDataSource sends a GET to reach/{id} only for all-digit
 * ids.
 */
package com.zendelix.sdk.api.contentreach

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.objects.Response
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import okhttp3.Request

class ContentReachApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ContentReachModule {

    private val remoteDataSource: RemoteDataSource = RemoteDataSource()

    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean> {
        // An empty list returns a ready false result without any network call.
        if (aspects.isEmpty()) {
            return ResultRequest(false)
        }

        // If every aspect is invalid, conversion still gives an empty array node, which passes the
        // isArray check below and is posted.
        val request = aspects
            .filter { it.isValid }
            .let {
                // A conversion error is printed and turned into null, so the chain ends and track
                // returns false.
                try {
                    ObjectMappers.getSharedValidatingMapper().convertValue(it, JsonNode::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            ?.takeIf { it.isArray }
            ?.let { jsonNode ->
                createBaseRequest(
                    createContentReachAspectsRequest(jsonNode),
                    object : TypeReference<Response<Boolean>>() {},
                    defaultCachingOptions
                )
            }
            ?.let { RequestFactory.createSingleResultRequest(it) }

        // Null here means the conversion failed or did not produce an array.
        return request
            ?: ResultRequest(false)
    }

    override fun loadReport(id: String): BaseRequest<ContentReachReport?> {
        return loadReport(id, null)
    }

    override fun loadReport(id: String, options: CachingOptions?): BaseRequest<ContentReachReport?> {
        // A non-null report from the configured source is wrapped as a ready result; a null report
        // triggers a remote load with no source passed in.
        return configuration.contentReachDataSource?.loadReport(remoteDataSource, id, options)?.chainOptional { result ->
            result?.let { RequestFactory.createResultRequest(it) }
                ?: remoteDataSource.loadReport(null, id, options)
        } ?: remoteDataSource.loadReport(null, id, options)
    }

    private fun createContentReachAspectsRequest(
        jsonNode: JsonNode,
    ): Request {
        val builder = getBaseUriBuilder()
            .appendPath("tracing")
            .appendPath("aspect")

        // The POST body is the aspect array itself.
        return createHttpPost(builder, jsonNode)
    }

    private fun createReachesRequest(
        id: String,
    ): Request {
        val builder = getBaseUriBuilder()
            .appendPath("reach")
            .appendPath(id)

        return createHttpGet(builder)
    }

    /**
     * The getter builds new options on each access, with a max-stale of 900 and background
     * updating; track uses them for its POST.
     */
    override val defaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()
        }

    /**
     * Inner class, so it can use the outer API's request builders and base URI.
     */
    inner class RemoteDataSource : ContentReachModule.DataSource {

        /**
         * The source parameter is not used here.
         */
        override fun loadReport(
            source: ContentReachModule.DataSource?,
            id: String,
            options: CachingOptions?,
        ): BaseRequest<ContentReachReport?> {

            // Only numeric ids can be loaded from remote
            if (!id.matches(Regex("[0-9]+"))) {
                // For example, "12a" or an empty id returns a ready null result and sends no
                // request.
                return ResultRequest(null)
            }

            return createBaseRequest(
                createReachesRequest(id),
                object : TypeReference<Response<ContentReachReport>>() {},
                options
            )
                .let { RequestFactory.createSingleResultRequest(it) }
        }
    }
}

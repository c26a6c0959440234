/*
 * Finds objects near a query's object. Ids are fetched first; the snippet and detailed lookups
 * page through those ids and load the objects from the contents module. A configured nearby data
 * source gets the first chance to answer and receives the remote source so it can delegate. When
 * it returns no request or a null result, the remote HTTP request is used instead.
 */
package com.zendelix.sdk.api.nearby

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

public class NearbyApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa = oa, configuration = configuration), NearbyModule {

    /**
     * Handed to the configured data source as a delegate; it is an inner class so it can use this
     * API's request builders.
     */
    private val remoteDataSource = RemoteDataSource()

    override fun findIds(query: NearbyQuery): BaseRequest<IdListResponse> {
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findIds(
        query: NearbyQuery,
        options: CachingOptions?,
    ): BaseRequest<IdListResponse> {
        // If no data source is configured, the remote request is used directly. If the data
        // source's request yields null, the chained block issues the remote request with a null
        // source. A non-null result is wrapped in a ready result request.
        return configuration.nearbyDataSource?.let { dataSource ->
            dataSource.findIds(source = remoteDataSource, query = query, options = options)
                ?.chainOptional { result ->
                    result?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.findIds(source = null, query = query, options = options)
                }
        } ?: remoteDataSource.findIds(source = null, query = query, options = options)
    }

    override fun findOoiSnippets(
        query: NearbyQuery,
        options: CachingOptions?,
    ): PageableRequest<OoiSnippet> {
        // Each page calls findIds with a block query whose count and startIndex are rewritten by
        // newBlockQuery, then loads snippets for the returned ids.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadOoiSnippets(it, options) },
            { blockCount, startIndex -> findIds(query.newBlockQuery(blockCount, startIndex), options) }
        )
    }

    override fun findOois(
        query: NearbyQuery,
        options: CachingOptions?,
    ): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadOois(it, options) },
            { blockCount, startIndex -> findIds(query.newBlockQuery(blockCount, startIndex), options) }
        )
    }

    /**
     * Builds fresh options on every access, allowing cached answers up to 900 seconds old while
     * refreshing in the background.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60) // 15 minutes
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    internal inner class RemoteDataSource : NearbyModule.DataSource {

        // Regex.matches needs the whole id to be digits, so "12345" passes while "12a" returns a
        // null result with no network call.
        override fun findIds(
            source: NearbyModule.DataSource?,
            query: NearbyQuery,
            options: CachingOptions?,
        ): BaseRequest<IdListResponse> {
            // This endpoint only supports numeric ids
            return if (Regex("[0-9]+").matches(query.id)) {
                createNearbyContentRequest(query)
                    .let { createBaseRequest(it, object : TypeReference<IdListAnswer>() {}, options) }
                    .let { RequestFactory.createSingleResultRequest(it) }
                    .transform { it } // Workaround to cover the generic variance
            } else {
                ResultRequest(null)
            }
        }
    }

    private fun createNearbyContentRequest(query: NearbyQuery): Request {
        // Builds the path as type, id, "nearby", then the comma-joined categories; for example,
        // categories ["1","2"] become the segment "1,2".
        return query.appendAsParams(
            getBaseUriBuilder(true)
                .appendPath(query.type.mRawValue)
                .appendPath(query.id)
                .appendPath("nearby")
                .appendPath(UriBuilder.joinTokens(",", query.categories))
        ).let { urlBuilder -> createHttpGet(urlBuilder) }
    }

    /**
     * Each access fetches the contents module and overwrites its configuration with this API's, so
     * object loads share the same configuration.
     */
    private val contentsModule: ContentsModule
        get() = getOA().contents()
            .apply { this.configuration = this@NearbyApi.configuration }
}

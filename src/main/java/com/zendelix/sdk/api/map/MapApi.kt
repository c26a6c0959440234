/*
 * Builds GET requests for the map endpoints under platform/map from a MapQuery's parameters and
 * returns them as BaseRequest results. Each load method without options calls its overload with
 * null caching options. The alerts, dradezo and interactiveElements endpoints are decoded as a
 * single IdListAnswer. Alerts, audio guides and interactive element snippets chain on that id
 * request and then load the full objects or snippets for those ids through getOA().contents().
 * Image and webcam snippets are decoded directly from their own endpoints as lists.
 */
package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.TimestampObjectCache
import okhttp3.Request

public class MapApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), MapModule {

    private fun createAlertsRequest(query: MapQuery): Request {
        // query.appendAsParams adds the query's parameters to the path. MapQuery.build rejects a
        // query without a bounding box, so each request carries bbox. A box from latitude 47,
        // longitude 11 to latitude 48, longitude 12 goes out as the values 11.0, 47.0, 12.0, 48.0,
        // in that order.
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder(false)
                    .appendPath("platform")
                    .appendPath("map")
                    .appendPath("alerts")
            )
        )
    }

    private fun createAudioGuidesRequest(query: MapQuery): Request {
        // This is the request used for audio guides, but the path segment is dradezo, not a name
        // with audio in it.
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder(false)
                    .appendPath("platform")
                    .appendPath("map")
                    .appendPath("dradezo")
            )
        )
    }

    private fun createImagesRequest(query: MapQuery): Request {
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder(false)
                    .appendPath("platform")
                    .appendPath("map")
                    .appendPath("images")
            )
        )
    }

    private fun createInteractiveElementsRequest(query: MapQuery): Request {
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder(false)
                    .appendPath("platform")
                    .appendPath("map")
                    .appendPath("interactiveElements")
            )
        )
    }

    private fun createWebcamsRequest(query: MapQuery): Request {
        return createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder(false)
                    .appendPath("platform")
                    .appendPath("map")
                    .appendPath("webcams")
            )
        )
    }

    /**
     * The getter builds a new CachingOptions on every read, with maxStale 1800 and the UPDATE
     * policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    public override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAlerts(query, null)
    }

    public override fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAlertsIds(query, null)
    }

    override fun loadAlertsIds(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // createBaseRequest turns Response<T> into a list request. createSingleResultRequest
        // reduces that list to one IdListAnswer. The identity transform passes that answer on
        // unchanged.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAlertsRequest(query),
                object : TypeReference<Response<IdListAnswer>>() {},
                options
            )
        ).transform { it }
    }

    override fun loadAlerts(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<List<OoiDetailed>> {
        // The detail load starts only after the id list has arrived, so the ids it uses are the
        // ones this query returned.
        return loadAlertsIds(query, options)
            .chain { idListResponse ->
                (options?.objectCache as? TimestampObjectCache)
                    ?.provideIdListResponse(idListResponse)
                // This hands the id list to the object cache before loading the objects. The safe
                // cast skips this step when no options are given or when the cache is not a
                // TimestampObjectCache. With no options, only the id request gets null options;
                // loadOois receives no caching options at all.
                getOA().contents().loadOois(idListResponse.ids)
            }
    }

    public override fun loadDradeZoIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadDradeZoIds(query, null)
    }

    override fun loadDradeZoIds(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // This has the same single-result decoding as loadAlertsIds, but goes to the dradezo
        // endpoint.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAudioGuidesRequest(query),
                object : TypeReference<Response<IdListAnswer>>() {},
                options
            )
        ).transform { it }
    }

    public override fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAudioGuides(query, null)
    }

    override fun loadAudioGuides(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<List<OoiDetailed>> {
        // This follows the same id-then-detail pattern as loadAlerts, with the dradezo
        // endpoint.
        return loadDradeZoIds(query, options)
            .chain { idListResponse ->
                (options?.objectCache as? TimestampObjectCache)
                    ?.provideIdListResponse(idListResponse)
                getOA().contents().loadOois(idListResponse.ids)
            }
    }

    public override fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>> {
        return loadImageSnippets(query, null)
    }

    override fun loadImageSnippets(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<List<ImageSnippet>> {
        // No single-result wrapper is used here, so every ImageSnippet in the response becomes an
        // element of the returned list. Paging follows only the query's count and startIndex.
        return createBaseRequest(
            createImagesRequest(query),
            object : TypeReference<Response<ImageSnippet>>() {},
            options
        )
    }

    public override fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadInteractiveElementIds(query, null)
    }

    override fun loadInteractiveElementIds(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // This has the same single-result decoding as the other id loaders, on the
        // interactiveElements endpoint.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createInteractiveElementsRequest(query),
                object : TypeReference<Response<IdListAnswer>>() {},
                options
            )
        ).transform { it }
    }

    public override fun loadInteractiveElementSnippets(query: MapQuery): BaseRequest<List<OoiSnippet>> {
        return loadInteractiveElementSnippets(query, null)
    }

    override fun loadInteractiveElementSnippets(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<List<OoiSnippet>> {
        // This is the same id-then-load chain as alerts, except that it fetches snippets through
        // loadOoiSnippets rather than detailed objects.
        return loadInteractiveElementIds(query, options)
            .chain { idListResponse ->
                (options?.objectCache as? TimestampObjectCache)
                    ?.provideIdListResponse(idListResponse)
                // Only the ids are passed on, so the snippets depend on what loadOoiSnippets does
                // with them. The caching options are not forwarded to that call.
                getOA().contents().loadOoiSnippets(idListResponse.ids)
            }
    }

    public override fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>> {
        return loadWebcamSnippets(query, null)
    }

    override fun loadWebcamSnippets(
        query: MapQuery,
        options: CachingOptions?
    ): BaseRequest<List<WebcamSnippet>> {
        // Like the image snippets, each WebcamSnippet in the response becomes one list element,
        // and no id step or object cache is involved.
        return createBaseRequest(
            createWebcamsRequest(query),
            object : TypeReference<Response<WebcamSnippet>>() {},
            options
        )
    }

}

/*
 * Converts tracks to and from GPX for a signed-in user. importTrack wraps GPX data in a JSON body
 * and POSTs it to tour/gpxToTrack. exportTrack GETs {type}/{id}/export/gpx for the types that
 * support it. Both run inside createSessionBasedRequest, whose session token fills the request
 * headers. Both take a single result from a list-typed response.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

internal class CommunityGPXApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityGPXModule {

    /**
     * maxStale is 5 * 60 = 300 with the UPDATE policy, and stale data is not returned before
     * failing.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .maxStale(5 * 60)
        .policy(CachingOptions.Policy.UPDATE)
        .allowStaleDataBeforeFailing(false)
        .build()

    /**
     * The first path segment is the type's raw value, so an id of 7 gives <base>/<raw
     * type>/7/export/gpx.
     */
    internal fun createExportTrackRequest(
        backendId: String,
        accessToken: String?,
        type: OoiType,
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(backendId)
            .appendPath("export")
            .appendPath("gpx")
        return createHttpGet(uriBuilder, RequestFactory.createHeaders(accessToken))
    }

    /**
     * The path is fixed to tour, whatever the body says; the caller builds the body.
     */
    private fun createImportTrackRequest(
        nodeData: ObjectNode,
        accessToken: String?,
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("tour")
            .appendPath("gpxToTrack")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(accessToken), nodeData)
    }

    override fun importTrack(gpxData: GPXData): BaseRequest<CommunityResult<ObjectNode>> =
        importTrack(gpxData, null)

    override fun exportTrack(id: String, type: OoiType): BaseRequest<CommunityResult<GPXData>> =
        exportTrack(id, type, null)

    override fun importTrack(
        gpxData: GPXData,
        options: CachingOptions?
    ): BaseRequest<CommunityResult<ObjectNode>> {
        // The node comes from the shared mapper: gpxData is serialized as a POJO under "gpxData",
        // and "type" is always the TOUR raw value.
        val jsonBodyObject = ObjectMappers.getSharedMapper().createObjectNode()
        jsonBodyObject.putPOJO("gpxData", gpxData)
        jsonBodyObject.put("type", OoiType.TOUR.mRawValue)

        // The body is built outside the lambda, and only the session's token is used from within
        // it.
        return RequestFactory.createSessionBasedRequest(getOA()) { accessToken ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createImportTrackRequest(jsonBodyObject, accessToken.token),
                    object : TypeReference<List<ObjectNode>>() {},
                    options
                )
            )
        }
    }

    override fun exportTrack(
        id: String,
        type: OoiType,
        options: CachingOptions?
    ): BaseRequest<CommunityResult<GPXData>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { accessToken ->
            when (type) {
                // Only TRACK, TOUR and POI cause an HTTP call; any other type yields a
                // ResultRequest holding null, still inside the session wrapper.
                OoiType.TRACK, OoiType.TOUR, OoiType.POI -> {
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createExportTrackRequest(
                                id, accessToken.token, type
                            ),
                            object : TypeReference<List<GPXData>>() {},
                            options
                        )
                    )
                }
                else -> ResultRequest<GPXData>(null)
            }
        }
    }
}

/*
 * Moves GPX track data in and out. exportTrack turns an object, named by id and OoiType, into
 * GPXData, and importTrack sends GPXData and gets back an untyped Jackson ObjectNode. Each call
 * has a twin that also takes a nullable CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType

interface CommunityGPXModule : BaseModule {

    fun exportTrack(
        id: String,
        ooiType: OoiType
    ): BaseRequest<CommunityResult<GPXData>>

    fun exportTrack(
        id: String,
        ooiType: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<GPXData>>

    fun importTrack(
        gpxData: GPXData
    ): BaseRequest<CommunityResult<ObjectNode>>

    fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<ObjectNode>>
}

/*
 * Builds GET requests for contents/{type}/{id}/availability and turns each into a BaseRequest
 * whose JSON body is read as a list of Availability. The two-argument loadAvailabilities forwards
 * to the three-argument one with null options, which builds the URL and hands it to
 * createBaseRequest; defaultCachingOptions gives this module its own cache settings.
 */
package com.zendelix.sdk.api.contents.availability

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

internal class ContentsAvailabilityApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    ContentsAvailabilityModule {

    // GET contents/{type}/{id}/availability
    private fun createAvailabilityRequest(ooiId: String, type: OoiType): Request =
        getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(type.mRawValue)
            .appendPath(ooiId)
            .appendPath("availability")
            .let { createHttpGet(it) }

    override fun loadAvailabilities(
        ooiId: String,
        ooiType: OoiType,
    ): BaseRequest<List<Availability>> =
        loadAvailabilities(ooiId, ooiType, null)

    /**
     * The anonymous TypeReference subclass keeps the generic List<Availability> type at runtime,
     * which a plain class literal would lose, so each array element is decoded as an Availability.
     */
    override fun loadAvailabilities(
        ooiId: String,
        ooiType: OoiType,
        options: CachingOptions?,
    ): BaseRequest<List<Availability>> =
        createAvailabilityRequest(ooiId, ooiType)
            .run { createBaseRequest(this, object : TypeReference<List<Availability>>() {}, options) }

    override val defaultCachingOptions: CachingOptions get() =
        CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
}

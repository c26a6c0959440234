/*
 * Creates share links for content and loads shared content by its share token. Link creation works
 * whether or not a session exists, and it passes a token only when one is available. Loading a
 * shared object goes through a derived contents module that carries the share token and delegates
 * to its normal object load. Shorter overloads fill in a null type and null caching options before
 * reaching the full method.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.mutate
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CommunityShareApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    CommunityShareModule {

    /**
     * The ID is appended as the final path segment after link/share; the token may be null when
     * there is no session.
     */
    private fun createShareLinkRequest(id: String, token: String?): Request {
        val uri: UriBuilder = getBaseUriBuilder()
            .appendPath("link")
            .appendPath("share")
            .appendPath(id)
        return createHttpGet(uri, RequestFactory.createHeaders(token))
    }

    override fun link(id: String): BaseRequest<ShareableObject> {
        return link(id, null)
    }

    override fun load(id: String, shareKey: String): BaseRequest<OoiDetailed> {
        return load(id, shareKey, null)
    }

    /**
     * The optional session variant lets a link request go out without a session, in which case
     * session?.token passes null to the header builder.
     */
    override fun link(id: String, options: CachingOptions?): BaseRequest<ShareableObject> {
        return RequestFactory
            .createOptionalSessionBasedRequest(getOA()) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createShareLinkRequest(id, session?.token),
                        object : TypeReference<ShareableObject>() {},
                        options
                    )
                )
            }
    }

    override fun load(id: String, type: OoiType?, shareKey: String): BaseRequest<OoiDetailed> {
        return load(id, type, shareKey, null)
    }

    /**
     * The caller's options go both to the derived module through mutate and to its loadOoi call;
     * type may be null.
     */
    override fun load(
        id: String,
        type: OoiType?,
        shareToken: String,
        options: CachingOptions?
    ): BaseRequest<OoiDetailed> {
        // Loads through a contents module that sends the share token as query parameter
        return getOA().contents().mutate(
            null,
            mapOf("share" to shareToken),
            options,
            true
        )
            .loadOoi(id, type, options)
    }

    /**
     * Forwards with a null type, so only the ID and the share token identify the object.
     */
    override fun load(id: String, shareToken: String, options: CachingOptions?): BaseRequest<OoiDetailed> {
        return load(id, null, shareToken, options)
    }

    /**
     * Builds a new options object on each access without setting any builder values.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder().build()
    }
}

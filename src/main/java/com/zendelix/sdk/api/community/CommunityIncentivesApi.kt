/*
 * Fetches the signed-in user's profile banners from user/profile/banner inside a session,
 * optionally for one version through the "v" query parameter. Caching is off by default. Unlike
 * the single-result requests in the other APIs, the whole decoded list of ProfileBanner is the
 * result.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CommunityIncentivesModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import okhttp3.Request

internal class CommunityIncentivesApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration),
    CommunityIncentivesModule {

    /**
     * DONT_CACHE is the default, so banners are fetched fresh unless the caller passes other
     * options.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()
    }

    private fun createProfileBannersRequest(accessToken: String?, version: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("banner")

        // A null version leaves out the "v" parameter entirely rather than sending an empty one.
        if (version != null) {
            uriBuilder.appendQueryParameter("v", version)
        }

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(accessToken))
    }

    override fun profileBanners(version: String?): BaseRequest<CommunityResult<List<ProfileBanner>>> {
        return profileBanners(version, null)
    }

    override fun profileBanners(
        version: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<List<ProfileBanner>>> {
        // The base request is returned without createSingleResultRequest, so the result is the
        // full List<ProfileBanner>.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val accessToken = session.token
            createBaseRequest(
                createProfileBannersRequest(accessToken, version),
                object : TypeReference<List<ProfileBanner>>() {},
                cachingOptions
            )
        }
    }
}

package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

/**
 * Banners are looked up per user ID. The list of ProfileBanner arrives wrapped in CommunityResult,
 * so callers unwrap it before reading the banners.
 */
public interface CommunityIncentivesModule : BaseModule {

    /**
     * Loads the incentive profile banners for the given user.
     */
    public fun profileBanners(userId: String?): BaseRequest<CommunityResult<List<ProfileBanner>>>

    /**
     * Loads the incentive profile banners for the given user.

     * @param cachingOptions The caching options to use.
     */
    public fun profileBanners(
        userId: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<List<ProfileBanner>>>
}

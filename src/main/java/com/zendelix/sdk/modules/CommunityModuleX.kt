package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * The community module with the app's additions: incentives, the CMS requests and the ViewRanger
 * account merge.
 */
interface CommunityModuleX : CommunityModule {

    fun incentives(): CommunityIncentivesModule

    fun cms(): CmsCommunityAddonModule

    fun getViewrangerMergeUrl(
        navigation: Boolean,
        vrToken: String,
        enableSso: Boolean,
        imports: Set<@JvmSuppressWildcards SingleSignOnProvider>?
    ): BaseRequest<String>
}

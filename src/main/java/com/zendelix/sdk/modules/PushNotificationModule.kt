/*
 * Declares a module with a single call that sends a Firebase device token and returns a request
 * yielding a CommunityResult of Boolean.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.CommunityResult

public interface PushNotificationModule : BaseModule {

    /**
     * Sends a Firebase device token.
     */
    public fun sendFirebaseToken(token: String): BaseRequest<CommunityResult<Boolean>>
}

package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.mutate
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.community.authentication.Session

internal class OoisWithTokenRequestProvider(
    private val editable: Boolean,
    private val provider: CommunitySynchronizationApi.OoiRequestProvider,
    private val api: CommunitySynchronizationApi,
    private val ids: List<String>,
) : (Session) -> BaseRequest<*> {
    /**
     * Builds the request from a contents API copy that sends the session token and uses the
     * community caching options.
     */
    override fun invoke(session: Session): BaseRequest<*> {
        val additionalParameters = mutableMapOf<String, Any?>()
        // The edit parameter is only added when editable; otherwise it is left out instead of
        // being sent as false.
        if (editable) {
            additionalParameters["edit"] = "true"
        }

        return provider.provideRequest(
            api.oa.contents().mutate(
                headers = RequestFactory.createHeaders(session.token),
                additionalParameters = additionalParameters,
                cachingOptions = api.defaultCachingOptions,
                consumeCache = true,
            ),
            ids
        )
    }
}

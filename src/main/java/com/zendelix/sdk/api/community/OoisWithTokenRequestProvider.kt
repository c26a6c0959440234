/*
 * Given a session, builds a request for objects of type T with the stored ids, leaving the
 * request's shape to the supplied OoiRequestProvider. The API's contents setup is passed through
 * mutate with headers from the session token, the extra parameters, the API's default caching
 * options and clearDataSources enabled.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.mutate
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.community.authentication.Session

internal class OoisWithTokenRequestProvider<T>(
    private val editable: Boolean,
    private val provider: CommunitySynchronizationApi.OoiRequestProvider<T>,
    private val api: CommunitySynchronizationApi,
    private val ids: List<String>,
) : (Session) -> BaseRequest<List<T>> {
    override fun invoke(session: Session): BaseRequest<List<T>> {
        // The map stays empty unless editable is set, in which case edit=true is added.
        val additionalParameters = mutableMapOf<String, String>()
        if (editable) {
            additionalParameters["edit"] = "true"
        }

        return provider.provideRequest(
            api.getOA().contents().mutate(
                headers = RequestFactory.createHeaders(session.token),
                params = additionalParameters,
                newCachingOptions = api.defaultCachingOptions,
                clearDataSources = true,
            ),
            ids
        )
    }
}

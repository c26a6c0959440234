/*
 * Registers a push token with the backend for the signed-in user. sendFirebaseToken builds a JSON
 * body with type "pushToken" and the token, then hands off to a session-based request. Once the
 * session is known, that request either resolves to false when there is no user token, or POSTs
 * the body to the pushnotification/token path built by getUrlRequest.
 */
package com.zendelix.sdk.api.pushnotification

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.objects.community.CommunityResult
import okhttp3.Request

internal class PushNotificationApi(private val oax: OAX, configuration: Configuration) : BaseApi(oax, configuration), PushNotificationModule {

    /**
     * Getter, so each read builds a new options object; DONT_CACHE keeps these calls out of the
     * cache.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    override fun sendFirebaseToken(firebaseToken: String): BaseRequest<CommunityResult<Boolean>> {
        // The body is built once, before the session is resolved, and captured by the lambda
        // below.
        val bodyNode = ObjectMappers.getSharedMapper().createObjectNode()

        bodyNode.put("type", "pushToken")
            .put("token", firebaseToken)

        return RequestFactory.createSessionBasedRequest(oax) { session ->
            val userToken = session.token
            // Without a user token nothing is sent and the request simply resolves to false.
            if (userToken == null) {
                return@createSessionBasedRequest RequestFactory.createResultRequest(false)
            }

            val request = getUrlRequest(userToken, bodyNode)

            // The backend answer is typed as a list of booleans and then wrapped by
            // createSingleResultRequest to match the declared single-Boolean result.
            val requestDelegate = createBaseRequest(request, object : TypeReference<List<Boolean>>() {}, defaultCachingOptions)
            RequestFactory.createSingleResultRequest(requestDelegate)
        }
    }

    private fun getUrlRequest(userToken: String, payload: ObjectNode): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pushnotification")
            .appendPath("token")
        // The user token is sent only in the Authorization header, never in the URL.
        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken), payload)
    }
}

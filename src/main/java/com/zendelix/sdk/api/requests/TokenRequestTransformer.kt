/*
 * Adds the active session's user token to the Authorization header of requests accepted by the
 * RequestMatcher. Requests without a session token, or whose header already contains "Bearer", are
 * left as they are. Otherwise the header from RequestFactory.createHeaders is set, placed after
 * any existing Authorization value.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.community.authentication.Session
import okhttp3.Request

internal class TokenRequestTransformer(private val requestMatcher: RequestMatcher) :
    WrapAndTransformRequestDelegate.RequestTransformer {

    /**
     * Will only attach the header if there is an active session with a token.
     *
     * @return the same request or a new modified request
     */
    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }
        val currentSession: Session? = oa.community().user().activeSession
        return attachUserToken(request, currentSession?.token)
    }

    private fun attachUserToken(request: Request, userToken: String?): Request {
        if (userToken == null) {
            return request
        }
        val alreadyPresentHeaderValue = request.header("Authorization")
        // This is a substring check, so any header value containing "Bearer" anywhere counts as
        // already holding a token.
        if (alreadyPresentHeaderValue != null && alreadyPresentHeaderValue.contains("Bearer")) {
            // A user token is already present.
            return request
        }

        val requestHeaderWithToken = RequestFactory.createHeaders(userToken)["Authorization"]
            ?: return request

        // An existing non-Bearer value such as "Basic abc" becomes "Basic abc, " followed by the
        // token header value.
        val combinedRequestHeader = if (alreadyPresentHeaderValue != null) {
            "$alreadyPresentHeaderValue, $requestHeaderWithToken"
        } else {
            requestHeaderWithToken
        }

        return request.newBuilder()
            .header("Authorization", combinedRequestHeader)
            .build()
    }
}

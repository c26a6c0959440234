/*
 * Reads the active session through OAX, built on the application context, and copies its token,
 * account, user, organisation and login times into the init payload's authentication part. When no
 * session is active the payload keeps no authentication part.
 */
package app.wear

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.WearInitPayload

/** Answers the watch's init request with the signed-in user's session, or none when signed out. */
object InitResponder {
    @JvmStatic
    fun handle(request: DataPackage, requestHandler: RequestHandler, context: Context) {
        val session = OAX(context.applicationContext).community().user().activeSession
        val payload = WearInitPayload()
        if (session != null) {
            payload.authPayload = WearInitPayload.AuthenticationPayload().apply {
                token = session.token
                accountId = session.accountId
                userId = session.userId
                username = session.username
                logonOrgId = session.logonOrgId
                tokenExpiresAt = session.tokenExpiresAt
                lastLogin = session.lastAuthenticationAt
            }
        }
        // The response goes out in both cases, so the watch always gets an answer to its init
        // request.
        requestHandler.sendResponse(request, payload)
    }
}

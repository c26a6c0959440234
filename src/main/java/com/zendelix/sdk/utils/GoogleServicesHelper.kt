/*
 * Picks the web client ID for the API server chosen in the SDK configuration, which is read
 * through a new OAX instance built from the given context.
 */
package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX

internal object GoogleServicesHelper {

    private const val WEB_CLIENT_ID_PRODUCTION =
        "YOUR_PRODUCTION_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_TESTING =
        "YOUR_TESTING_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_APPROVAL =
        "YOUR_APPROVAL_WEB_CLIENT_ID.apps.googleusercontent.com"

    fun webClientId(context: Context): String {
        val configuration: Configuration = OAX(context).configuration
        // Production and approval servers each get their own ID. Development, other and any
        // remaining server all map to the testing ID.
        return when {
            configuration.apiServer.isProduction() -> WEB_CLIENT_ID_PRODUCTION
            configuration.apiServer.isApproval() -> WEB_CLIENT_ID_APPROVAL
            configuration.apiServer.isDevelopment() -> WEB_CLIENT_ID_TESTING
            configuration.apiServer.isOther() -> WEB_CLIENT_ID_TESTING
            else -> WEB_CLIENT_ID_TESTING
        }
    }
}

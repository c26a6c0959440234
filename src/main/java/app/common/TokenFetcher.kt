/*
 * Instances come through the PlayerHolder companion; fetchToken synchronously passes null to its
 * callback.
 */
package app.common

import android.content.Context
import app.util.PlayerHolder

class TokenFetcher(private val context: Context) {

    fun fetchToken(onTokenRetrieved: (String?) -> Unit) {
        onTokenRetrieved(null)
    }

    companion object : PlayerHolder<TokenFetcher, Context>(::TokenFetcher)
}

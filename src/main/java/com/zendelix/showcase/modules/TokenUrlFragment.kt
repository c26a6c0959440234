/*
 * Shows a web page whose URL must carry the active session token in a "token" query parameter
 * exactly when a session exists. redirectWithToken runs on create and again each time the user
 * profile is emitted. When the URL and the session disagree, it closes this screen and starts a
 * new instance with the corrected URL. On that new instance both checks fail and it stays.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import app.viewmodel.UserProfileViewModel

class TokenUrlFragment : WebViewModuleFragment() {

    companion object {

        @JvmStatic
        fun create(url: String?, moduleTitle: String? = null, triggerSync: Boolean = false): TokenUrlFragment {
            return TokenUrlFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                    putString("module_title", moduleTitle)
                    putBoolean(WebViewModuleFragment.triggerSyncExtraKey, triggerSync)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Logging in or out emits a new user, which re-checks the URL against the session.
        UserProfileViewModel.userFor(this).observe(observerLifecycleOwner, Observer {
            redirectWithToken()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        redirectWithToken()
    }

    private fun redirectWithToken() {
        // Without a URL there is nothing to compare, so nothing happens.
        val myUrl = getUrl() ?: return

        val token: String? = sdk.communityX().user().activeSession?.token

        val uri = Uri.parse(myUrl)

        // A token with a missing or empty parameter appends it. For example, "?a=1" with token t
        // becomes "?a=1&token=t".
        if (token != null && uri.getQueryParameter("token").isNullOrEmpty()) {
            // We have a token, but an url without a token
            host.closeScreen()

            // title2 is passed on so the replacement screen keeps the same title.
            val startUi = create(appendToken(uri, token).toString(), title2)
            host.startWithTransitions(startUi, null)
        } else if (token == null && uri.getQueryParameter("token")?.isNotEmpty() == true) {
            // We have no token but an url with one, so remove the token
            host.closeScreen()

            val startUi = create(stripTokenParam(uri).toString(), title2)
            host.startWithTransitions(startUi, null)
        }
    }

    private fun appendToken(uri: Uri, token: String): Uri {
        return uri.buildUpon().appendQueryParameter("token", token).build()
    }

    private fun stripTokenParam(uri: Uri): Uri {
        // The query is rebuilt name by name, with every value kept except those for "token". For
        // example, "?a=1&token=x&b=2&a=3" becomes "?a=1&a=3&b=2", because values are regrouped
        // under their name.
        val queryNames: MutableSet<String> = uri.getQueryParameterNames()

        val currentQueryBuilder: Uri.Builder = uri.buildUpon().clearQuery()

        for (name in queryNames) {
            if ("token" != name) {
                for (value in uri.getQueryParameters(name)) {
                    currentQueryBuilder.appendQueryParameter(name, value)
                }
            }
        }

        return currentQueryBuilder.build()
    }
}

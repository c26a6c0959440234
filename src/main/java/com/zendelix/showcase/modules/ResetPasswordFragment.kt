/*
 * Loads a password-reset web page built from a token and checks each URL passed to handleUrl for
 * an app URL whose host is the changed-password one. On that URL it reads the username and
 * password back from the web view, prepares a community login with them, requests a community sync
 * and closes the screen. Create it through newInstance, which puts the "url" and "module_title"
 * arguments in place.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.core.net.toUri
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import de.geomobile.tourinfo.R
import app.logging.Logger2
import app.menu.MenuType

class ResetPasswordFragment : WebViewModuleFragment() {

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            oa: OAX,
            token: String,
            moduleTitle: String? = null,
        ): ResetPasswordFragment {
            val arguments = Bundle().apply {
                // The page to load is the SDK's reset-password URL for the given token.
                putString("url", oa.community().user().getResetPasswordUrl(false, token))
                // Without a moduleTitle, the localized change-password string is used as the
                // title.
                putString(
                    "module_title",
                    moduleTitle ?: oa.context.getString(R.string.community_changePassword)
                )
            }

            val fragment = ResetPasswordFragment()
            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * Reset password handler
     *
     * @param url The url to handle
     * @return `true` if the url has been handled, `false` otherwise
     */
    override fun handleUrl(url: String?): Boolean {
        var consumed = false

        // A null url leaves consumed false, so the method returns false.
        if (url != null) {
            url.toUri().let { uri ->
                if (uri != null) {
                    // Accept both app url schemes, but only for the "changed password" host
                    if ((uri.scheme.equals(getString(R.string.app_uri_scheme_generic), ignoreCase = true) ||
                                uri.scheme.equals(getString(R.string.app__url_scheme), ignoreCase = true)) &&
                        uri.host.equals(getString(R.string.app_uri_host_changed_password), ignoreCase = true)
                    ) {
                        // The navigator is captured before the asynchronous fetch, and the success
                        // branch closes the screen through it; the failure branch calls
                        // navigator() again instead.
                        val navigator = navigator()
                        WebLoginFragment.fetchUsername(
                            webView,
                            false
                        ) { usernameOrEmail: String?, password: String? ->
                            if (usernameOrEmail != null && password != null) {
                                // Set the login data directly without showing an alert here!
                                oax().community().user().prepareLogin(usernameOrEmail, password)

                                // Force sync only with this login
                                RepositoryManager.instance(context).requestCommunitySync()
                                navigator.closeScreen()

                                // Open the community screen if not already open
                                if (!navigator.isEntryOpen(MenuType.COMMUNITY)) {
                                    navigator.canOpen(MenuType.COMMUNITY)
                                }
                            } else {
                                // Something went wrong..
                                Logger2.log(
                                    ResetPasswordFragment::class.java.name,
                                    "Failed to extract LoginData"
                                )
                                navigator().closeScreen()
                            }
                        }
                        // The URL counts as handled as soon as scheme and host match, before the
                        // credentials come back through the callback and whether or not reading
                        // them succeeds.
                        consumed = true
                    }
                }
            }
        }

        return consumed
    }
}

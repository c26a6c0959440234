/*
 * Runs a web page for account merging and login, and takes over links that use the app's own URL
 * schemes to trigger native login, logout and navigation. handleUrl sends each matching link by
 * its path: activation reads credentials from the page through JavaScript and adds a
 * LoginFragment, whose result comes back in onLoginResult; switching accounts adds a
 * LogoutFragment, whose result fetches a fresh merge URL, clears cookies and reopens the email
 * login. Single sign-on links read provider data from the page or start Google sign-in, and its
 * result returns through onActivityResult. A JavaScript bridge reports merge and activate clicks
 * to analytics.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.logging.Logger2
import app.login.ForceLoginDialog
import app.login.GoogleSignInHelper
import app.login.LoginFragment
import app.login.LogoutFragment
import app.menu.MenuType

class ViewrangerLoginFragment :

    WebViewModuleFragment(),
    LoginFragment.LoginListener,
    LogoutFragment.LogoutListener {

    private fun clearCookiesAndReload(mergeUrl: String) {
        // Cookies are cleared before the new merge URL loads, so the reloaded page does not reuse
        // the logged-out session.
        CookieManager.getInstance()?.removeAllCookies(null)
        setUrl(mergeUrl)
        loginWithEmail()
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so the analytics call is
     * posted to the main-thread handler.
     */
    class AccountJsBridge(private val mainThreadHandler: Handler) {
        @JavascriptInterface
        fun notifyAccountClick(buttonPressed: Boolean) {
            mainThreadHandler.post {
                AnalyticsFacade.trackCustomEvent(if (buttonPressed) "merge_clicked" else "activate_clicked")
            }
        }

        companion object
    }

    override fun onLoginResult(fragment: LoginFragment, loginResult: LoginResult?) {
        // The host is read before handleBack runs, and afterwards MyPage is shown only if the
        // community entry is not already open.
        val host = moduleHost
        handleBack()

        if (!host.isEntryOpen(MenuType.COMMUNITY)) {
            host.showFragment(MyPageFragment.newInstance(), null)
        }
    }

    fun loginWithSso(loginData: Pair<SingleSignOnProvider, String>) {
        showDialog(
            ForceLoginDialog.newInstance(
                singleSignOn = loginData,
                viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
            ), null
        )
    }

    fun loginWithEmail(userName: String? = null) {
        if (userName != null) {
            // A given user name is passed to prepareLogin before the dialog opens; a null name
            // opens the dialog without it.
            openApi.communityX().user().prepareLogin(userName)
        }
        showDialog(
            ForceLoginDialog.newInstance(
                viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
            ), null
        )
    }

    override fun onLogoutResult(fragment: LogoutFragment, logoutResult: LogoutResult?) {
        // commitNow removes the finished logout fragment at once, before the asynchronous merge
        // URL request starts.
        childFragmentManager.beginTransaction().remove(fragment).commitNow()
        openApi.communityX().getViewrangerMergeUrl(
            false,
            arguments?.getString("viewranger_merge_token").orEmpty(),
            resources.getBoolean(R.bool.community__single_sign_on__enabled),
            setOf(SingleSignOnProvider.GOOGLE),
        ).async { url: String? ->
            url?.let { clearCookiesAndReload(it) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bridge is removed before it is added, so only one bridge object stays registered
        // under this name when the method runs again.
        webView?.removeJavascriptInterface("ViewrangerPage")
        webView?.addJavascriptInterface(AccountJsBridge(handler), "ViewrangerPage")
        // With LOAD_NO_CACHE the page is always loaded from the network instead of a stored copy.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a non-null result from the helper leads to an SSO login; any other activity result
        // is passed over.
        GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)?.let {
            loginWithSso(it)
        }
    }

    override fun handleUrl(link: String?): Boolean {
        if (link != null) {
            val uri = Uri.parse(link)
            val scaleScheme = getString(R.string.app__url_scheme)
            val genericScheme = getString(R.string.app_uri_scheme_generic)
            val viewRangerHost = getString(R.string.app_uri_host_viewranger)
            val ssoHostTpl = getString(R.string.app_uri_host_single_sign_on_platform)
            val matchingScheme = uri.scheme
            val isOASpecific =
                scaleScheme.equals(matchingScheme, true)
            val isOAAlternative =
                genericScheme.equals(matchingScheme, true)
            // A link is taken only when its scheme equals either app scheme, ignoring case, and
            // its host is the viewranger host or the SSO host template formatted with the Google
            // raw value; any other link returns false and is left to the WebView.
            if (isOASpecific || isOAAlternative) {
                val matchingHost = uri.host
                if (!viewRangerHost.equals(matchingHost, true)) {
                    if (!String.format(ssoHostTpl, SingleSignOnProvider.GOOGLE.mRawValue)
                            .equals(matchingHost, true)
                    ) {
                        return false
                    }
                }

                val matchingPath = uri.path
                // Path checks come before the Google host check, so a Google-host link with a
                // known path such as /merge/later follows that path's branch.
                if ("/merge/later".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("merge_later")
                    moduleHost.goBack()
                } else if ("/login/zendelix".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("login_clicked")
                    loginWithEmail(uri.getQueryParameter("email"))
                } else if ("/activate".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("activate_success")
                    fetchCredentials(webView) loginData@{ name: String?, pw: String? ->
                        if (!isFragmentUsable(this)) return@loginData
                        if (name != null && pw != null) {
                            childFragmentManager.beginTransaction()
                                .add(LoginFragment.newInstance(name, pw, false), null).commitAllowingStateLoss()
                        } else {
                            Logger2.log(ViewrangerLoginFragment::class.java.name, "Failed to extract LoginData")
                            moduleHost.goBack()
                        }
                    }
                } else if ("/merge/success".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("merge_success")
                    RepositoryManager.instance(context).requestCommunitySync()
                    val host = moduleHost
                    handleBack()
                    if (!host.isEntryOpen(MenuType.COMMUNITY)) {
                        host.showFragment(MyPageFragment.newInstance(), null)
                    }
                } else if ("/singleSignOnUser".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("sso_login_clicked")
                    // Cookies are cleared before the provider data is read, so the following SSO
                    // login does not reuse old session cookies.
                    CookieManager.getInstance()?.removeAllCookies(null)
                    WebLoginFragment.fetchSsoProvider(webView) ssoCreds@{ provider: SingleSignOnProvider?, token: String? ->
                        if (provider == null || token == null) {
                            Logger2.log(ViewrangerLoginFragment::class.java.name, "Failed to extract LoginData")
                            moduleHost.goBack()
                            return@ssoCreds
                        }
                        loginWithSso(provider to token)
                    }
                } else if (String.format(ssoHostTpl, SingleSignOnProvider.GOOGLE.mRawValue).equals(matchingHost, true)) {
                    AnalyticsFacade.trackCustomEvent("sso_login_clicked")
                    GoogleSignInHelper.signInWithGoogle(this)?.let { loginData ->
                        loginWithSso(loginData)
                    }
                } else if ("/switchAccount".equals(matchingPath, true)) {
                    AnalyticsFacade.trackCustomEvent("switchAccount")
                    childFragmentManager.beginTransaction().add(LogoutFragment.newInstance(), null).commitAllowingStateLoss()
                } else {
                    return false
                }
                // Every branch that handled the link ends here and returns true.
                return true
            }
            return false
        }
        return false
    }

    // Reads the username first and the password second from the registration page's script.
    fun fetchCredentials(
        webView: WebView?,
        onCredentialsFetched: (String?, String?) -> Unit,

        ) {
        // The password is asked for only after a non-null username, and either null result calls
        // back with both values null, so the callback runs exactly once.
        WebLoginFragment.evaluateAndDeliver(webView, "oa.i.IRegistrationProcess.getUsername()") { username ->
            if (username == null) onCredentialsFetched(null, null)
            else WebLoginFragment.evaluateAndDeliver(webView, "oa.i.IRegistrationProcess.getPassword()") { password ->
                if (password == null) onCredentialsFetched(null, null)
                else onCredentialsFetched(username, password)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(viewRangerMergeToken: String?, moduleTitle: String?, url: String?): ViewrangerLoginFragment {
            val args = Bundle()
            // loginWithSso, loginWithEmail and onLogoutResult read the merge token back from the
            // arguments under this same key.
            args.putString("viewranger_merge_token", viewRangerMergeToken)
            args.putString("url", url)
            args.putString("module_title", moduleTitle)

            return ViewrangerLoginFragment().apply { arguments = args }
        }
    }
}

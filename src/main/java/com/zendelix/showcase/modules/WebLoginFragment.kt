/*
 * Hosts a web-based login, registration and single sign on form in a WebView and turns the
 * custom-scheme URLs that the page navigates to into native sign-in steps. The companion's
 * factories build an argument bundle (url, module_title, success target, optional Facebook and
 * profile-sync flags), and the instance methods later read those keys back. When the page reaches
 * a registered-user, logon-user or single-sign-on host, handleUrl reads credentials or a provider
 * token out of the page through evaluateJavascript. It then validates them or passes them to
 * onboarding, a ForceLoginDialog or activation. A JavaScript bridge named WebLogin lets the page
 * close the fragment or change its title, and cookies are cleared around these steps.
 */
package com.zendelix.showcase.modules

import app.account.RegistrationWebFragment
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import app.consent.ActivationFragments
import de.geomobile.tourinfo.R
import app.logging.Logger2
import app.login.ForceLoginDialog
import app.login.GoogleSignInHelper
import app.login.LoginFragment
import app.menu.MenuType

/**
 * An implementation of a web based login form.
 */
class WebLoginFragment : RegistrationWebFragment(), LoginFragment.LoginListener {

    companion object FACTORY {

        @JvmStatic
        fun createLoginFragment(
            oa: OAX,
            moduleTitle: String? = null,
            emailAddress: String,
            successTarget: MenuType? = null,
        ): WebLoginFragment {
            // The login URL depends on the given address; the fragment later loads it from the
            // "url" argument.
            val remoteApi = oa.community().user()

            val args = Bundle()
            // The "url" key holds the page to show; createChildFragment copies these arguments and
            // overwrites only this key for follow-up pages.
            args.putString("url", remoteApi.getLoginUrl(emailAddress))
            // Without a title, the register string is used as the module title.
            args.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))
            // A null target stores null; later readers pass it through MenuType.findByRawValue, so
            // no target is then chosen.
            args.putString("success_target_menu_item_type", successTarget?.rawValue)

            // removeAllCookies runs asynchronously, and the empty callback ignores its outcome;
            // cookies are accepted again for the new login page.
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies { }
            cookieManager.setAcceptCookie(true)

            val fragment = WebLoginFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * Loads the provider's direct single sign on URL; unlike createLoginFragment, it leaves
         * cookies as they are.
         */
        @JvmStatic
        fun createDirectSsoFragment(oa: OAX, moduleTitle: String?, directSignOnProvider: SingleSignOnProvider, forceSignIn: Boolean, successTarget: MenuType?): WebLoginFragment {
            val remoteApi = oa.community().user()

            val args = Bundle()
            args.putString("url", remoteApi.getDirectSingleSignOnUrl(false, directSignOnProvider, forceSignIn))
            args.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))
            // Only Facebook sets this flag, and onWebViewCreated replaces the user agent string
            // when it is present.
            if (directSignOnProvider == SingleSignOnProvider.FACEBOOK) {
                args.putBoolean("is_facebook_login", true)
            }
            args.putString("success_target_menu_item_type", successTarget?.rawValue)

            val fragment = WebLoginFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * Creates a fragment that completes a native single sign on with the given id token. On return to the app
         * it launches a version of the onboarding module or a [ForceLoginDialog].
         */
        @JvmStatic
        fun createNativeSsoFragment(oa: OAX, moduleTitle: String? = null, provider: SingleSignOnProvider, token: String, waitForProfileSync: Boolean = false, showRegistration: Boolean = true, successTarget: MenuType? = null): WebLoginFragment {
            // Cookies are cleared before the URL with the token is built, so the token page starts
            // without earlier web cookies.
            CookieManager.getInstance()?.removeAllCookies(null)

            val remoteApi = oa.community().user()

            val args = Bundle()
            args.putString(
                "url", remoteApi.getNativeSingleSignOnUrl(
                    false,
                    provider, token, showRegistration
                )
            )

            args.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))
            // Kept so that loginWithSso and the skip-onboarding single sign on branch can forward
            // the same flag.
            args.putBoolean("wait_for_profile_sync", waitForProfileSync)
            args.putString("success_target_menu_item_type", successTarget?.rawValue)

            val fragment = WebLoginFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * Uses JavaScript to extract the user name and password from the webpage.
         */
        fun fetchUsername(view: WebView?, isRegistration: Boolean, callback: (username: String?, password: String?) -> Unit) {
            // Registration pages and login pages expose the username through different JavaScript
            // objects, so the flag picks the getter.
            val userNameJS = if (isRegistration) {
                "oa.i.IRegistrationProcess.getUsername()"
            } else {
                "oa.util.login.getUsername()"
            }
            // The password is only requested once a username came back. Either value missing
            // yields (null, null), so callers get both or neither. With a null view, nothing is
            // evaluated and the callback never fires.
            evaluateAndDeliver(view, userNameJS) { username: String? ->
                if (username == null) {
                    callback(null, null)
                    return@evaluateAndDeliver
                }

                val passwordJs = if (isRegistration) "oa.i.IRegistrationProcess.getPassword()" else "oa.util.login.getPassword()"
                evaluateAndDeliver(view, passwordJs) { password: String? ->
                    if (password != null) {
                        callback(username, password)
                    } else {
                        callback(null, null)
                    }
                }
            }
        }

        /**
         * Uses JavaScript to extract the single sign on provider and token from the webpage.
         */
        fun fetchSsoProvider(view: WebView?, callback: (SingleSignOnProvider?, String?) -> Unit) {
            // An unknown or missing provider value makes SingleSignOnProvider.from give null,
            // which ends the chain with (null, null) before the token is read.
            evaluateAndDeliver(view, "oa.i.IRegistrationProcess.getSsoProvider()") { providerRawValue: String? ->
                val ssoProvider = SingleSignOnProvider.from(providerRawValue)

                if (ssoProvider == null) {
                    callback(null, null)
                    return@evaluateAndDeliver
                }

                // The token is only requested for a known provider; a null token also yields
                // (null, null).
                evaluateAndDeliver(view, "oa.i.IRegistrationProcess.getSsoToken()") { token: String? ->
                    if (token != null) {
                        callback(ssoProvider, token)
                    } else {
                        callback(null, null)
                    }
                }
            }
        }

        /**
         * With a null view, evaluateJavascript is never called, so the callback is never invoked;
         * callers that wait on it then do nothing.
         */
        fun evaluateAndDeliver(view: WebView?, jsFunction: String, callback: (result: String?) -> Unit) {
            // The WebView passes back the script's value JSON-encoded, which deliverUnquoted turns
            // into a plain string or null.
            view?.evaluateJavascript(jsFunction) {
                deliverUnquoted(callback, it)
            }
        }

        private fun deliverUnquoted(callback: (result: String?) -> Unit, value: String?) {
            // A JavaScript null or undefined arrives as the text "null", so it is treated like an
            // empty result and delivered as Kotlin null.
            if (value == null || value.isEmpty() || "null".equals(value, ignoreCase = true)) {
                callback(null)
                return
            }

            // String values are returned with quotes, so we'll strip them off.
            val valueWithoutQuotes = if (value.startsWith("\"") && value.endsWith("\"") && value.length >= 2) {
                // For the six-character result "abcd" with quotes, substring(1, 5) delivers abcd.
                // A lone quote character has length 1, fails the length check and is delivered
                // unchanged.
                value.substring(1, value.length - 1)
            } else {
                // Numbers, booleans and other non-string results keep their raw JSON text.
                value
            }

            callback(valueWithoutQuotes)
        }

        @JvmStatic
        fun createForEmail(oa: OAX, emailAddress: String): WebLoginFragment {
            // Delegates with the defaults: the register title and no success target.
            return createLoginFragment(oa, emailAddress = emailAddress)
        }
    }

    /**
     * Use JavaScript to listen to clicks on the back buttons of the web form.
     */
    override fun onPageLoaded() {
        // The script is injected after each page load, because a new page brings new back buttons
        // without listeners. Each button with the class oax-multistep-dialog-back then posts
        // 'goBack' through the WebLogin bridge, and the script's own result is ignored.
        super.onPageLoaded()

        webView?.evaluateJavascript(
            """var buttons = document.getElementsByClassName("oax-multistep-dialog-back"); 
                        if (buttons != null) {
                            for (const button of buttons) { 
                               button.addEventListener("click", function() { 
                                   WebLogin.postMessage('goBack'); 
                               }); 
                           }
                       }""".trimIndent()
        ) { }
    }

    /**
     * Disables caching and sets a JavaScript bridge to the native app, used to navigate back and to update the title.
     */
    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    override fun onWebViewCreated(webView: WebView) {
        super.onWebViewCreated(webView)
        // With no caching and cleared history and cache, the view does not show pages or data from
        // an earlier session.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearHistory()
        webView.clearCache(true)

        // The flag comes from createDirectSsoFragment or from createChildFragment when a Facebook
        // connect URL is opened.
        if (arguments?.getBoolean("is_facebook_login", false) == true) {
            webView.settings?.userAgentString = "Safari"
        }

        // Registered under "WebLogin", the name that the script in onPageLoaded and the page
        // itself call.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                // Messages other than "goBack" are ignored.
                if ("goBack" == message) {
                    closeWebViewFragments()
                }
            }

            @JavascriptInterface
            fun notifyTitleChange(title: String) {
                // Bridge methods are called on a WebView thread rather than the main thread, so
                // the toolbar update is posted through handler.
                handler.post { toolbar?.title = title }
            }
        }, "WebLogin")
    }

    override fun createChildFragment(url: String?, inNewPage: Boolean): WebViewModuleFragment {
        // The sign-in page stays in this fragment instead of opening a new child page.
        if (url != null && url.contains("sign-in.xhtml")) {
            return this
        }

        val args = Bundle()
        // Copying all arguments keeps the title, success target and flags for the child page; only
        // "url" is then replaced.
        arguments?.let { args.putAll(it) }
        args.putString("url", url)

        // A Facebook connect page marks the child as a Facebook login even when this fragment was
        // not one.
        if (url != null && url.contains("/alpportal.facebook.connect.ctrl?")) {
            args.putBoolean("is_facebook_login", true)
        }

        val fragment = WebLoginFragment()
        fragment.arguments = args

        return fragment
    }

    /**
     * Continues with the native single sign on once the Google sign in activity has returned its result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A non-null pair of provider and id token continues in loginWithSso; a null result leaves
        // the fragment as it is.
        GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)?.let { loginData ->
            loginWithSso(loginData.first, loginData.second)
        }
    }

    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        // A refused sign-in stays on this page, under the dialog that tells why.
        if (result?.isSuccess != true) return
        // The web page is left first, then a target is opened. A stored target that is not yet
        // open goes to canOpen. Otherwise COMMUNITY is tried, and only when canOpen(COMMUNITY)
        // returns false does MyPageFragment start.
        handleBack()
        val successTarget = MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
        if (successTarget != null && !navigator().isEntryOpen(successTarget)) {
            navigator().canOpen(successTarget)
        } else {
            if (!navigator().canOpen(MenuType.COMMUNITY)) {
                navigator().startWithTransitions(MyPageFragment.newInstance(), null)
            }
        }
    }

    /**
     * Handles the custom scheme URIs of the login and single sign on flows. Depending on them it continues with the
     * onboarding, a [ForceLoginDialog] or [ActivationFragments].
     */
    override fun handleUrl(url: String?): Boolean {
        url?.let {

            // A URL that does not parse is not handled here.
            val uri = Uri.parse(it) ?: return false

            val genericScheme = getString(R.string.app_uri_scheme_generic)
            val appScheme = getString(R.string.app__url_scheme)
            // This fragment is responsible for handling all the custom intercepted URLs for web based sign up.
            // If the user clicked a normal link we let the other web fragments handle them.
            if (!genericScheme.equals(uri.scheme, true) && !appScheme.equals(uri.scheme, true)) {
                // Ordinary http or https links return false, so normal web navigation handles
                // them; both scheme checks ignore case.
                return false
            }

            when {
                // A registered-user host reads the credentials with the registration getters; a
                // logon-user host uses the login getters.
                getString(R.string.app_uri_host_registered_user).equals(uri.host, true) -> {
                    loginWithToken(uri, true)
                }
                getString(R.string.app_uri_host_logon_user).equals(uri.host, true) -> {
                    loginWithToken(uri, false)
                }
                getString(R.string.app_uri_host_single_sign_on_user).equals(uri.host, true) -> {
                    // Provider and token are read from the page still shown, before any
                    // navigation, and cookies are cleared once they arrive.
                    FACTORY.fetchSsoProvider(webView) { ssoProvider, token ->
                        CookieManager.getInstance().removeAllCookies(null)

                        // If either value is missing, the failure is logged and the screen is
                        // closed without any sign-in.
                        if (ssoProvider == null || token == null) {
                            Logger2.log(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                            navigator().closeScreen()
                            return@fetchSsoProvider
                        }

                        // The sign-up is tracked for every provider that was read, before the next
                        // step is chosen.
                        AnalyticsFacade.trackSignUp(ssoProvider.mRawValue)

                        // Only "skipOnboarding" and "onboarding" act; any other value or a missing
                        // parameter ends the flow after tracking.
                        when (uri.getQueryParameter("next")) {
                            // this references the onboarding
                            "skipOnboarding" -> {
                                AnalyticsFacade.trackTourEnd()

                                // Read with false as the default, both for a missing key and for
                                // missing arguments.
                                val waitForyProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
                                // The dialog receives the provider and token as a pair together
                                // with the stored success target.
                                showDialog(
                                    ForceLoginDialog.newInstance(
                                        waitForProfileSync = waitForyProfileSync,
                                        successTargetMenuItemType = MenuType.findByRawValue(
                                            arguments?.getString(
                                                "success_target_menu_item_type"
                                            )
                                        ),
                                        singleSignOn = ssoProvider to token
                                    ),
                                    null
                                )
                            }
                            "onboarding" -> {
                                navigator().closeScreen()
                                // The onboarding screen starts after this one closes, carrying
                                // provider, token and the stored success target.
                                navigator().startWithTransitions(OnboardingFragment.newSingleSignOnInstance(ssoProvider, token, false, MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))), null)
                            }
                        }
                    }
                }
                else -> {
                    // The platform host template is filled with Google's raw value, so only the
                    // Google platform host is handled in this branch.
                    val providerString = String.format(getString(R.string.app_uri_host_single_sign_on_platform), SingleSignOnProvider.GOOGLE.mRawValue)
                    if (providerString.equals(uri.host, true)) {
                        // A non-null result continues at once; otherwise any sign-in result
                        // arrives later through onActivityResult.
                        GoogleSignInHelper.signInWithGoogle(this)?.let { loginData ->
                            loginWithSso(loginData.first, loginData.second)
                        }
                    } else {
                        // Any other host under the app's schemes is left unhandled.
                        return false
                    }
                }
            }

            // True tells the caller that this fragment consumed the URL.
            return true
        } ?: run {
            // A null URL is never handled.
            return false
        }
    }

    private fun loginWithToken(uri: Uri, isRegistration: Boolean) {
        // The "token" query parameter is passed as the second argument of validateToken.
        val userId = uri.getQueryParameter("token")

        FACTORY.fetchUsername(webView, isRegistration) { username: String?, password: String? ->

            CookieManager.getInstance().removeAllCookies(null)

            // Any missing value among username, password and token closes the screen and logs,
            // without a validation request.
            if (username == null || password == null || userId == null) {
                Logger2.log(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                navigator().closeScreen()
                return@fetchUsername
            }

            // The result arrives asynchronously; a null result is handled like a failed one.
            oax.community().user().validateToken(username, userId)
                .async { result ->
                    if (result != null && result.isSuccess) {
                        // A community sync is requested before any navigation, after each
                        // successful validation.
                        RepositoryManager.instance(context).requestCommunitySync()

                        // This close happens for every next value; the skipOnboarding and
                        // onboarding branches each close one more screen.
                        navigator().closeScreen()

                        if (isRegistration) {
                            AnalyticsFacade.trackSignUp()
                        } else {
                            AnalyticsFacade.trackLogin()
                        }

                        when (uri.getQueryParameter("next")) {
                            // this references the onboarding
                            "skipOnboarding" -> {
                                AnalyticsFacade.trackTourEnd()
                                navigator().closeScreen()

                                // A registration always goes to SEARCH here, whatever success
                                // target was stored.
                                val successTarget = if (isRegistration) {
                                    // when registering and skipping onboarding we go back to search
                                    MenuType.SEARCH
                                } else {
                                    MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
                                }

                                // The target is only passed to canOpen when it is not already
                                // open.
                                if (successTarget != null && !navigator().isEntryOpen(successTarget)) {
                                    navigator().canOpen(successTarget)
                                }
                            }
                            "onboarding" -> {
                                navigator().closeScreen()
                                val successTarget = if (isRegistration) {
                                    // when registering and in onboarding we go to search
                                    MenuType.SEARCH
                                } else {
                                    MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
                                }
                                // The onboarding screen receives the username and password read
                                // from the page together with the chosen target.
                                navigator().startWithTransitions(
                                    OnboardingFragment.newCredentialsInstance(
                                        username, password,
                                        false, successTarget
                                    ),
                                    null
                                )
                            }
                            "activation" -> navigator().startWithTransitions(ActivationFragments.newInstance(username), null)
                        }
                    } else {
                        // A failed validation closes the screen and opens the failure target only
                        // when one is stored and not yet open.
                        navigator().closeScreen()
                        // open the failure target when login failed
                        val failureTarget = MenuType.findByRawValue(arguments?.getString("failure_target_menu_item_type"))
                        if (failureTarget != null && !navigator().isEntryOpen(failureTarget)) {
                            navigator().canOpen(failureTarget)
                        }
                    }
                }
        }
    }

    /**
     * Continues a single sign on with the given provider and id token in a new native single sign on fragment.
     */
    private fun loginWithSso(provider: SingleSignOnProvider, idToken: String) {
        // The web screen is left before the native single sign on fragment starts.
        handleBack()

        val waitForProfileSync: Boolean = arguments?.getBoolean("wait_for_profile_sync", false) ?: false

        // The new fragment gets the default title, the stored profile-sync flag and the stored
        // success target; its factory clears cookies and builds the native sign on URL from the id
        // token.
        navigator().startWithTransitions(
            FACTORY.createNativeSsoFragment(
                OAX(requireContext()),
                null,
                provider,
                idToken,
                waitForProfileSync,
                successTarget = MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
            ),
            null
        )
    }
}

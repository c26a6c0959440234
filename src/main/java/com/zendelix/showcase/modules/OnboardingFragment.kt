/*
 * Logs the user in when the activity is created, then shows a community onboarding web page and
 * reacts to what that page reports. The login helper calls back into onResult. On success it adds
 * a hidden skip item to the toolbar, registers a JavaScript bridge and loads the onboarding URL
 * built from the session token. The page then reports its current step, whether it can be skipped
 * and its title through the bridge. When the page navigates to an app-scheme URL with the
 * onboarded host, handleUrl finishes the flow. Removing the fragment requests a fresh community
 * sync.
 */
package com.zendelix.showcase.modules

import app.account.RegistrationWebFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.login.LocationPermissionFragment
import app.menu.MenuType
import app.permissions.PermissionHelper
import sso.SingleSignOnLoginHelper

/**
 * Web fragment that logs the user in (single sign-on, credentials or auto login)
 * and then shows the community onboarding page.
 */
class OnboardingFragment : RegistrationWebFragment(), ResultListener<LoginResult> {

    /**
     * Last step name reported by the page. It stays null until the first report and is tracked as
     * a screen when skip is pressed.
     */
    private var currentStep: String? = null

    companion object {
        @JvmStatic
        fun newSingleSignOnInstance(
            singleSignOnProvider: SingleSignOnProvider,
            singleSignOnIdToken: String,
            waitForProfileSync: Boolean,
            successTargetMenuItemType: MenuType?
        ) = OnboardingFragment().apply {
            // The target menu is stored as its raw value, and navigateAfterLogin turns it back
            // with MenuType.findByRawValue. Setting auto_login to false makes onActivityCreated
            // call login with these arguments instead of autoLogin.
            arguments = Bundle().apply {
                putSerializable("login_single_sign_on_provider", singleSignOnProvider)
                putString("login_single_sign_on_token", singleSignOnIdToken)
                putBoolean("wait_for_profile_sync", waitForProfileSync)
                putString("success_target_menu_item_type", successTargetMenuItemType?.rawValue)
                putBoolean("auto_login", false)
            }
        }

        fun newCredentialsInstance(
            username: String,
            password: String,
            waitForProfileSync: Boolean,
            successTargetMenuItemType: MenuType?
        ) = OnboardingFragment().apply {
            // Same sync and target keys as the single sign-on variant, but with credentials
            // instead of provider and token.
            arguments = Bundle().apply {
                putString("login_user_name", username)
                putString("login_password", password)
                putBoolean("wait_for_profile_sync", waitForProfileSync)
                putString("success_target_menu_item_type", successTargetMenuItemType?.rawValue)
                putBoolean("auto_login", false)
            }
        }

        /**
         * Returns true for every item, so every toolbar click counts as handled. Only the skip
         * item tracks the step and skips registration.
         */
        @JvmStatic
        private fun OnboardingFragment.handleSkipClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.item_skip) {
                currentStep?.let { AnalyticsFacade.trackScreen(it) }
                skipRegistration(null)
            }
            return true
        }
    }

    override fun onResult(result: LoginResult?) {
        // A null result is shown to the user as a missing internet connection.
        if (result == null) {
            showDialog(
                AlertDialogFragment.FACTORY.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .create(),
                null
            )
            return
        }

        val token = result.session?.token
        if (result.isSuccess && token != null) {
            // The menu is inflated only when the skip item is missing, so a repeated successful
            // result does not add a second one.
            val skipMenuItem: MenuItem? = toolbar?.menu?.findItem(R.id.item_skip)
            if (skipMenuItem == null) {
                toolbar?.inflateMenu(R.menu.skip_menu)
            }

            // The skip item stays hidden until the page calls notifySkippable(true).
            updateSkipItemVisibility(false)

            toolbar?.setOnMenuItemClickListener { handleSkipClick(it) }

            // Removing the bridge before adding it means a repeated result replaces it under the
            // same name instead of stacking registrations.
            webView?.apply {
                removeJavascriptInterface("Onboarding")
                addJavascriptInterface(JsBridge(), "Onboarding")
            }

            val url = oax.community().user().getOnboardingUrl(false, token)
            setUrl(url)
        } else {
            val message = if (result.message != null) result.message else getString(R.string.unknown_error)
            showDialog(
                AlertDialogFragment.FACTORY.builder()
                    .message(message)
                    .positiveButton(getString(R.string.ok))
                    .create(),
                null
            )
        }
    }

    fun navigateAfterLogin() {
        AnalyticsFacade.trackSearch()

        // The host and context are captured before closeScreen. requireContext throws if the
        // fragment is no longer attached.
        val host = hostApi
        val context = requireContext()
        host?.closeScreen()
        val targetMenuItemType = MenuType.findByRawValue(arguments?.getString("success_target_menu_item_type"))
        if (!PermissionHelper.hasLocationPermission(context)) {
            host?.startWithTransitions(
                LocationPermissionFragment.newInstance(targetMenuItemType),
                null
            )
        } else {
            val intent = Intent("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH")
            // If tryOpenIntent does not return true, or the host is null, it falls back to
            // openIntent. When no target type was stored, nothing is opened.
            if (targetMenuItemType != null && host?.tryOpenIntent(targetMenuItemType, intent) != true) {
                host?.openIntent(targetMenuItemType, intent)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AnalyticsFacade.trackMapOpen()

        // Both factories here store false, so this branch runs only when arguments were built
        // elsewhere with auto_login set to true.
        if (arguments?.getBoolean("auto_login") == true) {
            SingleSignOnLoginHelper.autoLogin(this, this)
        } else {
            SingleSignOnLoginHelper.login(this, this.arguments, this)
        }
    }

    override fun onStop() {
        super.onStop()
        // isRemoving is true only when the fragment is being removed, so a plain stop, such as
        // going to the background, does not trigger a sync.
        if (isRemoving) {
            // Make sure there's a new profile sync
            RepositoryManager.instance(context).requestCommunitySync()
        }
    }

    override fun handleUrl(url: String?): Boolean {
        // A null URL returns false, so the base class handles it.
        val uri = (if (url == null) null else Uri.parse(url)) ?: return false

        val appUriScheme = getString(R.string.app_uri_scheme_generic)
        val appUrlScheme = getString(R.string.app__url_scheme)
        val appOnboardingSuccessHost = getString(R.string.app_uri_host_onboarded_user)

        // The scheme may match either of two string resources, ignoring case, and the host must
        // also match, for example scheme and host both in upper case still count.
        if ((appUriScheme.equals(uri.scheme, ignoreCase = true) || appUrlScheme.equals(
                uri.scheme,
                ignoreCase = true
            )) && appOnboardingSuccessHost.equals(uri.host, ignoreCase = true)
        ) {
            navigateAfterLogin()
            return true
        }

        return false
    }

    private fun updateSkipItemVisibility(isVisible: Boolean) {
        val skipMenuItem: MenuItem? = toolbar?.menu?.findItem(R.id.item_skip)
        skipMenuItem?.isVisible = isVisible
    }

    /** An invokable js bridge object **/
    inner class JsBridge {

        /**
         * JavascriptInterface methods run on a WebView background thread, so each call posts its
         * work to the handler before it changes state or views.
         */
        @JavascriptInterface
        fun notifyStepChange(stepName: String) {
            handler.post {
                currentStep = stepName
            }
        }

        @JavascriptInterface
        fun notifySkippable(isSkippable: Boolean) {
            handler.post {
                updateSkipItemVisibility(isSkippable)
            }
        }

        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            handler.post {
                toolbar?.title = title
            }
        }
    }
}

/*
 * Base class for web-based registration screens. Back presses and the toolbar navigation icon both
 * go to the page's own registration history through a JavaScript call, and fall back to the
 * fragment's handleBack when the page reports that it did not step back. The web view bypasses and
 * clears its cache. While the screen is resumed, the activity keeps whichever orientation is
 * current and lets the sensor flip only within it.
 */
package app.account

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.modules.WebViewModuleFragment

/**
 * Base [WebViewModuleFragment] used within the registration process
 *
 * Offers page-specific back button handling to navigate back in the history of the web page.
 */
abstract class RegistrationWebFragment : WebViewModuleFragment() {

    /**
     * Set to true in onPageLoaded and back to false in onDestroyView, so a recreated view waits
     * for its new page before back presses go to the script.
     */
    private var pageLoaded = false

    override fun handleBackPress(): Boolean {
        if (pageLoaded) {
            goBackInWebView()
            return true
        }

        return false
    }

    /**
     * Do not use the built-in `webView.goBack()` but a custom history back implementation instead
     */
    fun goBackInWebView() {
        // evaluateJavascript delivers the script result as a JSON string. A result that is missing
        // or false therefore arrives as the text null or false, and that text, like a Kotlin null,
        // means the page did not go back.
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.back()") { result ->
            if (result == null || result.equals("null", true) || result.equals("false", true)) {
                handleBack()
            }
        }
    }

    override fun onWebViewCreated(webView: WebView) {
        super.onWebViewCreated(webView)
        webView.settings.apply {
            // Always load from network
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Clear the cached resources as well
        webView.clearCache(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pageLoaded = false
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()
        val configuration = resources.configuration
        // The lock set here is released again in onPause.
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.setNavigationOnClickListener {
            goBackInWebView()
        }
    }

    override fun onPageLoaded() {
        super.onPageLoaded()
        pageLoaded = true
    }

    fun skipRegistration(listener: ResultListener<Boolean>?) {
        // The listener gets true only for a result other than null or false, and it is never
        // called when webView is null.
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.skip()") { result ->
            if (result != null && !result.equals("null", true) && !result.equals(
                    "false",
                    true
                )
            ) {
                listener?.onResult(true)
            } else {
                listener?.onResult(false)
            }
        }
    }

    companion object
}

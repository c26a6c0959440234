/*
 * Shows a URL in a WebView inside a map module fragment, with a toolbar whose title comes from
 * saved state or the page, and a progress bar. ModuleWebViewClient decides what each navigation
 * does. handleUrl catches mailto, dismiss and app deep links. Other links load inline until the
 * page has finished loading and a touch has followed. After that they open a new child fragment
 * pushed under BACK_STACK_PREFIX. The client also serves matching portal pages from the SDK
 * instead of the network. A TouchInterceptView laid over the layout records the loaded state on
 * each touch. The companion builds instances from argument bundles and holds the shared deep-link
 * check.
 */
package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX.PortalPage
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.MapModuleFragment
import app.common.DeepLinkHandler
import de.geomobile.tourinfo.R
import app.view.inflate.LayoutHolder
import app.logging.Logger2
import app.util.StringUtils2
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

open class WebViewModuleFragment : MapModuleFragment() {

    var toolbar: Toolbar? = null
        private set

    private var progressBar: ProgressBar? = null

    var webView: WebView? = null
        private set

    private var url: String? = null

    fun getUrl(): String? = url

    protected fun closeWebViewFragments() {
        var numFragments = 0
        // Walks the back stack from the top and counts the unbroken run of entries pushed by
        // handleUrlOverride. Example: [A, prefixX, prefixY] gives 2.
        for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
            val entry = parentFragmentManager.getBackStackEntryAt(i)
            if (entry.name?.startsWith(BACK_STACK_PREFIX) == true) {
                ++numFragments
            } else {
                break
            }
        }

        // Goes back one more time than the count. With the example above, handleBack runs 3 times.
        repeat(numFragments + 1) {
            handleBack()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupViews(layout: LayoutHolder, bundle: Bundle?) {
        toolbar = layout.findView(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.close) {
                closeWebViewFragments()
            }
            // Returning false leaves the menu click unconsumed, even for the close item.
            false
        }
        progressBar = layout.findView(R.id.progress)
        webView = layout.findView<WebView>(R.id.web_view)?.also {
            it.settings.javaScriptEnabled = true
            // Cached content is used even when it is expired, and the network is used only when
            // nothing is cached.
            it.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            it.settings.domStorageEnabled = true
            it.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView?) {
                    super.onCloseWindow(window)
                    onCloseWindow2(window)
                }

                override fun onCreateWindow(
                    view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
                ): Boolean {
                    super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                    return onCreateWindow2(view, isDialog, isUserGesture, resultMsg)
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    progressBar?.progress = newProgress
                    // Hides the bar at both ends of a load: 0 and 100 give GONE, and 45 gives
                    // VISIBLE.
                    progressBar?.visibility = when (newProgress % 100 == 0) {
                        true -> View.GONE
                        false -> View.VISIBLE
                    }
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                    super.onReceivedTitle(view, title)
                    try {
                        URL(title)
                    } catch (e: MalformedURLException) {
                        setToolbarTitleIfEmpty(title)
                    }
                }
            }
        }

        if (bundle != null) {
            // The restored title is set before any page title arrives, so it wins, because
            // setToolbarTitleIfEmpty only fills a blank toolbar.
            setToolbarTitleIfEmpty(bundle.getString(STATE_TITLE))
        }

        val client = ModuleWebViewClient()
        webView?.webViewClient = client

        (layout.root as? ViewGroup)
            ?.addView(TouchInterceptView(client, requireContext()), -1, -1)

        webView?.let {
            onWebViewCreated(it)
        }

        loadUrl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved URL from a recreated fragment takes precedence over the one in the creation
        // arguments.
        url = savedInstanceState?.getString("url", null)
            ?: arguments?.getString("url", null)

        WebView.setWebContentsDebuggingEnabled(OAApplication.getServices(context)?.isDebug == true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        bundle: Bundle?
    ): View = LayoutHolder.inflate(R.layout.fragment_webview_module, inflater, container).also {
        setupViews(it, bundle)
    }.root.also {
        markInitialized(it)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Nulling the reference makes a later setUrl or loadUrl skip the destroyed WebView.
        webView?.destroy()
        webView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_TITLE, toolbar?.title?.toString())
        outState.putString("url", url)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // The sync runs only when the fragment is really being removed and was created with
        // triggerSyncOnClose, not on an ordinary stop.
        if (isRemoving && arguments?.getBoolean(TRIGGER_SYNC_ON_CLOSE, false) == true) {
            activity?.let {
                RepositoryManager
                    .instance(it.application)
                    .requestSync(Repository.Type.USER_PROFILE)
            }
        }
        super.onStop()
    }

    private fun loadUrl() {
        url?.let {
            Logger2.log(WebViewModuleFragment::class.java.name, "Loading url: $it")
            webView?.loadUrl(it)
        }
    }

    protected open fun handleUrl(url: String?): Boolean {
        var handled = false

        // If no branch matches, this returns false and ModuleWebViewClient takes over the
        // navigation.
        val uri = Uri.parse(url) ?: return false

        if (uri.scheme == "mailto") {
            handled = true
            startActivity(Intent(Intent.ACTION_SENDTO, uri))
        } else if (url?.startsWith("dismiss://webview") == true) {
            handled = true
            handleBack()
        } else if (openExternalUrl(this, url)) {
            handled = true
        }

        return handled
    }

    fun setUrl(url: String?) {
        this.url = url

        loadUrl()
    }

    private fun setToolbarTitleIfEmpty(title: String?) {
        // Only the first non-empty title lands. Once the toolbar has text, later titles are
        // dropped.
        if (toolbar?.title.isNullOrBlank() && StringUtils2.isNotEmpty(title)) {
            toolbar?.title = title
        }
    }

    protected open fun onWebViewCreated(webView: WebView) {
    }

    protected open fun createChildFragment(url: String?, showCloseButton: Boolean): WebViewModuleFragment {
        return createInstance(url = url, showCloseButton = showCloseButton)
    }

    protected open fun onPageLoaded() {
    }

    protected open fun onCloseWindow2(window: WebView?) {
    }

    protected open fun onCreateWindow2(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        return false
    }

    inner class ModuleWebViewClient : WebViewClient() {
        private var pageLoaded = false
        private var pageLoadedSnapshot = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            pageLoaded = true
            onPageLoaded()
        }

        override fun shouldOverrideUrlLoading(webView: WebView, urlResource: String?): Boolean {
            return handleUrlOverride(urlResource)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(webView: WebView, webResourceRequest: WebResourceRequest): Boolean {
            return handleUrlOverride(webResourceRequest.url?.toString())
        }

        private fun handleUrlOverride(url: String?): Boolean {
            // another link to open in a new page
            if (!handleUrl(url)) {
                // Returning false lets the WebView load the URL itself. This applies to redirects
                // and scripted loads before the page finishes, or before a touch has happened
                // since it finished.
                if (!pageLoaded || !pageLoadedSnapshot) {
                    return false
                }
                // getInt gives 0 when the key is absent, so only a fragment created with
                // showCloseButton passes the close button on to its child.
                val showCloseButton = arguments?.getInt(MODULE_TOOLBAR_MENU)?.let { it == R.menu.webview_close_menu } ?: false
                val fragment = createChildFragment(url, showCloseButton)
                // The prefixed back stack name is what closeWebViewFragments counts later.
                fragmentHost?.startElementWithTransitions(fragment, BACK_STACK_PREFIX + fragment::class.java.name, null, null)
            }

            // Returning true stops the WebView from loading the URL, whether handleUrl took it or
            // a child fragment did.
            return true
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            // Only approval and development API servers get an automatic reply with the fixed user
            // and password. Other servers get the default handling.
            if (oax.configuration.apiServer.isApproval() || oax.configuration.apiServer.isDevelopment()) {
                handler.proceed("<http-auth-user>", "<http-auth-password>")
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        // serves known portal pages from the SDK instead of the network
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url
            // getQueryParameter throws on non-hierarchical URIs such as mailto:, so those are
            // passed through first.
            if (url == null || !url.isHierarchical) {
                return super.shouldInterceptRequest(view, request)
            }

            val isPortalPage = url.getQueryParameter("apiCacheKey") != null

            if (!isPortalPage) {
                return super.shouldInterceptRequest(view, request)
            }

            val urlIdentifier = url.lastPathSegment ?: return super.shouldInterceptRequest(view, request)

            // Matches the request's last path segment against each PortalPage's configured URL,
            // and takes the first match.
            val portalPage = PortalPage.values().firstOrNull { page ->
                urlIdentifier == oax.projectX().portalPageUrl(page)?.toUri()?.lastPathSegment
            }

            if (portalPage == null || portalPage == PortalPage.PRO || portalPage == PortalPage.PRO_BENEFITS) {
                return super.shouldInterceptRequest(view, request)
            }

            // A null result from sync() makes this return null, so the WebView then loads the page
            // from the network.
            return oax.projectX().portalPage(portalPage).sync()?.let {
                WebResourceResponse("text/html", StandardCharsets.UTF_8.name(), it)
            }
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        fun snapshotPageLoaded() {
            // Called from TouchInterceptView on every touch, so the snapshot is true only if the
            // page had finished loading at the time of the last touch.
            pageLoadedSnapshot = pageLoaded
        }
    }

    companion object {

        private const val STATE_TITLE = "state_title"

        private const val BACK_STACK_PREFIX = "web_view_prefix"

        private const val MODULE_TOOLBAR_MENU = "module_toolbar_menu_id"

        private const val TRIGGER_SYNC_ON_CLOSE = "trigger_sync_on_close"

        /**
         * Exposes the argument key so callers can build their own bundles that turn on the
         * sync-on-close behaviour.
         */
        @JvmStatic
        val triggerSyncExtraKey: String
            get() = TRIGGER_SYNC_ON_CLOSE

        @JvmStatic
        fun openExternalUrl(fragment: MapModuleFragment, url: String?): Boolean {
            val uri = Uri.parse(url)
            if (uri == null) {
                return false
            }

            // Scheme matching ignores case. Plain http links to other hosts fall through to false,
            // and the WebView handles them.
            val handled =
                // Non-Http scheme handled by the app itself
                fragment.getString(R.string.app_uri_scheme_generic).equals(uri.scheme, true) ||
                    fragment.getString(R.string.app__url_scheme).equals(uri.scheme, true) ||
                    uri.host?.startsWith("play.google.com") == true

            if (!handled) {
                return false
            }

            val i = Intent(Intent.ACTION_VIEW)
            i.data = uri

            // The VIEW intent goes to DeepLinkHandler. The result is false when the fragment has
            // no activity or the activity is not an AppCompatActivity.
            return fragment.activity?.let { it as? AppCompatActivity }
                ?.let { activity ->
                    DeepLinkHandler(fragment.fragmentHost, fragment.mapHost)
                        .handleIntent(activity, i)
                } ?: false
        }

        @JvmStatic
        fun newInstance(url: String?): WebViewModuleFragment {
            return createInstance(url = url)
        }

        @JvmStatic
        fun createInstance(
            url: String?,
            title: String? = null,
            triggerSyncOnClose: Boolean = false,
            showCloseButton: Boolean = false
        ): WebViewModuleFragment {
            // The module_toolbar_menu_id key is written only when showCloseButton is true. Its
            // absence is what handleUrlOverride reads as no close button.
            return WebViewModuleFragment().also {
                it.arguments = Bundle().also { b ->
                    b.putString("url", url)
                    b.putString("module_title", title)
                    b.putBoolean(TRIGGER_SYNC_ON_CLOSE, triggerSyncOnClose)
                    if (showCloseButton) {
                        b.putInt(MODULE_TOOLBAR_MENU, R.menu.webview_close_menu)
                    }
                }
            }
        }
    }
}

package app.consent

import android.view.Menu
import android.webkit.WebView
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.geomobile.tourinfo.R

/** The privacy page of the legal pages, with a toolbar entry to the user's privacy settings. */
class PrivacyFragment : WebViewModuleFragment() {

    override fun onWebViewCreated(webView: WebView) {
        super.onWebViewCreated(webView)
        toolbar?.menu?.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.community_privacy)?.setOnMenuItemClickListener {
            hostApi?.startWithTransitions(PrivacySettingsFragment.newInstance(), null)
            true
        }
    }
}

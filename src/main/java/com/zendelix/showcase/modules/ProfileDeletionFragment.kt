/*
 * Hosts a web page for deleting the profile and reports whether the deletion finished. handleUrl
 * watches navigation for a URL ending in profile-deleted.html, records it in profileDeleted and
 * pops back to the settings screen. onStop then publishes the flag as a fragment result, so
 * listeners get false if the user leaves before that page is reached.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.setFragmentResult
import com.zendelix.showcase.settings.SettingsFragment

class ProfileDeletionFragment : WebViewModuleFragment() {

    private var profileDeleted = false

    override fun onStop() {
        val data = Bundle()
        data.putBoolean("profile_deleted", profileDeleted)
        setFragmentResult("profile_deletion_module_fragment_profile_deleted", data)

        super.onStop()
    }

    override fun onPageLoaded() {
        super.onPageLoaded()

        // Empties the web view's back/forward list after each load, so it never holds earlier
        // pages.
        webView?.clearHistory()
    }

    override fun handleUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) }
        val lastPathSegment = uri?.lastPathSegment
        if (lastPathSegment == "profile-deleted.html") {
            profileDeleted = true
            moduleHost().popBackStackTo(SettingsFragment::class.java.name)
            return true
        }

        return false
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, moduleTitle: String?): ProfileDeletionFragment {
            val args = Bundle().apply {
                putString("url", url)
                putString("module_title", moduleTitle)
            }
            return ProfileDeletionFragment().apply { arguments = args }
        }
    }

}

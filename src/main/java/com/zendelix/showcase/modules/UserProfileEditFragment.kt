package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The signed-in user's profile form, the portal's profile page opened with the user's session
 * token; the profile is synced again when the page closes.
 */
class UserProfileEditFragment : WebViewModuleFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val args = requireArguments()
        if (args.getString("url") == null) {
            val user = OAX(requireContext()).communityX().user()
            user.activeSession?.token?.let { args.putString("url", user.getOnboardingUrl(false, it)) }
        }
        super.onCreate(savedInstanceState)
    }

    companion object {
        @JvmStatic
        fun newInstance(moduleTitle: String?, user: User) = UserProfileEditFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", moduleTitle)
                putString("user_id", user.id)
                putBoolean(triggerSyncExtraKey, true)
            }
        }
    }
}

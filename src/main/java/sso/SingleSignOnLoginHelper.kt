package sso

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/** Runs the community login a login screen's arguments ask for and reports its result. */
object SingleSignOnLoginHelper {

    /** Logs in with the stored session (auto login). */
    @JvmStatic
    fun autoLogin(fragment: Fragment, listener: ResultListener<LoginResult>): BaseRequest<LoginResult> =
        OAX(fragment.requireContext()).community().user().autoLogin().also { it.async(listener) }

    /**
     * Logs in with the single sign-on provider and token of [arguments] (login_single_sign_on_*),
     * else with their user name and password (login_user_name, login_password).
     */
    @JvmStatic
    fun login(fragment: Fragment, arguments: Bundle?, listener: ResultListener<LoginResult>): BaseRequest<LoginResult> {
        val user = OAX(fragment.requireContext()).community().user()
        val provider = arguments?.getSerializable("login_single_sign_on_provider") as? SingleSignOnProvider
        val request = if (provider != null) {
            user.singleSignOnLogin(provider, arguments.getString("login_single_sign_on_token").orEmpty())
        } else {
            user.login(arguments?.getString("login_user_name").orEmpty(), arguments?.getString("login_password").orEmpty())
        }
        return request.also { it.async(listener) }
    }
}

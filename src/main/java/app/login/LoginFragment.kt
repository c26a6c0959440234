/*
 * Starts the login on creation, and every outcome ends in deliver. deliver drops the result once
 * the fragment is no longer added. pendingResult is the only state linking the login callback to
 * the sync listener: it is set before the listener registers and cleared before delivery, so a
 * waited-for result goes out once. onDestroy cancels the request and unregisters, so a profile
 * wait still open then ends without any report.
 */
package app.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import sso.SingleSignOnLoginHelper

/**
 * Headless fragment that logs in with user name and password or a single sign-on token and reports
 * the result to its parent fragment (or activity) as a [LoginListener]; a successful login requests a
 * community sync, and with wait_for_profile_sync it is reported only after the profile has synced.
 */
class LoginFragment : Fragment(), RepositoryManager.SyncStatusListener {

    interface LoginListener {
        /**
         * The result may be null; onLogin passes a null result on unchanged.
         */
        fun onLoginResult(fragment: LoginFragment, result: LoginResult?)
    }

    private var request: BaseRequest<LoginResult>? = null
    private var pendingResult: LoginResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments come from newInstance or create. The returned request is kept only so
        // onDestroy can cancel it.
        request = SingleSignOnLoginHelper.login(this, arguments) { result -> onLogin(result) }
    }

    private fun onLogin(result: LoginResult?) {
        // A null result, or a false or null isSuccess, is delivered at once with no sync.
        if (result?.isSuccess != true) return deliver(result)
        // The new session's profile comes with a community sync, as after the other sign-ins.
        RepositoryManager.instance(requireContext()).apply {
            if (arguments?.getBoolean("wait_for_profile_sync", false) == true) {
                // The result is parked and the listener registered before requestCommunitySync, so
                // a status change caused by that sync is not missed.
                pendingResult = result
                registerSyncStatusListener(this@LoginFragment)
            }
            requestCommunitySync()
        }
        // pendingResult is set only in the waiting branch. Without waiting, the success is
        // delivered here; with waiting, onStatusChanged delivers it.
        if (pendingResult == null) deliver(result)
    }

    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        // Status changes while no result waits are ignored, including any that arrive after
        // delivery.
        val result = pendingResult ?: return
        // A sync that is still running, or one that finished without the user profile, keeps the
        // result waiting.
        if (!syncStatus.isRunning && syncStatus.doneRepositories.contains(Repository.Type.USER_PROFILE)) {
            pendingResult = null
            // The listener is cleared before delivery, so later sync events cannot deliver the
            // same result again.
            RepositoryManager.instance(requireContext()).unregisterSyncStatusListener(this)
            deliver(result)
        }
    }

    private fun deliver(result: LoginResult?) {
        if (!isAdded) return
        // The parent fragment takes precedence over the activity. If neither implements the
        // interface, the result is dropped.
        val listener = (parentFragment as? LoginListener) ?: (activity as? LoginListener)
        listener?.onLoginResult(this, result)
    }

    override fun onDestroy() {
        request?.cancel()
        // This also unregisters when a login is still waiting for a profile sync that never
        // finished.
        context?.let { RepositoryManager.instance(it).unregisterSyncStatusListener(this) }
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newInstance(userName: String?, password: String?, waitForProfileSync: Boolean) = LoginFragment().apply {
            arguments = Bundle().apply {
                putString("login_user_name", userName)
                putString("login_password", password)
                putBoolean("wait_for_profile_sync", waitForProfileSync)
            }
        }

        @JvmStatic
        fun create(provider: SingleSignOnProvider, token: String, waitForProfileSync: Boolean) = LoginFragment().apply {
            arguments = Bundle().apply {
                putSerializable("login_single_sign_on_provider", provider)
                putString("login_single_sign_on_token", token)
                putBoolean("wait_for_profile_sync", waitForProfileSync)
            }
        }
    }
}

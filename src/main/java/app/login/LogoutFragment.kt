/*
 * Starts the logout once, in onCreate, and keeps the request only so onDestroy can cancel it. The
 * async callback hands the result to the parent fragment, else to the activity, and only while the
 * fragment is still added.
 */
package app.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LogoutResult

/** Headless fragment that logs the user out and reports to its parent fragment (or activity). */
class LogoutFragment : Fragment() {

    interface LogoutListener {
        fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?)
    }

    private var request: BaseRequest<LogoutResult>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is attached to the same request object that is stored in the field, which
        // is the object onDestroy cancels.
        request = RepositoryManager.instance(requireContext()).logoutUser().also { logout ->
            logout.async { result ->
                if (isAdded) ((parentFragment as? LogoutListener) ?: (activity as? LogoutListener))?.onLogoutResult(this, result)
            }
        }
    }

    override fun onDestroy() {
        request?.cancel()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newInstance() = LogoutFragment()
    }
}

/*
 * Gives screens the signed-in user from the shared UserProfileLoader, either directly or through a
 * callback.
 */
package app.account

import android.app.Application
import androidx.fragment.app.Fragment
import app.livedata.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

/** The signed-in user as screens ask for it: the loaded profile, or null when signed out. */
object AccountUtils {
    /**
     * Null when the fragment has no context (not attached) or the profile loader holds no user
     * yet.
     */
    @JvmStatic fun currentUser(fragment: Fragment): User? =
        (fragment.context?.applicationContext as? Application)?.let { UserProfileLoader.getInstance(it).value }

    /**
     * The callback runs at once, before this call returns, with the profile's current value.
     */
    @JvmStatic fun loadUser(fragment: Fragment, callback: (User?) -> Unit) = callback(currentUser(fragment))
    @JvmStatic fun requestUser(fragment: Fragment, callback: (User?) -> Unit) = loadUser(fragment, callback)
    @JvmStatic fun checkLoggedIn(fragment: Fragment, callback: (Boolean) -> Unit) = callback(currentUser(fragment) != null)
    @JvmStatic fun checkLogin(fragment: Fragment, callback: (Boolean) -> Unit) = checkLoggedIn(fragment, callback)
}

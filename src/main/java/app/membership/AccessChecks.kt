package app.membership

import com.zendelix.showcase.framework.BaseFragment

/**
 * The membership checks a detail page runs before an action, callable from Java.
 */
object AccessChecks {

    /** Answers whether the user may save content offline (Pro or the offline storage feature). */
    @JvmStatic
    fun checkOfflineAccess(fragment: BaseFragment, callback: (Boolean) -> Unit) =
        MembershipGuards.observeOfflineAccess(fragment, callback)

    /** Answers whether a user is signed in. */
    @JvmStatic
    fun checkLogin(fragment: BaseFragment, callback: (Boolean) -> Unit) =
        MembershipGuards.observeUserPresent(fragment, callback)
}

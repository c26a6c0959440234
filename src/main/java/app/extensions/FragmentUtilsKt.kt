package app.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Requires a context, no saved state, and both child-manager checks returning false.
 */
val Fragment.isFragmentUsable: Boolean
    get() = context != null && !isDetached && !isStateSaved
                && !childFragmentManager.L0() && !childFragmentManager.T0()

val FragmentActivity.isActivityUsable: Boolean
    get() = !isDestroyed && !supportFragmentManager.L0() && !supportFragmentManager.T0()

/*
 * Checks whether a Fragment or FragmentActivity can still be worked with: it must have a context,
 * not be detached, and its fragment manager must be neither destroyed nor state-saved; the
 * functions and the FragmentUtils object wrap the same property for Java callers.
 */
@file:JvmName("FragmentUtilsKt")
package app.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

val Fragment.isFragmentUsable: Boolean
    get() = context != null && !isDetached && !isStateSaved
                && !childFragmentManager.isDestroyed && !childFragmentManager.isStateSaved

val FragmentActivity.isActivityUsable: Boolean
    get() = !isDestroyed && !supportFragmentManager.isDestroyed && !supportFragmentManager.isStateSaved

@JvmName("isUsable")
fun Fragment.isFragmentUsable(): Boolean = isFragmentUsable

/**
 * A null fragment yields false.
 */
@JvmName("isUsableFragment")
fun isFragmentUsable(fragment: Fragment?): Boolean = fragment?.isFragmentUsable == true

/** The fragment checks in object form. */
object FragmentUtils {
    @JvmStatic fun isFragmentUsable(fragment: Fragment?): Boolean = fragment?.isFragmentUsable == true
    @JvmStatic fun isSafe(fragment: Fragment?): Boolean = isFragmentUsable(fragment)
}

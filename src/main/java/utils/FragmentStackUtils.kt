package utils

import androidx.fragment.app.FragmentManager

object FragmentStackUtils {
    /** The name of the newest back stack entry, null without one. */
    @JvmStatic
    fun getTopTag(fragmentManager: FragmentManager): String? =
        fragmentManager.backStackEntryCount.takeIf { it > 0 }?.let { fragmentManager.getBackStackEntryAt(it - 1).name }
}

/*
 * Lets fragments take part in back-press handling. A fragment implements handleBackPress and
 * returns true when it consumed the press. dispatchBackPress asks a parent's direct children that
 * implement the interface, then falls back to popping the parent's own child back stack.
 */
package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import app.extensions.isFragmentUsable
import app.logging.Logger2

interface BackPressHandler {

    fun handleBackPress(): Boolean

    companion object BackPressDispatcher {

        fun dispatchBackPress(f: Fragment): Boolean {
            Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed()")

            // A fragment that is not added or not usable consumes nothing, and false leaves the
            // press to the caller.
            if (!(f.isAdded && isFragmentUsable(f))) {
                return false
            }

            // Filter to get only direct child fragments of the current fragment
            val childFragments = mutableListOf<BackPressHandler>()
            for (childFragment in f.childFragmentManager.fragments) {
                if (childFragment.parentFragment == f && childFragment is BackPressHandler) {
                    childFragments.add(childFragment)
                }
            }

            // Try the child fragments first, last added first
            for (childFragment in childFragments.reversed()) {
                // The first child that returns true stops the walk. With children A then B in the
                // list, B is asked first, and A only if B declines.
                if (childFragment.handleBackPress()) {
                    Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() child fragment consumed the back press")
                    return true
                }
            }

            Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() no child fragment consumed the back press")

            // Fall back to the child back stack
            if (isFragmentUsable(f) && !f.isRemoving && f.childFragmentManager.backStackEntryCount > 0) {
                Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed() has back stack entries <- consumed the back press")
                // The pop runs synchronously, and true is returned whether or not it removed an
                // entry.
                f.childFragmentManager.popBackStackImmediate()
                return true
            }

            return false
        }
    }
}

/*
 * Wraps a SavedStateRegistry for a SavedStateOwner. enableRestore attaches a Recreator for the
 * owner to its lifecycle and passes that lifecycle to the registry, performRestore loads a saved
 * bundle into the registry, and saveState writes the registry's state out. A restore must happen
 * before the owner reaches STARTED.
 */
package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateRestarter(private val owner: SavedStateOwner) {

    val savedStateController: SavedStateRegistry = SavedStateRegistry()

    private var restored: Boolean = false

    fun enableRestore() {
        val lifecycle = owner.lifecycle
        check(lifecycle.b() == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        lifecycle.a(Recreator(owner))
        savedStateController.e(lifecycle)
        restored = true
    }

    /**
     * Performs a state restore.
     *
     * @param savedState The bundle with restored state.
     */
    fun performRestore(savedState: Bundle?) {
        // enableRestore runs at most once through the restored flag, so a first performRestore
        // must still pass its INITIALIZED check.
        if (!restored) {
            enableRestore()
        }
        val lifecycle = owner.lifecycle
        // Throws IllegalStateException once the state is STARTED or later.
        check(!lifecycle.b().isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is ${lifecycle.b()}" }
        savedStateController.f(savedState)
    }

    /**
     * @param outBundle where to save the state
     */
    fun saveState(outBundle: Bundle) {
        savedStateController.g(outBundle)
    }

    companion object Factory {
        @JvmStatic
        fun create(owner: SavedStateOwner) = SavedStateRestarter(owner)
    }

}

package app.restore

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A LifecycleOwner that also exposes the registry holding its saved state.
 */
interface SavedStateOwner : LifecycleOwner {

    /**
     * The registry holding this owner's saved state.
     */
    val savedStateRegistry: SavedStateRegistry

}

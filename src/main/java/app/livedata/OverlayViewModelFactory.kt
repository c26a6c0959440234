/*
 * Creates a new MapContentViewModel for the given Application on every call.
 */
package app.livedata

import android.app.Application

object OverlayViewModelFactory : (Application) -> MapContentViewModel {

    override fun invoke(it: Application) = MapContentViewModel(it)
}

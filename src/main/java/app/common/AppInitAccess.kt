/*
 * Static startup hook that takes the Application and keeps no state.
 */
package app.common

import android.app.Application

object AppInitAccess {
    @JvmStatic
    fun init(application: Application) {
        // Nothing to initialize.
    }
}

/*
 * Every call into this tracker returns without doing anything.
 */
package app.common

import android.app.Application

object SignUpTracker {

    @JvmStatic
    fun init(application: Application) {
    }

    fun trackSignUp(signUpMethod: String) {
    }

    fun setTrackingEnabled(enabled: Boolean) {
    }
}

/*
 * Exposes crash reporting hooks as JvmStatic members so Java callers can reach them without the
 * instance; setUser stores nothing.
 */
package app.common

import android.app.Application
import com.zendelix.sdk.objects.ooi.verbose.User

/** Crash reporting facade whose calls have no effect, except [produceCrash]. */
object CrashlyticsAccess {
    @JvmStatic
    fun init(application: Application) {
    }

    @JvmStatic
    fun logMessage(message: String) {
    }

    @JvmStatic
    fun recordError(message: String) {
    }

    @JvmStatic
    fun produceCrash() {
        // Nothing here catches the exception, so it unwinds the caller's stack.
        throw RuntimeException("Forced crash via CrashlyticsAccess#produceCrash()")
    }

    @JvmStatic
    fun setUser(user: User?) {
    }
}

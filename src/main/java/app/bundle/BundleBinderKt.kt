/*
 * Static helper that lets Java code store a binder, possibly null, in a Bundle under a key.
 */
package app.bundle

import android.os.Bundle
import android.os.IBinder

object BundleBinderKt {
    @JvmStatic
    fun putBinder(bundle: Bundle, key: String, value: IBinder?) {
        bundle.putBinder(key, value)
    }
}

/*
 * Answers whether a network is connected and supplies a fixed connect and read timeout.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager

/** Connectivity checks. */
object NetworkUtils {
    private const val TIMEOUT_MS = 30_000

    @Suppress("DEPRECATION")
    @JvmStatic fun isOnline(context: Context?): Boolean {
        // A null context, a missing connectivity service or no active network yields false rather
        // than an exception.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Connect and read timeout in milliseconds. */
    @JvmStatic fun getNetworkTimeout(context: Context?): Int = TIMEOUT_MS
}

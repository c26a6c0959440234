package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The state of the device's active network. */
public object ConnectivityUtils {

    /** Below this downstream bandwidth (kbit/s) a connection counts as bad. */
    private const val BAD_BANDWIDTH_KBPS = 150

    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
    }

    @JvmStatic
    public fun isNetworkAvailable(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    @JvmStatic
    public fun isWifiAvailable(context: Context): Boolean =
        isNetworkAvailable(context) && capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** No network, or one whose known downstream bandwidth is very low. */
    @JvmStatic
    public fun isBadNetworkConnection(context: Context): Boolean {
        if (!isNetworkAvailable(context)) return true
        val kbps = capabilities(context)?.linkDownstreamBandwidthKbps ?: 0
        return kbps in 1 until BAD_BANDWIDTH_KBPS
    }
}

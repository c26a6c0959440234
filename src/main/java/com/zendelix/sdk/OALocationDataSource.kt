/*
 * Picks the newest last-known fix among the enabled location providers and wraps it, using NaN as
 * the altitude when the fix has none. A missing location service or a SecurityException also
 * yields null.
 */
package com.zendelix.sdk

import android.content.Context
import android.location.LocationManager
import com.zendelix.sdk.objects.ApiLocation

/** The newest last known location of the device's providers, or null without permission. */
internal class OALocationDataSource(private val context: Context) : LocationDataSource {
    override fun queryLocation(): ApiLocation? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // getProviders(true) lists only enabled providers. Providers without a fix are
            // dropped, and the fix with the greatest time wins.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?.let { ApiLocation(it.latitude, it.longitude, if (it.hasAltitude()) it.altitude else Double.NaN) }
        } catch (e: SecurityException) {
            null
        }
    }
}

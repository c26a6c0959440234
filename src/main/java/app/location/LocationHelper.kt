/*
 * Answers location questions for callers that may hold a null context. Each check returns false,
 * and the lookup returns null, when the context, the location service or the permission is
 * missing. The four alias getters all forward to getLastLocation, so none of them asks for a fresh
 * fix. locationToTimeZoneString derives the offset from longitude alone.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Device location: permission and settings checks, and the newest last known fix of any provider. */
object LocationHelper {

    /**
     * Either the fine or the coarse permission is enough, so a grant of coarse location only still
     * passes.
     */
    @JvmStatic fun hasLocationPermission(context: Context?): Boolean = context != null &&
        (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

    private fun manager(context: Context?) = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    @JvmStatic fun isLocationEnabled(context: Context?): Boolean =
        manager(context)?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

    /** Location on and permitted. */
    @JvmStatic fun isLocationAvailable(context: Context?): Boolean = isLocationEnabled(context) && hasLocationPermission(context)

    /**
     * Both the hardware feature and a registered GPS provider must be present. A device that
     * declares the feature but lists no GPS provider gives false.
     */
    @JvmStatic fun hasGps(context: Context?): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) == true &&
            manager(context)?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true

    /** The newest last known location of all providers; null without permission or fix. */
    @JvmStatic fun getLastLocation(context: Context?): Location? {
        val lm = manager(context) ?: return null
        if (!hasLocationPermission(context)) return null
        return try {
            // getProviders(true) lists only enabled providers. Providers without a cached fix are
            // dropped, an empty list gives null, and among fixes with equal times the first one
            // wins.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // If the permission is revoked between the check and this call, the SecurityException
            // is treated as having no fix.
            null
        }
    }
    @JvmStatic fun getLocation(context: Context?): Location? = getLastLocation(context)
    @JvmStatic fun getCurrentLocation(context: Context?): Location? = getLastLocation(context)
    @JvmStatic fun getLastKnownLocation(context: Context?): Location? = getLastLocation(context)
    @JvmStatic fun lastKnownLocation(context: Context?): Location? = getLastLocation(context)

    /** Nautical time zone of the location ("GMT+01:00" for 15° east), from its longitude. */
    @JvmStatic fun locationToTimeZoneString(location: Location): String {
        // Example: longitude 7.5 gives 0.5, which rounds to 1 and yields "GMT+01:00". Longitude
        // -22.6 gives about -1.51 and yields "GMT-02:00". Longitude -7.5 gives -0.5, which rounds
        // up to 0 and yields plain "GMT".
        val hours = (location.longitude / 15.0).roundToInt()
        return if (hours == 0) "GMT" else String.format(Locale.ROOT, "GMT%s%02d:00", if (hours < 0) "-" else "+", abs(hours))
    }
}

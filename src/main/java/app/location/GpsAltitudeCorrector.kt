package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import timber.log.Timber

class GpsAltitudeCorrector {

    private var latestFix: GeoidFix? = null
    private var lastAppliedFix: GeoidFix? = null
    private var provider: GeoidProvider? = null
    private var nmeaListener: OnNmeaMessageListener? = null

    companion object {
        private const val KEY_APPLIED = "geoid_fix_applied"
        private const val MAX_DIST_METERS = 50_000f
    }

    /**
     * Data class for NMEA geoid separation fix.
     */
    data class GeoidFix(
        val latitude: Double,
        val longitude: Double,
        val geoidal_separation: Double,
        val timestamp: Long
    )

    /**
     * Start listening for NMEA GGA sentences and prepare provider.
     */
    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        provider = GeoidProvider(context)
        /**
         * Seeding from the stored fix lets altitudes be corrected before any NMEA sentence
         * arrives.
         */
        lastAppliedFix = provider!!.load()
        updateLatestFix(lastAppliedFix)

        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // NMEA GGA sentence listener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nmeaListener = OnNmeaMessageListener { message, timestamp ->
                    onNmeaMessage(timestamp, message)
                }
                lm.addNmeaListener(nmeaListener!!, null)
            }
        }
    }

    /**
     * Stop listening for NMEA updates.
     */
    fun stop(context: Context) {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This is null when start never registered a listener, so nothing is removed.
                nmeaListener?.let { lm.removeNmeaListener(it) }
            }
        }
    }

    /**
     * Handle incoming NMEA sentences: parse GGA, store the fix and hand it to the provider if needed.
     */
    private fun onNmeaMessage(nmeaTimestamp: Long, message: String) {
        val fix = parseGgaSentence(nmeaTimestamp, message) ?: return
        Timber.d("created geoidfix: $fix")
        Timber.d("nmea-ts: $nmeaTimestamp, current: ${System.currentTimeMillis()}")
        updateLatestFix(fix)

        if (shouldApplyFix(fix)) {
            provider?.save(fix)
            lastAppliedFix = fix
        }
    }

    /** Only do this at most once every 5 minutes */
    private fun shouldApplyFix(fix: GeoidFix?): Boolean {
        // The first fix is always saved; later ones only once 5 minutes of NMEA time have passed
        // since the last saved one.
        return (fix != null) && (lastAppliedFix == null
                || fix.timestamp - lastAppliedFix!!.timestamp >= TimeUnit.MINUTES.toMillis(5))
    }

    /**
     * Apply the latest geoid fix to the given [location] unless it was already corrected.
     */
    fun applyAltitudeFix(location: Location?) {
        val fix = latestFix
        // The applied flag stops a second call from subtracting the separation twice.
        if (location == null || !location.hasAltitude() || isFixApplied(location) || fix == null) return

        Timber.d(
            "trying to apply altitude fix: altitude=${location.altitude}, geoidal_separation=${fix.geoidal_separation}"
        )

        // Check if this location is close enough in time OR space to the fix
        if (abs(location.time - fix.timestamp) < TimeUnit.HOURS.toMillis(1)) {
            // If the location is within 1 hour of the fix, apply the corrected altitude
            location.altitude -= fix.geoidal_separation
            markFixApplied(location)
            Timber.d("Applied altitude fix (time-based): new altitude=${location.altitude}")
        } else {
            // If the fix comes from a different point/time, fall back to the distance approach
            val distanceResults = FloatArray(1)
            Location.distanceBetween(
                fix.latitude, fix.longitude,
                location.latitude, location.longitude,
                distanceResults
            )
            val distance = distanceResults[0]

            // Beyond 50 km the separation is not applied and the altitude is left unchanged.
            if (distance <= MAX_DIST_METERS) {
                location.altitude -= fix.geoidal_separation
                markFixApplied(location)
                Timber.d("Applied altitude fix (distance=$distance): new altitude=${location.altitude}")
            }
        }
    }

    private fun isFixApplied(location: Location) = location.extras?.getBoolean(KEY_APPLIED, false) ?: false

    private fun markFixApplied(location: Location) {
        // Extras may be null, so a new Bundle is attached first and the flag stays on the
        // location.
        val extras = location.extras ?: Bundle().also { location.extras = it }
        extras.putBoolean(KEY_APPLIED, true)
    }

    private fun updateLatestFix(fix: GeoidFix?) {
        // Only a strictly newer fix replaces the current one. With no current fix the let yields
        // null, which is not false, so the first fix is always taken.
        if (fix != null && latestFix?.let { it.timestamp < fix.timestamp } != false) {
            latestFix = fix
        }
    }

    // region: NMEA parsing helpers

    /**
     * Parse an NMEA GGA sentence and extract the geoid separation (field index 11).
     * @param sentence Full NMEA GGA sentence (starts with $GPGGA or $GNGGA)
     * @return GeoidFix or null if parse fails
     */
    private fun parseGgaSentence(timestamp: Long, sentence: String): GeoidFix? {
        // Only the GP and GN talker prefixes are accepted; other GGA sentences yield null.
        if (!sentence.startsWith("\$GPGGA") && !sentence.startsWith("\$GNGGA")) return null

        // Trailing empty fields are dropped, so the count varies; at least 12 parts guarantees
        // index 11 exists.
        val parts = Regex(",").split(sentence, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Must have between 12 and 15 parts
        if (parts.size in 12..15) {
            val lat = parseCoordinate(parts[2], parts[3])
            val lon = parseCoordinate(parts[4], parts[5])
            // A blank or non-numeric separation field rejects the whole sentence.
            val separation = parts[11].toDoubleOrNull()

            if (lat != null && lon != null && separation != null) {
                return GeoidFix(
                    latitude = lat,
                    longitude = lon,
                    geoidal_separation = separation,
                    timestamp = timestamp
                )
            }
        }
        return null
    }

    /**
     * Parse NMEA coordinates (DDMM.mmmm or DDDMM.mmmm) + direction to decimal degrees
     */
    private fun parseCoordinate(value: String?, direction: String?): Double? {
        if (value.isNullOrEmpty() || direction.isNullOrEmpty()) return null

        val degrees = value.toDoubleOrNull() ?: return null
        val deg = floor(degrees / 100)
        // The fractional part holds minutes/100, and dividing by 0.6 turns it into degrees. For
        // example, 4807.038 gives 48 + 0.07038/0.6 = 48.1173.
        val min = (degrees / 100 - deg) / 0.6

        return when (direction) {
            "N", "E" -> deg + min
            "S", "W" -> -(deg + min)
            else -> null
        }
    }
// endregion
}

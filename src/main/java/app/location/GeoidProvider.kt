/*
 * Stores a single geoid fix in a private preferences file and reads it back. The doubles are kept
 * as their raw bit patterns in long entries, so a save followed by a load gives back exactly the
 * same values.
 */
package app.location

import android.content.Context

/** Keeps the last applied geoid fix, so altitudes can be corrected before the next NMEA sentence. */
class GeoidProvider(context: Context) {
    private val preferences = context.getSharedPreferences("geoid_fix", Context.MODE_PRIVATE)

    fun load(): GpsAltitudeCorrector.GeoidFix? {
        // The timestamp key marks that a fix was saved. Without it, load returns null instead of a
        // fix made of default zeros.
        if (!preferences.contains("timestamp")) return null
        return GpsAltitudeCorrector.GeoidFix(
            java.lang.Double.longBitsToDouble(preferences.getLong("latitude", 0)),
            java.lang.Double.longBitsToDouble(preferences.getLong("longitude", 0)),
            java.lang.Double.longBitsToDouble(preferences.getLong("separation", 0)),
            preferences.getLong("timestamp", 0)
        )
    }

    fun save(fix: GpsAltitudeCorrector.GeoidFix) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load straight after a save already sees the new fix.
        preferences.edit()
            .putLong("latitude", fix.latitude.toRawBits())
            .putLong("longitude", fix.longitude.toRawBits())
            .putLong("separation", fix.geoidal_separation.toRawBits())
            .putLong("timestamp", fix.timestamp)
            .apply()
    }
}

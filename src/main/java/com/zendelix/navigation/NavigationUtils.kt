/*
 * Turns a route's GeoJSON data and the navigation state into what the navigation screen shows and
 * announces. It supplies meta texts with app-string fallbacks, relative and compass directions
 * from angles, formatted distances, drawables and labels for turn signs, and a filter for crossing
 * features. Every function is stateless and static for Java callers. getMetaTextKeyFromAngle picks
 * the key that getMetaText resolves, and drawableForSign pairs with shouldFlipSign so right turns
 * reuse mirrored left-turn arrows. sendDebugReport writes the route, the current location match
 * and a map snapshot into the cache folder, then passes the three files to a callback.
 */
package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.format2.FormatterFactory
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import de.geomobile.tourinfo.R
import java.io.File
import kotlin.math.roundToLong

/** Texts, signs and crossings of a navigation route. */
object NavigationUtils {
    /**
     * Plain static fields, so Java code reads these resource ids without a getter.
     */
    @JvmField val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_ended_head
    @JvmField val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.nav_destination_reached_head
    @JvmField val ENDED_NAVIGATION_TEXT_RES_ID = R.string.nav_ended_text
    @JvmField val PROCEED_TEXT_RES_ID = R.string.nav_proceed
    @JvmField val STOP_TEXT_RES_ID = R.string.nav_stop

    /** Keys of the route's meta texts; a route without its own text for a key uses the app's. */
    enum class MetaTextKey(val rawValue: String, @StringRes val defaultRes: Int) {
        /**
         * rawValue is looked up under meta.texts in a feature's properties; defaultRes is used
         * when no feature has a text for it.
         */
        WRONG_DIRECTION("wrongDirection", R.string.nav_meta_wrong_direction),
        BACK_ON_THE_TRACK("backOnTheTrack", R.string.nav_meta_back_on_track),
        BESIDE_THE_TRACK("besideTheTrack", R.string.nav_meta_beside_track),
        FAR_OFF_THE_TRACK("farOffTheTrack", R.string.nav_meta_far_off_track),
        CLAUSE_LINKAGE("clauseLinkage", R.string.nav_meta_clause_linkage),
        ROUTE_AHEAD("routeAhead", R.string.nav_meta_route_ahead),
        ROUTE_RIGHT("routeRight", R.string.nav_meta_route_right),
        ROUTE_BEHIND("routeBehind", R.string.nav_meta_route_behind),
        ROUTE_LEFT("routeLeft", R.string.nav_meta_route_left),
    }

    /**
     * Features are scanned in order and the first one with a text node at meta.texts.<rawValue>
     * wins. path() yields a missing node instead of null, and textValue() gives null for anything
     * but text, so absent or non-text entries fall through to the next feature. A null route, or
     * no match at all, returns the app string.
     */
    @JvmStatic
    fun getMetaText(context: Context, route: GeoJsonFeatureCollection?, key: MetaTextKey): String {
        val text = route?.features?.firstNotNullOfOrNull {
            it.properties?.path("meta")?.path("texts")?.path(key.rawValue)?.textValue()
        }
        return text ?: context.getString(key.defaultRes)
    }

    /** The key telling where the route lies, for the angle from the heading to the route. */
    @JvmStatic
    fun getMetaTextKeyFromAngle(degrees: Float): MetaTextKey {
        // Normalises any angle to [0, 360): for example -30 gives -30 % 360 = -30, then 330, which
        // counts as ahead; 400 becomes 40.
        val angle = ((degrees % 360) + 360) % 360
        return when {
            // Four 90° sectors: ahead from 315 up to 45, right to 135, behind to 225, and left for
            // the rest. For example 100 gives ROUTE_RIGHT.
            angle < 45 || angle >= 315 -> MetaTextKey.ROUTE_AHEAD
            angle < 135 -> MetaTextKey.ROUTE_RIGHT
            angle < 225 -> MetaTextKey.ROUTE_BEHIND
            else -> MetaTextKey.ROUTE_LEFT
        }
    }

    /** The distance, rounded to [roundTo] meters when that is positive. */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: FormatterFactory, distance: Number, roundTo: Double = 0.0): String {
        var meters = distance.toDouble()
        // Rounds to the nearest multiple of roundTo: 1234 m with roundTo 50 gives 24.68, then 25,
        // then 1250. A tie such as 1225 gives 24.5, which rounds up to 1250.
        if (roundTo > 0) meters = (meters / roundTo).roundToLong() * roundTo
        return formatter.createDistanceFormatter().formatDistance(meters)
    }

    /** Puts the formatted distance in the text's {distance}, {value} or {0} placeholder. */
    @JvmStatic
    fun formatTextWithDistanceValue(formatter: FormatterFactory, text: String?, distance: Double): String? {
        // A null text passes through, so callers can hand in optional texts unchecked.
        if (text == null) return null
        val value = formatDistance(formatter, distance)
        // All three placeholders get the same unrounded distance; a text with none of them comes
        // back unchanged.
        return text.replace("{distance}", value).replace("{value}", value).replace("{0}", value)
    }

    /**
     * Maps a bearing to one of eight compass points, each owning a 45° sector centred on it;
     * adding 22.5 moves the sector edges. For example 350 gives 372.5 / 45 = 8.27, then 8 % 8 = 0,
     * north; 30 gives 1.16, north-east; 337.4 gives 7.99, north-west.
     */
    @JvmStatic
    @StringRes
    fun announcementResourceFor(bearing: Float): Int {
        // Same normalisation as for the route angle: -90 becomes 270, then 292.5 / 45 = 6.5, which
        // gives index 6, west.
        val degrees = ((bearing % 360) + 360) % 360
        return when (((degrees + 22.5f) / 45).toInt() % 8) {
            0 -> R.string.compass_north_long
            1 -> R.string.compass_north_east_long
            2 -> R.string.compass_east_long
            3 -> R.string.compass_south_east_long
            4 -> R.string.compass_south_long
            5 -> R.string.compass_south_west_long
            6 -> R.string.compass_west_long
            else -> R.string.compass_north_west_long
        }
    }

    /** Right turns use the left turn's drawable mirrored (see [shouldFlipSign]); 0 for no sign. */
    @JvmStatic
    @DrawableRes
    fun drawableForSign(sign: Sign?): Int = when (sign?.code) {
        // A null sign or code yields 0, meaning no drawable.
        null -> 0
        // Left and right variants share one drawable, and shouldFlipSign decides the mirroring.
        // Keep and follow-keep codes use the 45° arrow.
        Sign.Code.LEFT_45, Sign.Code.RIGHT_45, Sign.Code.KEEP_LEFT, Sign.Code.KEEP_RIGHT,
        Sign.Code.FOLLOW_KEEP_LEFT, Sign.Code.FOLLOW_KEEP_RIGHT -> R.drawable.ic_arrow_up_left75
        Sign.Code.LEFT_90, Sign.Code.RIGHT_90 -> R.drawable.ic_arrow_left75
        Sign.Code.LEFT_135, Sign.Code.RIGHT_135 -> R.drawable.ic_arrow_down_left75
        Sign.Code.TURNAROUND -> R.drawable.ic_arrow_down75
        Sign.Code.START, Sign.Code.FINISH -> R.drawable.ic_sign_flag
        Sign.Code.WAYPOINT_UNKOWN -> R.drawable.ic_sign_attention
        else -> R.drawable.ic_arrow_up75
    }

    /**
     * True only when the code name contains RIGHT and does not start with ROUNDABOUT. With a null
     * sign or code the chain yields null, which is not equal to false, so the result is false. The
     * check also smart-casts sign for the second line.
     */
    @JvmStatic
    fun shouldFlipSign(sign: Sign?): Boolean = sign?.code?.name?.startsWith("ROUNDABOUT") == false &&
            sign.code.name.contains("RIGHT")

    /**
     * START, FINISH and TURNAROUND have their own strings. Every other code is classed by name,
     * with RIGHT tested before LEFT. Roundabout codes take the same name test here, unlike in
     * shouldFlipSign. A null sign or code yields 0.
     */
    @JvmStatic
    @StringRes
    fun stringResForSign(sign: Sign?): Int = when (sign?.code) {
        null -> 0
        Sign.Code.START -> R.string.nav_start_short
        Sign.Code.FINISH -> R.string.nav_sign_finish
        Sign.Code.TURNAROUND -> R.string.nav_sign_turnaround
        else -> when {
            sign.code.name.contains("RIGHT") -> R.string.nav_sign_right
            sign.code.name.contains("LEFT") -> R.string.nav_sign_left
            else -> R.string.nav_sign_straight
        }
    }

    /** Whether the feature is a crossing, given out on [channel] and with sign [code] when these are set. */
    @JvmStatic
    @JvmOverloads
    fun isCrossingFeature(feature: GeoJsonFeature, channel: OutputChannel? = null, code: Sign.Code? = null): Boolean {
        // A feature without properties is never a crossing.
        val properties = feature.properties ?: return false
        if (properties.path("type").asText() != Crossing.TYPE) return false
        val announcement = properties.path("announcement")
        // When a channel is given, the announcement's outputChannels array must contain its raw
        // value. A missing array iterates as empty, so the feature is rejected.
        if (channel != null && announcement.path("outputChannels").none { it.asText() == channel.mRawValue }) return false
        // Without a code, any crossing that passed the earlier tests matches.
        return code == null || announcement.path("sign").path("code").asText() == code.mRawValue
    }

    /** The planned speed of the route in m/s (its meta "speed" in km/h), or null. */
    @JvmStatic
    fun getDefaultSpeed(route: GeoJsonFeatureCollection): Double? =
        GeoJsonUtils.getMetaValueAsDouble(route, "speed")?.let { it / 3.6 }

    /** Writes the route, the current match and the map snapshot to files and hands them on. */
    @JvmStatic
    fun sendDebugReport(context: Context, routeCourse: RouteCourse, mapSnapshot: Bitmap, callback: (List<File>) -> Unit) {
        // Each call writes the same three file names under cacheDir/navigation_log, creating the
        // folder if needed, so only the latest report remains.
        val dir = File(context.cacheDir, "navigation_log").apply { mkdirs() }
        val route = File(dir, "route.json").apply { writeText(routeCourse.route.asJson()) }
        val match = routeCourse.locationMatch
        val log = File(dir, "course.txt").apply {
            // Plain key=value lines, one per value, for reading by eye.
            writeText("raw=${match.rawLocation.latitude},${match.rawLocation.longitude}\n" +
                    "matched=${match.matchedLocation.latitude},${match.matchedLocation.longitude}\n" +
                    "distanceToRoute=${match.distanceToRoute}\nonRoute=${routeCourse.onRoute}\n" +
                    "wrongDirection=${routeCourse.wrongDirection}\nremaining=${routeCourse.remainingDistance}\n")
        }
        val image = File(dir, "map.png")
        // `use` closes the stream even when compress throws. PNG is lossless, so the quality of
        // 100 has no effect.
        image.outputStream().use { mapSnapshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Runs on the calling thread after all three files are written. An I/O exception on any
        // earlier step propagates, and the callback is then not called.
        callback(listOf(route, log, image))
    }
}

/*
 * Declares the skyline feature's launch options as abstract properties, which a subclass supplies,
 * and packs them into a Bundle under the companion's keys. The receiving side has to read the
 * Bundle with the same constants. The watermark alone is resolved from a Context at the time the
 * Bundle is built; the other values are copied as they are.
 */
package com.zendelix.skyline

import android.content.Context
import android.os.Bundle

abstract class SkylineLaunchConfig {

    abstract val persistSkylinePhotos: Boolean
    abstract val userLikesImperialUnits: Boolean
    abstract val fileProviderAuthority: String
    abstract val isDebugOptionEnabled: Boolean
    abstract val isFirebaseAnalyticsEnabled: Boolean
    abstract val fabColor: Int
    abstract val textColor: Int
    abstract val iconOnWhiteColor: Int

    /**
     * Returns an Int resolved from the given Context; toBundle stores it under
     * KEY_SCREENSHOT_WATERMARK.
     */
    abstract fun getScreenshotWatermark(context: Context) : Int

    /**
     * Each call builds a new Bundle and reads every property afresh. A new option needs a new key
     * constant and a matching put line here, or it never reaches the receiver.
     */
    fun toBundle(context: Context) : Bundle {
        val args = Bundle()
        args.putBoolean(KEY_PERSIST_SKYLINE_PHOTOS, persistSkylinePhotos)
        args.putBoolean(KEY_IMPERIAL_UNITS, userLikesImperialUnits)
        args.putString(KEY_FILE_PROVIDER_AUTHORITY, fileProviderAuthority)
        args.putInt(KEY_FAB_COLOR, fabColor)
        args.putInt(KEY_TEXT_COLOR, textColor)
        args.putInt(KEY_ICON_ON_WHITE_COLOR, iconOnWhiteColor)
        args.putBoolean(KEY_DEBUG_OPTION_ENABLED, isDebugOptionEnabled)
        args.putBoolean(KEY_FIREBASE_ANALYTICS_ENABLED, isFirebaseAnalyticsEnabled)
        args.putInt(KEY_SCREENSHOT_WATERMARK, getScreenshotWatermark(context))
        return args
    }

    companion object {
        const val KEY_PERSIST_SKYLINE_PHOTOS = "persist_skyline_photos"
        const val KEY_IMPERIAL_UNITS = "imperial_units"
        const val KEY_FILE_PROVIDER_AUTHORITY = "file_provider_authority"
        const val KEY_FAB_COLOR = "fab_color"
        const val KEY_TEXT_COLOR = "text_color"
        const val KEY_ICON_ON_WHITE_COLOR = "icon_on_white_color"
        const val KEY_DEBUG_OPTION_ENABLED = "debug_option_enabled"
        const val KEY_FIREBASE_ANALYTICS_ENABLED = "firebase_analytics_enabled"
        const val KEY_SCREENSHOT_WATERMARK = "screenshot_watermark"
    }
}

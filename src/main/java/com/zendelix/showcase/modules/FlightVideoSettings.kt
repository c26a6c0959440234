/*
 * Stores the flight video options in a private SharedPreferences file: two nullable strings for
 * the predefined music name and title, and two flags for one-minute video and YouTube upload. Each
 * setter reads the stored value first and writes only when it differs, committing asynchronously
 * with apply. Getters return null or false when a key is unset. The companion's static helpers
 * build a fresh instance from a Context for callers that hold no instance.
 */
package com.zendelix.showcase.modules

import android.content.Context

class FlightVideoSettings(context: Context) {

    private val prefs = context.getSharedPreferences("flight_video_settings", Context.MODE_PRIVATE)

    /**
     * Passing null stores a null string, so afterwards the getter still returns null.
     */
    fun setPredefinedMusicName(name: String?) {
        val currentPredefinedMusicName = prefs.getString(PREDEFINED_MUSIC_NAME, null)
        if (name != currentPredefinedMusicName) {
            prefs
                .edit()
                .putString(PREDEFINED_MUSIC_NAME, name)
                .apply()
        }
    }

    fun setPredefinedMusicTitle(title: String?) {
        val currentTitle = prefs.getString(PREDEFINED_MUSIC_TITLE, null)
        if (title != currentTitle) {
            prefs
                .edit()
                .putString(PREDEFINED_MUSIC_TITLE, title)
                .apply()
        }
    }

    /**
     * A stored false and an unset key read the same here, so setting false on a fresh file writes
     * nothing.
     */
    fun setOneMinuteVideoEnabled(enable: Boolean) {
        val current = prefs.getBoolean(ENABLE_ONE_MINUTE_VIDEO, false)
        if (enable != current) {
            prefs
                .edit()
                .putBoolean(ENABLE_ONE_MINUTE_VIDEO, enable)
                .apply()
        }
    }

    fun setUploadToYoutubeEnabled(enable: Boolean) {
        val current = prefs.getBoolean(UPLOAD_TO_YOUTUBE, false)
        if (enable != current) {
            prefs
                .edit()
                .putBoolean(UPLOAD_TO_YOUTUBE, enable)
                .apply()
        }
    }

    /**
     * Removes every key in this preferences file, so all getters return their defaults again.
     */
    fun clear() {
        prefs
            .edit()
            .clear()
            .apply()
    }

    fun getPredefinedMusicName() = prefs.getString(PREDEFINED_MUSIC_NAME, null)

    fun getPredefinedMusicTitle() = prefs.getString(PREDEFINED_MUSIC_TITLE, null)

    fun isOneMinuteVideoEnabled() = prefs.getBoolean(ENABLE_ONE_MINUTE_VIDEO, false)

    fun isUploadToYoutubeEnabled() = prefs.getBoolean(UPLOAD_TO_YOUTUBE, false)

    companion object {
        private const val PREDEFINED_MUSIC_TITLE = "PREDEFINED_MUSIC_TITLE"
        private const val PREDEFINED_MUSIC_NAME = "PREDEFINED_MUSIC_NAME"
        private const val ENABLE_ONE_MINUTE_VIDEO = "ENABLE_ONE_MINUTE_VIDEO"
        private const val UPLOAD_TO_YOUTUBE = "UPLOAD_TO_YOUTUBE"

        // Unlike the instance getter, this never returns null: an unset name comes back as
        // "Random".
        @JvmStatic
        fun getPredefinedMusicName(context: Context): String = FlightVideoSettings(context).getPredefinedMusicName() ?: "Random"

        @JvmStatic
        fun getPredefinedMusicTitle(context: Context): String? = FlightVideoSettings(context).getPredefinedMusicTitle()

        @JvmStatic
        fun isOneMinuteVideoEnabled(context: Context): Boolean = FlightVideoSettings(context).isOneMinuteVideoEnabled()

        @JvmStatic
        fun isUploadToYoutubeEnabled(context: Context): Boolean = FlightVideoSettings(context).isUploadToYoutubeEnabled()
    }
}

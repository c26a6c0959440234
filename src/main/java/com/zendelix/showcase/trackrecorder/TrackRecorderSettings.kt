/*
 * Stores the track recorder's state in a private SharedPreferences file and works out from it
 * whether a recording is active. The active track id, save timestamp and recorder mode read as
 * absent unless the stored state is STARTED or PAUSED, yet their stored values stay in place.
 * Setters write with apply, so a read right after a write sees the new value in memory while the
 * disk write finishes in the background. The companion functions attach listeners to the same
 * named file, so writes made through any instance reach them.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.zendelix.sdk.OA
import app.navigation2.NavigationFeature
import app.navigation2.SpeakerMode
import app.tracking.TrackRecorder

class TrackRecorderSettings(private val context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("track_recorder_settings", Context.MODE_PRIVATE)

    /**
     * @return true if recorder state is [TrackRecorder.RecorderState.STARTED] or [TrackRecorder.RecorderState.PAUSED]
     */
    fun isActive(): Boolean {
        // Reads the stored state twice, once per comparison; each read parses the string again.
        return (getRecorderState() == TrackRecorder.RecorderState.STARTED) || (getRecorderState() == TrackRecorder.RecorderState.PAUSED)
    }

    fun getActiveTrackId(): String? {
        // Gated by the recorder state, so a STOPPED recorder yields null even while an id is still
        // stored; getStoredTrackId reads the id without that check.
        return if (isActive()) getStoredTrackId() else null
    }

    /**
     * The value -1 means no timestamp: the getter returns it when inactive or when the key is
     * missing, and the setter removes the key for zero or negative values.
     */
    var activeTrackSaveTimestamp: Long
        get() {
            return if (isActive()) {
                preferences.getLong("active_track_save_timestamp", -1)
            } else {
                -1
            }
        }
        set(value) {
            if (value > 0) {
                preferences.edit().putLong("active_track_save_timestamp", value).apply()
            } else {
                preferences.edit().remove("active_track_save_timestamp").apply()
            }
        }

    fun hasActiveTrack(): Boolean {
        return getActiveTrackId() != null
    }

    fun getStoredTrackId(): String? {
        return preferences.getString("active_track_id", null)
    }

    fun setActiveTrackId(value: String?) {
        if (value != null) {
            preferences.edit().putString("active_track_id", value).apply()
        } else {
            preferences.edit().remove("active_track_id").apply()
        }
    }

    var mapLockCyclingKnowledgePagePending: Boolean
        get() = preferences.getBoolean("show_map_lock_cycling_knowledge_page_next_recording", false)
        set(value) {
            preferences.edit().putBoolean("show_map_lock_cycling_knowledge_page_next_recording", value).apply()
        }

    val isNavigating: Boolean
        get() = recorderMode == RecorderTemplates.RecorderMode.NAVIGATION

    var recorderMode: RecorderTemplates.RecorderMode?
        get() {
        // The mode needs both an active state and a stored track id; otherwise it is null.
        if (!hasActiveTrack()) {
            return null
        }
        val modeOrdinal = preferences.getInt("active_template_recorder_mode", -1)
        // The mode is stored by ordinal, so reordering the enum changes what stored values mean;
        // an out-of-range value such as the -1 written for a null mode reads back as NONE, not
        // null.
        return if (modeOrdinal in RecorderTemplates.RecorderMode.values().indices) {
            RecorderTemplates.RecorderMode.values()[modeOrdinal]
        } else RecorderTemplates.RecorderMode.NONE
    }
        set(recorderMode) {
        preferences.edit().putInt("active_template_recorder_mode", recorderMode?.ordinal ?: -1).apply()
    }

    fun getRecorderState(): TrackRecorder.RecorderState {
        // A missing, unknown or corrupt name falls back to STOPPED, which makes isActive false.
        return try {
            TrackRecorder.RecorderState.valueOf(
                preferences.getString("state", TrackRecorder.RecorderState.STOPPED.name)
                    ?: TrackRecorder.RecorderState.STOPPED.name
            )
        } catch (ignored: IllegalArgumentException) {
            TrackRecorder.RecorderState.STOPPED
        }
    }

    fun setRecorderState(value: TrackRecorder.RecorderState) {
        preferences.edit().putString("state", value.name).apply()
    }

    var navigationTtsMode: SpeakerMode
        get() {
        // With navigation disabled this returns NONE whatever is stored; otherwise a missing
        // value, or one fromRawValue maps to null, becomes MORE.
        return if (NavigationFeature.isNavigationEnabled(context)) {
            val rawValue = preferences.getString("navigation_tts_MODE", SpeakerMode.MORE.rawValue)
            return rawValue?.let { SpeakerMode.fromRawValue(rawValue) } ?: SpeakerMode.MORE
        } else {
            return SpeakerMode.NONE
        }
    }
        set(value) {
        preferences.edit().putString("navigation_tts_MODE", value.rawValue).apply()
    }

    companion object {

        /**
         * @param listener An [OnSharedPreferenceChangeListener]
         */
        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            val configuration = OA.sharedConfiguration
            configuration?.logger?.d(javaClass.simpleName, "registerListener()")
            // A temporary instance is enough, because getSharedPreferences returns the same object
            // for the same file name, and the listener is held weakly, so callers must keep their
            // own reference to it.
            TrackRecorderSettings(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        /**
         * @param listener An [OnSharedPreferenceChangeListener]
         */
        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            val configuration = OA.sharedConfiguration
            configuration?.logger?.d(javaClass.simpleName, "unregisterListener()")
            TrackRecorderSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}

package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.livedata.OfflineMapsLiveData

/**
 * The offline mode switch: while on, the map loads no tiles from the network and shows the saved
 * areas.
 */
class OfflineSettings(private val context: Context) {

    private val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    var isOfflineModeEnabled: Boolean
        get() = preferences.getBoolean(KEY_OFFLINE_MODE, false)
        set(value) = preferences.edit().putBoolean(KEY_OFFLINE_MODE, value).apply()

    /** At least one map area is saved on this device. */
    fun hasOfflineMaps(): Boolean = OfflineMapsLiveData.countOffline(context) > 0

    companion object {
        const val KEY_OFFLINE_MODE = "offline_mode_enabled"

        @JvmStatic
        fun isOfflineModeEnabled(context: Context): Boolean = OfflineSettings(context).isOfflineModeEnabled

        /** The listeners as registered: each hears only changes of [KEY_OFFLINE_MODE]. */
        private val registered = HashMap<SharedPreferences.OnSharedPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>()

        /** The listener hears only changes of [KEY_OFFLINE_MODE]. */
        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(
                registered.getOrPut(listener) {
                    SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
                        if (key == KEY_OFFLINE_MODE) listener.onSharedPreferenceChanged(preferences, key)
                    }
                })

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(registered.remove(listener) ?: listener)
    }
}

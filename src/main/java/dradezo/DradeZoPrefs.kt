/*
 * Keeps audio guide state in one private SharedPreferences file: whether the guide is active,
 * whether the knowledge pages were shown, and the IDs of the currently playing media and OOI.
 * Every instance opens the same named file, so the companion methods create a short-lived instance
 * only to reach it. Writes use apply(), so the new value is readable at once while the disk write
 * happens in the background.
 */
package dradezo

import android.content.Context
import android.content.SharedPreferences

internal class DradeZoPrefs(val context: Context) {

    companion object {

        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val prefs = DradeZoPrefs(context)
            prefs.prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val prefs = DradeZoPrefs(context)
            prefs.prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    private val prefs: SharedPreferences = context.getSharedPreferences("dradezo_preferences", Context.MODE_PRIVATE)

    var isStatusActive: Boolean
        get() = prefs.getBoolean("dradezo_status_active", false)
        set(active) = prefs.edit().putBoolean("dradezo_status_active", active).apply()

    val currentPlayingOoiId: String?
        get() = prefs.getString("dradezo_current_playing_ooi_id", null)

    var knowledgePagesShown: Boolean
        get() = prefs.getBoolean("dradezo_knowledgepages_shown", false)
        set(shown) = prefs.edit().putBoolean("dradezo_knowledgepages_shown", shown).apply()

    /**
     * Has the same effect as setting knowledgePagesShown to false.
     */
    fun clearKnowledgePagesShown() {
        prefs.edit().putBoolean("dradezo_knowledgepages_shown", false).apply()
    }

    fun setCurrentPlayingMediaId(id: String?) {
        // For SharedPreferences, putting a null string removes the key.
        prefs.edit().putString("dradezo_current_playing_media_id", id).apply()
    }

    fun setCurrentPlayingOoiId(id: String?) {
        // Passing null removes the key, so currentPlayingOoiId then reads null.
        prefs.edit().putString("dradezo_current_playing_ooi_id", id).apply()
    }
}

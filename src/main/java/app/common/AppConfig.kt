package app.common

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.livedata.UserProfileLoader
import app.log.ViewHelpers
import app.navigation2.NavigationFeature
import app.purchase.PurchaseManager
import de.geomobile.tourinfo.R

/**
 * The app's runtime switches: build and feature flags, the developer settings of the preferences
 * and the developer toggles typed as search commands ("#developer", "#fastbeacon", "#forcereload", "#mapmatching",
 * "#trackdetails", "#weather").
 */
class AppConfig(private val application: Application) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(application)

    init {
        current = this
    }

    private fun flag(key: String) = preferences.getBoolean(key, false)

    val isDebug: Boolean
        get() = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    val isDeveloperMode: Boolean
        get() = flag(COMMAND_DEVELOPER)

    val isDebugEnabled: Boolean
        get() = isDeveloperMode

    val isDebugMode: Boolean
        get() = isDeveloperMode

    val isFastBeaconEnabled: Boolean
        get() = isDeveloperMode && flag(COMMAND_FAST_BEACON)

    /** Sub-minute beacon intervals are offered only with the fast beacon switch on. */
    val isSecondsDisplayEnabled: Boolean
        get() = isFastBeaconEnabled

    fun isDebugMenuEnabled(): Boolean = isDeveloperMode

    fun isLayerEditingEnabled(): Boolean = isDeveloperMode

    /** The developer overrides of the split screen (PreferenceFragment shows suppress on tablets, force elsewhere). */
    fun isTabletApp(): Boolean = flag(application.getString(R.string.preference_key_app_developer_suppress_split_screen))

    fun isTabletLayoutEnabled(): Boolean = flag(application.getString(R.string.preference_key_app_developer_force_split_screen))

    fun isMapMatchingEnabled(): Boolean = isDeveloperMode && flag(COMMAND_MAP_MATCHING)

    fun isForceReloadEnabled(): Boolean = isDeveloperMode && flag(COMMAND_FORCE_RELOAD)

    val isMapDebugEnabled: Boolean
        get() = isDeveloperMode && flag(application.getString(R.string.preference_key_app_developer_show_map_information))

    /** The developer's map frame rate; 0 leaves the map's own. */
    val maxFps: Int
        get() = if (isDeveloperMode) preferences.getString(application.getString(R.string.preference_key_app_developer_custom_map_view_fps), "0")!!.toInt() else 0

    val isTrackDetailsAvailable: Boolean
        get() = isDeveloperMode

    val isTrackDetailsEnabled: Boolean
        get() = flag(COMMAND_TRACK_DETAILS)

    val isWeatherEnabled: Boolean
        get() = flag(COMMAND_WEATHER)

    val isAdFree: Boolean
        get() = !application.resources.getBoolean(R.bool.firebase__admob__enabled)

    val isPurchasesEnabled: Boolean
        get() = application.resources.getBoolean(R.bool.in_app_purchases__enabled)

    /** The flavor's own switch for Pro upgrades: on where the flavor sells in-app purchases. */
    val isProUpgradeEnabled: Boolean
        get() = isPurchasesEnabled

    val isDarkModeSupported: Boolean
        get() = application.resources.getBoolean(R.bool.dark_mode__enabled)

    val isDarkModeActive: Boolean
        get() = ViewHelpers.isDarkMode(application)

    /** Recorded locations are matched onto the route while navigation is on. */
    val isRouteCourseEnabled: Boolean
        get() = NavigationFeature.isNavigationEnabled(application)

    /** The GPS debugging switch: the recorder then writes its fixes to a CSV file. */
    val isGpsEnabled: Boolean
        get() = flag(application.getString(R.string.preference_key_app_tracking_gps_debugging_enabled))

    fun hasNavigationAccess(): Boolean = UserProfileLoader.getInstance(application).value?.membership?.isProUser == true

    /** Toggles the developer switch named by [query]; false when it is no search command. */
    fun handleSearchCommand(query: String?, fragment: Fragment?): Boolean {
        val key = COMMANDS[query?.trim()?.lowercase()] ?: return false
        val enabled = !flag(key)
        preferences.edit().putBoolean(key, enabled).apply()
        fragment?.context?.let { Toast.makeText(it, "$query: " + (if (enabled) "on" else "off"), Toast.LENGTH_SHORT).show() }
        return true
    }

    companion object {
        private const val COMMAND_DEVELOPER = "command_developer_mode"
        private const val COMMAND_FAST_BEACON = "command_fast_beacon"
        private const val COMMAND_FORCE_RELOAD = "command_force_reload"
        private const val COMMAND_TRACK_DETAILS = "command_track_details"
        private const val COMMAND_WEATHER = "command_weather"
        private const val COMMAND_MAP_MATCHING = "command_map_matching"
        private val COMMANDS = mapOf(
            "#developer" to COMMAND_DEVELOPER, "#fastbeacon" to COMMAND_FAST_BEACON,
            "#forcereload" to COMMAND_FORCE_RELOAD, "#trackdetails" to COMMAND_TRACK_DETAILS,
            "#weather" to COMMAND_WEATHER, "#mapmatching" to COMMAND_MAP_MATCHING
        )

        private var current: AppConfig? = null

        @JvmStatic
        fun isSearchCommand(query: String?): Boolean = COMMANDS.containsKey(query?.trim()?.lowercase())

        @JvmStatic
        fun isDeveloperBuild(): Boolean = current?.isDebug ?: false

        /** Whether the loggers write: the developer setting "write log", on by default in debug builds. */
        @JvmStatic
        fun isLoggingEnabled(): Boolean {
            val config = current ?: return false
            return config.preferences.getBoolean(
                config.application.getString(R.string.preference_key_app_developer_write_log), config.isDebug
            )
        }

        @JvmStatic
        fun getLogPriority(): Int {
            val config = current ?: return Log.INFO
            return config.preferences.getString(
                config.application.getString(R.string.preference_key_app_developer_log_priority), null
            )?.toIntOrNull() ?: Log.DEBUG
        }
    }
}

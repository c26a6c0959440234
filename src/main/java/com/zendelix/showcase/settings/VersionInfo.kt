/*
 * Classifies a launch as first install, update or no change by comparing a version code stored in
 * private SharedPreferences with the compiled constant. resolveVersionState only reads;
 * updateVersionState also writes the new code with an install or update timestamp, so later calls
 * report no change. It also stores the default API server as one of three string resource values
 * and maps it back to an ApiServer. The companion holds the version name, a formatted build date
 * and a multi-line debug text.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.Configuration.ApiServer
import de.geomobile.tourinfo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper class to detect a first launch or a version update
 * and to store the default API server.
 */
class VersionInfo(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE)

    fun resolveVersionState(): VersionState {
        // Example: stored 3322000 is below 3322686, giving VersionUpdate(3322000, 3322686); an
        // equal or higher stored code gives NoVersionChange.
        val oldVersionCode = prefs.getInt("app_version_code", -1)
        return when {
            oldVersionCode == -1 -> {
                VersionInstall(versionCode)
            }
            oldVersionCode < versionCode -> {
                VersionUpdate(oldVersionCode, versionCode)
            }
            else -> {
                NoVersionChange
            }
        }
    }

    fun updateVersionState(): VersionState {
        // Persisting the result means a second call in the same install returns NoVersionChange.
        val result = resolveVersionState()
        when (result) {
            is VersionInstall -> {
                prefs.edit()
                    .putInt("app_version_code", result.versionCode)
                    .putLong("app_install_time", System.currentTimeMillis())
                    .apply()
            }
            is VersionUpdate -> {
                prefs.edit()
                    .putInt("app_version_code", result.newVersionCode)
                    .putLong("app_update_time", System.currentTimeMillis())
                    .apply()
            }
            NoVersionChange -> {
                // nothing to do
            }
        }

        return result
    }

    fun saveDefaultApiServer(context: Context, apiServer: Configuration.ApiServer) {
        // If no case matches, null is written, and Editor.putString with null removes the key.
        var prefValue: String? = null
        when {
            apiServer.isProduction() -> prefValue = context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval() -> prefValue = context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment() -> prefValue = context.getString(R.string.preference_value_app_developer_api_server_development)
        }

        prefs.edit()
            .putString("version_default_api_server", prefValue)
            .apply()
    }

    fun getDefaultApiServer(context: Context): ApiServer? {
        // A missing key returns null without reading any resources.
        val preferenceValue = prefs.getString("version_default_api_server", null) ?: return null

        var apiServer: ApiServer? = null
        val prefProduction = context.getString(R.string.preference_value_app_developer_api_server_production)
        val prefApproval = context.getString(R.string.preference_value_app_developer_api_server_approval)
        val prefDev = context.getString(R.string.preference_value_app_developer_api_server_development)

        // A stored value matching none of the three resources also yields null.
        when (preferenceValue) {
            prefProduction -> apiServer = ApiServer.production()
            prefApproval -> apiServer = ApiServer.approval()
            prefDev -> apiServer = ApiServer.development()
        }
        return apiServer
    }

    companion object {

        private const val versionCode = 3322686

        @JvmStatic
        val versionName = "3.12.0 (3322686)"
        /**
         * Formatted once when the class loads, using the default locale and time zone.
         */
        private val buildDate = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            .format(Date(1682586309282L))

        /** Version name and build date on one line. */
        @JvmStatic
        fun versionSummary() = "$versionName, $buildDate"

        @JvmStatic
        fun getDebugInfo(context: Context): String {
            return "" +
                context.getString(R.string.app__display_name) + " (" + context.getString(R.string.app__name) + ")\n" +
                "de.geomobile.tourinfo\n" +
                versionName + "\n" +
                buildDate + "\n" +
                "master (a67ffe8657)\n" +
                "ci_deploy_private\n" +
                "release (noFirebaseNoFacebookNoAdmobNoIap)\n" +
                "\n" + Build.MODEL + " (" + Build.DEVICE + ")\n" +
                "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"
        }
    }
}

/*
 * Does startup work. It keeps the offline maps live data active for the view model's lifetime,
 * resyncs data when the stored device language differs from the system language resource, and logs
 * the user out when an app update crosses a fixed version code. LanguagePrefs stores the language
 * of the last resync, so the check in init fires only after that language changes.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import app.livedata.OfflineMapsLiveData
import app.map.features.MapSelection
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.settings.VersionState
import com.zendelix.showcase.settings.VersionUpdate
import de.geomobile.tourinfo.R

class StartupViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    private val observer = ConfigObserver()

    init {
        // onCleared undoes this by removing the observer and then unregistering.
        OfflineMapsLiveData.getInstance(application).apply {
            register()
            observeForever(observer)
        }
        if (needsLanguageSync()) {
            oax.util().block {
                SyncViewModel.clearAndResync(getApplication())
            }.async {
                // The language is stored in the async callback, after the block running
                // clearAndResync.
                LanguagePrefs(getApplication()).apply {
                    setDeviceLanguage(defaultLanguage)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        OfflineMapsLiveData.getInstance(getApplication()).apply {
            removeObserver(observer)
            unregister()
        }
    }

    /**
     * Checks that the version code crossed the version that requires to logout the user
     */
    fun isUpgradeEvent(versionState: VersionState?): Boolean =
        versionState is VersionUpdate
                && versionState.previousVersionCode <= NEED_LOGOUT_VERSION
                && versionState.newVersionCode > NEED_LOGOUT_VERSION

    /**
     * Logout gets no callback. For example, an update from exactly NEED_LOGOUT_VERSION to any
     * higher code logs out, but an update between two codes both above it does not.
     */
    fun onVersionEvent(versionState: VersionState) {
        if (isUpgradeEvent(versionState)) {
            RepositoryManager.instance(getApplication()).logoutUser().async(null)
        }
    }

    /**
     * Returns `true` if, and only if the language has been changed on the device.
     */
    fun needsLanguageSync(): Boolean {
        val languagePrefs = LanguagePrefs(getApplication())
        // On a fresh install nothing is stored, so getDeviceLanguage falls back to defaultLanguage
        // and this returns false.
        return languagePrefs.getDeviceLanguage() != languagePrefs.defaultLanguage
    }

    class LanguagePrefs(context: Context) {

        private val prefs: SharedPreferences = context
            .getSharedPreferences(PREF_LANGUAGE_KEY, Context.MODE_PRIVATE)

        val defaultLanguage: String

        init {
            defaultLanguage = context.getString(R.string.app__system_language_code)
        }

        fun getDeviceLanguage(): String {
            return prefs.getString(DEVICE_LANGUAGE_KEY, defaultLanguage) ?: defaultLanguage
        }

        fun setDeviceLanguage(newLanguage: String) {
            prefs.edit().putString(DEVICE_LANGUAGE_KEY, newLanguage).apply()
        }

        companion object {
            private const val PREF_LANGUAGE_KEY = "device_language_settings"
            private const val DEVICE_LANGUAGE_KEY = "device_language"
        }
    }


    class ConfigObserver : Observer<MapSelection?> {
        override fun onChanged(value: MapSelection?) {
            // Intentionally empty: the observer only keeps the live data active.
        }
    }

    companion object {
        private const val NEED_LOGOUT_VERSION = 849126
    }

}

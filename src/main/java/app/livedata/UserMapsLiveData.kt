package app.livedata

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.basemap.LocationItems
import app.basemap.MapLayerPreferences
import app.logging.Logger2
import app.util.PlayerHolder
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.offline.OfflineMapUpdater

/**
 * UserMapsLiveData loads the active [User] and the [MapConfiguration] after observing the user. The order of
 * operations is important: first we load the user, and if the user has changed (proLevel or lastModifiedAt differ
 * from the cached values), or if no user was loaded before, we load the MapConfiguration and notify all observers
 * again.
 *
 * If the MapConfiguration is null, this means we have had a network error while loading the MapConfig. Start a retry
 * loop after 5 seconds that will ensure a MapConfig is available after some time.
 *
 * Note that a changed user level clears the selected map layer.
 */
class UserMapsLiveData private constructor(application: Application) : CompositeLiveData<LocationItems>(application) {
    /**
     * Track whether we have received at least one load of the user object
     */
    private var userLoaded: Boolean = false
    /**
     * If the MapConfiguration is null, this means we have had a network error while loading the MapConfig. Start a retry
     * loop after 5 seconds that will ensure a MapConfig is available after some time. This is how often we already
     * retried
     */
    private var retryCount: Int = 0
    private var userLiveData: UserProfileLoader = UserProfileLoader.getInstance(application)
    private val mapConfigLiveData: MapConfigurationLiveData = MapConfigurationLiveData()
    private val settings = UserCacheSettings(application)
    /**
     * Bound to the main looper so retries run on the main thread, where setValue is called.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        // The user source drives loading. The configuration is requested only from UserObserver,
        // after userLoaded is set.
        addSource(userLiveData, UserObserver())
        addSource(mapConfigLiveData, MapConfigurationObserver())
    }

    /**
     * Clears the cached user values, so that the next user update reloads the configuration
     */
    fun clearSettings() {
        settings.clear4()
    }

    private inner class MapConfigurationObserver() : (MapConfiguration?) -> Unit {
        override fun invoke(configuration: MapConfiguration?) {
            // The configuration is only ever requested after UserObserver has set userLoaded, so a
            // callback before that breaks the load order.
            if (!userLoaded) throw IllegalStateException("loadConfiguration was called although user was not loaded")
            Logger2.debug("UserMapsLiveData", "Configuration callback")
            if (configuration != null) {
                // Remove pending posts to retry loading the mapconfiguration after network error
                handler.removeCallbacksAndMessages(null)
                Logger2.debug("UserMapsLiveData", "Configuration callback: userLoaded and configuration!=nil")
                val newValue = LocationItems(userLiveData.value, configuration)
                // Will be dispatched to all observers in the mediator
                setValue(newValue)

                // Save the currently loaded values for the next broadcast
                settings.setLastModifiedAt(userLiveData.value?.meta?.timestamp?.lastModifiedAt)
                // The stored level defaults to Int.MIN_VALUE and a missing membership maps to -1,
                // so the first configuration ever always counts as a level change.
                val lastKnownUserLevel = settings.getProLevel()
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                // The level is persisted only in this callback and only when it differs. The
                // second setValue lets observers react to the cleared layer selection.
                OfflineMapUpdater.update(application, newValue, lastKnownUserLevel, currentUserLevel) {
                    if (lastKnownUserLevel != currentUserLevel) {
                        settings.setProLevel(currentUserLevel)
                        // Layer selected may not be available anymore for this user
                        MapLayerPreferences.create(application).clearSelection()
                        // Will be dispatched to all observers in the mediator
                        setValue(newValue)
                        Logger2.debug("MapConfigurationLiveData", "async-callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel")
                    }
                }

            } else {
                // Failed to load MapConfiguration
                Logger2.error("UserMapsLiveData", "Configuration callback: failed to load mapConfiguration: nil")
                // While the network is up, the first 10 retries wait 5 s each. After that, or
                // while offline, every retry waits 15 s.
                val delay = if (ConnectivityUtils.isNetworkAvailable(application) && retryCount < 10) {
                    retryCount++
                    5_000L
                } else {
                    15_000L
                }
                // remove pending posts to retry loading the mapconfiguration after network error
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ retryLoad() }, delay)
            }
        }

        /**
         * Retries use the current user level and bypass the cache through reloadConfiguration.
         */
        private fun retryLoad() {
            val currentUserLevel = userLiveData.value?.membership?.level ?: -1
            mapConfigLiveData.reloadConfiguration(currentUserLevel)
        }
    }

    /**
     * Observes the user and loads the MapConfiguration on the first load or when the user has changed
     */
    private inner class UserObserver() : (User?) -> Unit {
        override fun invoke(user: User?) {
            // No user or no membership gives level -1. Stored values absent from preferences read
            // as Int.MIN_VALUE or null.
            val lastKnownProLevel = settings.getProLevel()
            val lastModifiedAt = settings.getLastModifiedAt()
            val currentUserLevel = user?.membership?.level ?: -1
            val currentLastModifiedAt = user?.meta?.timestamp?.lastModifiedAt

            Logger2.debug("UserMapsLiveData", "UserLiveData callback: proLevel:$currentUserLevel, lastModifiedAt:$currentLastModifiedAt")

            // Reload the MapConfiguration if something about the user has changed.
            when {
                // Only the first matching branch runs. A level change, a changed modification time
                // and a forced reload all bypass the cache. A first load without changes may use a
                // cached configuration. If the user is unchanged and already loaded, nothing is
                // requested.
                lastKnownProLevel != currentUserLevel -> {
                    Logger2.debug("UserMapsLiveData", "UserLiveData callback: user proLevel changed: current:$currentUserLevel, lastKnownl=$lastKnownProLevel")
                    // Must be set before the load call, which throws while userLoaded is false.
                    userLoaded = true
                    mapConfigLiveData.reloadConfiguration(currentUserLevel)
                }
                lastModifiedAt != currentLastModifiedAt -> {
                    Logger2.debug("UserMapsLiveData", "UserLiveData callback: user lastModifiedAt changed: current:$currentLastModifiedAt, lastKnown=$lastModifiedAt")
                    userLoaded = true
                    mapConfigLiveData.reloadConfiguration(currentUserLevel)
                }
                OAApplication.getServices(application)?.isForceReloadEnabled() == true -> {
                    Logger2.debug("UserMapsLiveData", "UserLiveData callback: Force reload via developer settings with user level:$currentUserLevel")
                    userLoaded = true
                    mapConfigLiveData.reloadConfiguration(currentUserLevel)
                }
                !userLoaded -> {
                    Logger2.debug("UserMapsLiveData", "UserLiveData callback: !userLoaded")
                    userLoaded = true
                    mapConfigLiveData.loadConfiguration(userProLevel = currentUserLevel)
                }
            }
        }
    }

    /**
     * Holds the [MapConfiguration] loaded through the OAX instance of the outer LiveData
     */
    private inner class MapConfigurationLiveData() : MutableLiveData<MapConfiguration>() {

        /**
         * By default a cached configuration up to 86400 s (24 h) old is accepted and refreshed in
         * the background. userProLevel is only logged.
         */
        fun loadConfiguration(cachingOptions: CachingOptions = CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build(), userProLevel: Int) {
            if (!userLoaded) throw IllegalStateException("loadConfiguration was called although user was not loaded")
            Logger2.debug("MapConfigurationLiveData", "loadConfiguration: userProLevel?$userProLevel")
            // Cancels running requests of this OAX instance, so an older response cannot overwrite
            // a newer one.
            oax.cancel()
            oax.projectX().mapConfiguration(cachingOptions).async { configuration ->
                val oldValue = value
                Logger2.debug("MapConfigurationLiveData", "loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${configuration != null}")
                // A null configuration keeps the previous value
                setValue(configuration ?: oldValue)
            }
        }

        /**
         * maxStale -1 with policy UPDATE forces a fresh load instead of using the cache.
         */
        fun reloadConfiguration(currentUserLevel: Int) {
            if (!userLoaded) throw IllegalStateException("loadConfiguration was called although user was not loaded")
            Logger2.debug("MapConfigurationLiveData", "reloadConfiguration: userProLevel $currentUserLevel")

            // Force full reload
            val cachingOptions = CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()

            loadConfiguration(cachingOptions, userProLevel = currentUserLevel)
        }
    }

    class UserCacheSettings(context: Context) {
        // SharedPreferences for settings
        private val prefs = context.getSharedPreferences("user_cache_settings", Context.MODE_PRIVATE)

        fun getLastModifiedAt(): String? = prefs.getString("user_last_modified_at", null)

        fun setLastModifiedAt(value: String?) = prefs.edit().putString("user_last_modified_at", value).apply()

        /**
         * Int.MIN_VALUE means never stored and differs from -1, the value for no membership.
         */
        fun getProLevel(): Int = prefs.getInt(USER_PRO_LEVEL, Int.MIN_VALUE)

        fun setProLevel(value: Int) = prefs.edit().putInt(USER_PRO_LEVEL, value).apply()

        /**
         * Removes both stored values, so the next user callback sees a level change and reloads
         * the configuration.
         */
        fun clear4() = prefs.edit().clear().apply()

        companion object {
            private const val USER_PRO_LEVEL = "user_pro_level"
        }
    }

    /**
     * Holds the single instance of the class
     */
    companion object : PlayerHolder<UserMapsLiveData, Application>(::UserMapsLiveData)
}

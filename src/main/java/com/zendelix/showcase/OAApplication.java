/*
 * Sets up process-wide state when the app process starts. onCreate runs a fixed sequence: it gives
 * WebView its own data directory in secondary processes, picks the API server, builds the two
 * service holders, and installs loggers and notification channels. It then sets up Mapbox,
 * analytics and crash reporting, optionally starts two background services, sets the country and
 * registers a cache wipe on logout. Several steps each rebuild the SDK's shared Configuration from
 * the manifest configuration and replace it through OA.setSharedConfiguration. The static getters
 * let any Context reach the holders without a cast.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import app.common.AppConfig;
import app.common.AppInitAccess;
import app.common.CrashlyticsAccess;
import app.common.MapSnapshotBitmapLoader;
import app.common.MapState;
import app.logging.Logger2;
import app.login.ForceRegistrationPrefs;
import app.membership.MembershipGuards;
import app.search.RecentSearchStore;
import dradezo.DradeZoPrefs;
import harmony.HarmonyOSMessageHandling;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.util.TileServerOptions;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.pelvanix.PelvaNixService;
import com.zendelix.showcase.content.dradezo.player.DradeZoService;
import com.zendelix.showcase.modules.FlightVideoSettings;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionInstall;
import com.zendelix.skyline.misc.SkylineDataUtils;

import de.geomobile.tourinfo.R;

import mapcache.MapCacheCleaner;
import offlinemaps.OfflineMapCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class OAApplication extends Application {

    static {
        // Runs once when the class loads, before any instance exists, so both the plain and the
        // validating shared mapper apply OoiSnippetMixin when handling OoiSnippet.
        ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
        ObjectMappers.getSharedValidatingMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
    }

    /**
     * Assigned in onCreate after configureApiServer, and null before that; getServices hands out
     * this reference.
     */
    public AppConfig services;

    public MapState components;

    /**
     * Returns null when the context is null or its application context is not an OAApplication, so
     * callers must handle null.
     */
    public static AppConfig getServices(@Nullable Context context) {
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).services;
        }

        return null;
    }

    public static MapState getComponents(@Nullable Context context) {
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).components;
        }

        return null;
    }

    /**
     * All steps share one try block, so an exception in one skips every later step. The error is
     * only printed, and the SDK cache is cleared last.
     */
    private void clearAllCaches(@NonNull OAX oax) {
        try {
            RecentSearchStore.getInstance(this).clear();
            new MapCacheCleaner(this).clearCache(false);
            new FlightVideoSettings(this).clear();
            SkylineDataUtils.newInstance().deleteAllSkylineData();
            oax.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Unit return type lets this serve as a Kotlin callback. The work is wrapped in an OAX
     * block and started with async(null) instead of running on the calling thread.
     */
    private Unit clearCacheInBackground() {
        OAX oax = new OAX(this);
        oax.util().block(() -> {
            clearAllCaches(oax);
            return null;
        }).async(null);
        return null;
    }

    /**
     * This is the callback of checkProUser. The service is started only for pro users.
     * startService throws IllegalStateException when the app may not start a service from the
     * background. That case is only logged.
     */
    private Unit startPelvaNixIfNeeded(@NonNull PelvaNixPreferences pelvaNixPreferences, @Nullable Boolean isProUser) {
        if (isProUser) {
            try {
                CrashlyticsAccess.recordError("service started at app start");
                Intent serviceIntent = new Intent(this, PelvaNixService.class);
                serviceIntent.setAction("action_beacon_start");
                startService(serviceIntent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger2.error(OAApplication.class.getSimpleName(), "Failed to restart PelvaNixService (app is in background): " + e.getMessage());
            }
        }

        return null;
    }

    public final void initCacheCleanup() {
        // Hands the background cleanup to MembershipGuards, bound to the process lifecycle owner,
        // so the caches are wiped when the user logs out.
        MembershipGuards.onUserLoggedOut(this, ProcessLifecycleOwner.get(), () -> clearCacheInBackground());
    }

    /**
     * Starts independent loads whose results are not used here. The facility category tree is
     * requested only when the dms__enabled resource flag is true.
     */
    public static void preloadOoiData(@NonNull Context context) {
        OAX oax = new OAX(context);
        oax.routing().loadTree(OoiType.TOUR).async(null);
        oax.routing().loadTree(OoiType.TRACK).async(null);
        oax.project().contentTypes().async(null);
        oax.platformData().loadWaypointIcons(null);
        if (context.getResources().getBoolean(R.bool.dms__enabled)) {
            oax.category().loadTree(OoiType.FACILITY, false).async(null);
        }
    }

    public final void updateCountryConfiguration() {
        Configuration sharedConfiguration = ManifestReader.getConfiguration(this);
        if (sharedConfiguration == null) {
            return;
        }

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The lookup falls back in turn from network ISO to SIM ISO to the default locale. For
        // example, a network value of "" has length 0, so the SIM is asked. If the SIM also gives
        // "", a German default locale supplies "DE".
        String countryCode = tm.getNetworkCountryIso();

        // Make sure we have a 2 char country. Otherwise, try to get it from the sim.
        if (countryCode.length() != 2)
            countryCode = tm.getSimCountryIso();

        // If the sim gave no country, use the locale's country
        if (countryCode == null || countryCode.isEmpty()) {
            Locale locale = Locale.getDefault();
            countryCode = locale.getCountry();
        }

        // If we found a country, apply it.
        if (!countryCode.isEmpty()) {
            // Only the country changes, on a copy of the manifest configuration read at the start
            // of this method. When every source is empty, the shared configuration is left as it
            // was.
            OA.setSharedConfiguration(sharedConfiguration.newBuilder()
                    .country(countryCode)
                    .build());
        }
    }

    public final void configureLoggers() {
        Configuration conf = ManifestReader.getConfiguration(this);
        if (conf == null) {
            return;
        }

        // These loggers get method references rather than values, so AppConfig's enabled flag and
        // priority are read whenever the logger calls them.
        Logger logLogger = new LogcatLogger();
        logLogger.setLogEnabled(AppConfig::isLoggingEnabled);
        logLogger.setLogPriority(AppConfig::getLogPriority);

        Logger fileLogger = new FileLogger(this);
        fileLogger.setLogEnabled(AppConfig::isLoggingEnabled);
        fileLogger.setLogPriority(AppConfig::getLogPriority);

        // Configure analytics (Firebase) logger
        Logger analyticsLogger = AnalyticsTracker.createLogger(
                "sync_serverstate_ids_vanished",
                "oasdk_token_validation_failed",
                "tracking_invalid_end_segment_data",
                "tracking_invalid_state_on_create"
        );

        // Unlike the AppConfig references, this flag is read once and captured by the lambda.
        boolean firebaseEnabled = getResources().getBoolean(R.bool.firebase__enabled);
        analyticsLogger.setLogEnabled(() -> toBooleanValue(firebaseEnabled));
        // The analytics priority is always Log.DEBUG through getLogPriority, whatever AppConfig
        // says.
        analyticsLogger.setLogPriority(() -> getLogPriority());

        // Configure support logger which can get activated or deactivated in the settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is read once here and captured by value, so toggling it in the settings
        // takes effect on the next call of configureLoggers.
        boolean supportDebugEnabled = preferences
                .getBoolean(getString(R.string.preference_key_app_general_activate_support_debug), false);
        Logger supportLogger = new FileLogger(this, "support_log", false);
        supportLogger.setLogEnabled(() -> supportLogEnabled(supportDebugEnabled));

        // Installs these four loggers on a copy of the manifest configuration.
        OA.setSharedConfiguration(conf.newBuilder()
                .loggers(logLogger, fileLogger, analyticsLogger, supportLogger)
                .build());
    }

    /**
     * Returns its argument boxed, as the body of the support logger's enabled lambda.
     */
    public static Boolean supportLogEnabled(boolean enabled) {
        return enabled;
    }

    /**
     * Always Log.DEBUG (3).
     */
    public static Integer getLogPriority() {
        return Log.DEBUG;
    }

    /**
     * Returns its argument boxed, as the body of the analytics logger's enabled lambda.
     */
    public static Boolean toBooleanValue(boolean value) {
        return value;
    }

    /**
     * Runs first in onCreate. In the install state, the manifest's API server is stored as the
     * default and nothing else is applied. In every other state, the developer-settings choice is
     * applied.
     */
    public final void configureApiServer() {
        VersionInfo versionInfo = new VersionInfo(this);
        Configuration configuration = ManifestReader.getConfiguration(this);
        Configuration.ApiServer apiServer = configuration.getApiServer();

        if (versionInfo.resolveVersionState() instanceof VersionInstall) {
            versionInfo.saveDefaultApiServer(this, apiServer);
        } else {
            applyCurrentApiServer(versionInfo, configuration);
        }
    }

    /** The server chosen in the developer settings; "default" is the one stored at install. */
    private void applyCurrentApiServer(VersionInfo versionInfo, @Nullable Configuration configuration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString(getString(R.string.preference_key_app_developer_api_server), null);
        // Starts from the stored default, so a missing or unrecognised preference value keeps it.
        // For example, if the value equals the approval string, the server becomes approval().
        Configuration.ApiServer server = versionInfo.getDefaultApiServer(this);
        if (getString(R.string.preference_value_app_developer_api_server_approval).equals(value)) {
            server = Configuration.ApiServer.approval();
        } else if (getString(R.string.preference_value_app_developer_api_server_development).equals(value)) {
            server = Configuration.ApiServer.development();
        } else if (getString(R.string.preference_value_app_developer_api_server_production).equals(value)) {
            server = Configuration.ApiServer.production();
        } else if (getString(R.string.preference_value_app_developer_api_server_other).equals(value)) {
            String host = prefs.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null);
            // For "other" with a null or empty hostname, server becomes null, so the check below
            // skips the update and the shared configuration keeps its server.
            server = host == null || host.isEmpty() ? null : Configuration.ApiServer.other(host);
        }
        // Needs both a server and a manifest configuration; otherwise the shared configuration is
        // left unchanged.
        if (server != null && configuration != null) {
            OA.setSharedConfiguration(configuration.newBuilder().apiServer(server).build());
        }
    }

    /**
     * Builds six channels. Alerts are HIGH importance, PelvaNix and DradeZo are LOW, and the rest
     * are DEFAULT. Every channel except alerts has vibration, lights and sound turned off, and all
     * are visible on the lock screen.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create the NotificationChannel, but only on API 26+ because
               the NotificationChannel class is new and not in the support library */
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager no channels are created, and the method returns
            // quietly.
            if (manager == null) {
                return;
            }

            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel highchannel = new NotificationChannel(getString(R.string.notification_channel_alerts_id),
                    getString(R.string.notification_channel_alerts),
                    NotificationManager.IMPORTANCE_HIGH);
            highchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationChannel offlineDownloadChannel = new NotificationChannel(getString(R.string.notification_channel_offline_downloads_id),
                    getString(R.string.notification_channel_offline_downloads),
                    NotificationManager.IMPORTANCE_DEFAULT);
            offlineDownloadChannel.enableVibration(false);
            offlineDownloadChannel.enableLights(false);
            offlineDownloadChannel.setSound(null, null);
            offlineDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationChannel defaultChannel = new NotificationChannel(getString(R.string.notification_channel_other_id),
                    getString(R.string.notification_channel_other),
                    NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableVibration(false);
            defaultChannel.enableLights(false);
            defaultChannel.setSound(null, null);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationChannel trackingChannel = new NotificationChannel(getString(R.string.notification_channel_tracking_id),
                    getString(R.string.notification_channel_tracking),
                    NotificationManager.IMPORTANCE_DEFAULT);
            trackingChannel.enableVibration(false);
            trackingChannel.enableLights(false);
            trackingChannel.setSound(null, null);
            trackingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationChannel pelvaNixChannel = new NotificationChannel(getString(R.string.notification_channel_pelvanix_id),
                    getString(R.string.pelvanix_heading),
                    NotificationManager.IMPORTANCE_LOW);
            pelvaNixChannel.setDescription(getString(R.string.pelvanix_setting_sending_notification));
            pelvaNixChannel.enableVibration(false);
            pelvaNixChannel.enableLights(false);
            pelvaNixChannel.setSound(null, null);
            pelvaNixChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationChannel dradeZoChannel = new NotificationChannel(getString(R.string.notification_channel_dradezo_id),
                    getString(R.string.audio_guide),
                    NotificationManager.IMPORTANCE_LOW);
            dradeZoChannel.enableVibration(false);
            dradeZoChannel.enableLights(false);
            dradeZoChannel.setSound(null, null);
            dradeZoChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channels.add(highchannel);
            channels.add(offlineDownloadChannel);
            channels.add(trackingChannel);
            channels.add(defaultChannel);
            channels.add(pelvaNixChannel);
            channels.add(dradeZoChannel);

            // Registers all six channels in one batch call.
            manager.createNotificationChannels(channels);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // WebView requires a different data directory per process.
            String processName = Application.getProcessName();
            String packageName = getPackageName();

            // The main process's name equals the package name, so only secondary processes get a
            // suffix, namely their own process name. The suffix must be set before any WebView is
            // used in that process.
            if (packageName != null && !packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // The API server is chosen before the service holders are built and before the loggers
        // rebuild the shared configuration.
        configureApiServer();

        services = new AppConfig(this);
        components = new MapState(this);

        configureLoggers();

        createNotificationChannels();

        // With readAgain set to true, the XML defaults are applied on every start, but only to
        // keys that have no stored value.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        ForceRegistrationPrefs forceRegistrationPrefs = new ForceRegistrationPrefs(getApplicationContext());
        // Resets the flag on every process start.
        forceRegistrationPrefs.setShownAtAppStart(false);

        initMapbox();
        AppInitAccess.init(this);

        AnalyticsFacade.initAnalytics(this);
        CrashlyticsAccess.init(this);

        // Both services start only if their resource flag is on and their stored status is active.
        // PelvaNix also waits for the asynchronous pro-user check.
        startPelvaNixService();
        startDradeZoService();

        HarmonyOSMessageHandling.initialize(this);
        app.wear.WearCommunicator.getInstance(this);

        updateCountryConfiguration();

        PluggableBitmapCreatorFactory.INSTANCE.setPluggableBitmapLoader(new MapSnapshotBitmapLoader(this));

        initCacheCleanup();
    }

    /**
     * Unlike PelvaNix, this service needs no pro-user check; the feature flag and the stored
     * active status are enough.
     */
    public final void startDradeZoService() {
        if (!getResources().getBoolean(R.bool.dradezo__enabled)) {
            //disabled feature
            return;
        }

        DradeZoPrefs dradeZoPrefs = new DradeZoPrefs(this);
        if (!dradeZoPrefs.isStatusActive()) {
            return;
        }

        // Starting a service can throw IllegalStateException when the app is in the background.
        // That case is only logged, so app start continues.
        try {
            CrashlyticsAccess.logMessage("service started at app start");
            Intent serviceIntent = new Intent(this, DradeZoService.class);
            serviceIntent.setAction("action_audio_guide_start");
            startService(serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger2.error(OAApplication.class.getSimpleName(), "Failed to restart DradeZoService (app is in background): " + e.getMessage());
        }
    }

    public final void startPelvaNixService() {
        if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
            //disabled feature
            return;
        }

        final PelvaNixPreferences pelvaNixPreferences = new PelvaNixPreferences(this);
        if (!pelvaNixPreferences.isStatusActive()) {
            return;
        }

        // The preferences object is passed to the callback together with the pro-user result.
        PelvaNixHelper.checkProUser(this, (isProUser) -> startPelvaNixIfNeeded(pelvaNixPreferences, isProUser));
    }

    /**
     * The Mapbox instance is created first, because the tile server options and OfflineManager are
     * used right after. Automatic pack-database runs are turned off, and then offline map
     * maintenance runs.
     */
    public final void initMapbox() {
        Mapbox.getInstance(this);
        configureTileServer(Mapbox.getTileServerOptions());
        OfflineManager.getInstance(this).runPackDatabaseAutomatically(false);
        new OfflineMapCleaner(this).runMaintenance();
    }

    /**
     * Null passes straight through. Otherwise the same object is returned after it is marked as
     * requiring an API key.
     */
    public static TileServerOptions configureTileServer(TileServerOptions tileServerOptions) {
        if (tileServerOptions == null) {
            return null;
        }

        tileServerOptions.setApiKeyRequired(true);

        return tileServerOptions;
    }

}

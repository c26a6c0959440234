/*
 * Runs track recording as an Android service that clients bind to and that notification buttons
 * start with an action extra. onCreate builds a RouteCourseManager, gives it to RecorderTemplates,
 * and registers this service, a speech announcer, a notification controller and a challenge
 * tracker as its listeners; onDestroy unregisters and releases them again. Most public methods
 * forward to routeCourseManager or trackingCoordinator, while onStateChanged turns each state
 * change into a foreground-notification update, a persisted state, a camera follow mode and a
 * PelvaNix start or stop. onDataUpdated posts separate alerts for long pauses, for moving while
 * paused and for power save mode. A non-stopped state found in onCreate marks a track left
 * unfinished, which is kept in trackSession until startStoredTrack or clearActiveTrack takes it.
 */
package com.zendelix.showcase.trackrecorder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.challenges2.ChallengeTracker
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.map.CameraTrackingMode
import app.common.CrashlyticsAccess
import de.geomobile.tourinfo.R
import java.util.concurrent.TimeUnit
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.location.LocationHelper
import app.log.VibrationHelper
import app.membership.MembershipGuards
import app.navigation2.NavigationNotificationController
import app.navigation2.RouteAnnouncer
import routenavigation.RouteLocationProvider
import app.tracking.TrackRecorder
import app.tracking.TrackingState
import app.viewmodel.SnippetViewModel

class TrackRecorderService : LifecycleService(), TrackRecorder.TrackingListener {

    companion object {
        /**
         * Id of the ongoing tracking notification used with startForeground; the three alert ids
         * below differ from it, so each alert is posted and cancelled on its own without replacing
         * the tracking notification.
         */
        const val NOTIFICATION_ID = 10

        private const val SEPARATE_ALERT_NOTIFICATION_ID = 11
        private const val POWER_SAVE_ALERT_NOTIFICATION_ID = 12
        private const val STOP_ALERT_NOTIFICATION_ID = 13

        /**
         * Extra key carrying a serialized NotificationAction; onStartCommand dispatches only
         * intents that contain it.
         */
        private const val NOTIFICATION_ACTION_KEY = "notification_action"

        fun buildNotificationAction(
            context: Context,
            @DrawableRes iconId: Int,
            title: String,
            action: NotificationAction
        ): NotificationCompat.Action {
            // to let the user control the tracking recording from the notification,
            // we use a pending intent with a service as a point of contact
            val actionId = action.ordinal
            // The ordinal is the request code, so each action gets its own PendingIntent: intents
            // that differ only in extras count as equal, and with one shared request code
            // FLAG_UPDATE_CURRENT would overwrite the single PendingIntent's extra. For example,
            // PAUSE uses code 1 and STOP uses code 2.
            val actionIntent = Intent(context, TrackRecorderService::class.java)
            actionIntent.putExtra(NOTIFICATION_ACTION_KEY, action)
            val pendingIntent = PendingIntent.getService(
                context,
                actionId,
                actionIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Action(iconId, title, pendingIntent)
        }
    }

    /**
     * Actions that are available by pending intent from the notification.
     */
    enum class NotificationAction {
        /**
         * Declaration order matters: each ordinal is a PendingIntent request code, START 0 through
         * RETRIGGER_START 3, and onCreate derives its content-intent code from values().size, so
         * adding a constant moves that code as well.
         */
        START,
        PAUSE,
        STOP,

        /**
         * Pauses a running tracking and starts it again; does nothing while tracking is stopped.
         */
        RETRIGGER_START;
    }

    /**
     * Pairs the id of a track left unfinished with its saved timestamp, as rebuilt in onCreate
     * from trackingSettings.
     */
    class TrackSession(
        private val trackId: String,
        private val startTimeMillis: Long
    ) {
        fun getTrackId(): String = trackId
    }

    /**
     * Every onBind returns this one binder, so all bound clients reach the same service instance.
     */
    private val binder = LocalBinder()

    /**
     * Camera follow mode shared with bound clients; it starts at FOLLOW and is later switched by
     * onStateChanged and onTrackingThresholdCrossed.
     */
    private var followMode = MutableLiveData<CameraTrackingMode>().also {
        it.value = CameraTrackingMode.FOLLOW
    }

    private lateinit var powerManager: PowerManager
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Each flag is true while its alert is not showing. The first onDataUpdated call that raises
     * the alert vibrates and sets the flag false, so later calls that post the alert again stay
     * silent until its condition ends and the flag is reset to true.
     */
    private var pausedAlertShown = true
    private var movingAlertShown = true
    private var powerSaveAlertShown = true

    /**
     * Set only in onCreate, when the persisted recorder state was not STOPPED; otherwise it stays
     * null.
     */
    private var trackSession = MutableLiveData<TrackSession?>()

    /**
     * Read in onCreate to detect an unfinished track, written on every state change and forced to
     * STOPPED in onDestroy.
     */
    private lateinit var trackingSettings: TrackRecorderSettings
    private lateinit var challengesPoiChecker: ChallengeTracker

    /**
     * All lateinit fields are assigned in onCreate; any public method that touches them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var ttsRouteCourseHandler: RouteAnnouncer
    private lateinit var notificationRouteCourseHandler: NavigationNotificationController
    private lateinit var trackingCoordinator: RecorderTemplates

    fun startStoredTrack(): Boolean {
        // Returns false when no track was stored. Otherwise it clears trackSession before
        // starting, so observers see the session end and the same track cannot be resumed twice,
        // and it fires the recovery listener only when startTrack reports success.
        val trackSessionValue = trackSession.value ?: return false
        clearActiveTrack()
        return trackingCoordinator.startTrack(trackSessionValue.getTrackId(), true).also { if (it) onRecovered?.invoke() }
    }

    // Handle Actions

    //<editor-fold desc="Public Actions">

    fun startRouteCourse() {
        // Start, pause and stop here only forward the request; the notification, persisted state
        // and follow mode react only in onStateChanged.
        routeCourseManager.start()
    }

    fun pauseRouteCourse() {
        routeCourseManager.pause()
    }

    fun stopRouteCourse() {
        routeCourseManager.stop()
    }

    /**
     * Read live from routeCourseManager, not from the persisted trackingSettings.
     */
    fun getRouteCourseState(): TrackRecorder.RecorderState = routeCourseManager.state

    /**
     * Holds a single listener, and a later call to setOnRecoveredListener replaces it;
     * startStoredTrack invokes it after a successful resume.
     */
    private var onRecovered: (() -> Unit)? = null

    /** Called when a track stored by an ended process is continued. */
    fun setOnRecoveredListener(listener: () -> Unit) {
        onRecovered = listener
    }

    fun getRouteCourseSource(): RouteLocationProvider {
        // Each call creates a new provider, and every provider wraps the same routeCourseManager.
        return RouteLocationProvider(routeCourseManager)
    }

    fun isRouteCourseActive(): Boolean {
        return routeCourseManager.isActive()
    }

    fun getTrackingResults(id: String? = null, autoUpdate: Boolean = false): LiveData<RecorderTemplates.TrackingResults?> {
        // id and autoUpdate pass through unchanged; their defaults are null and false.
        return trackingCoordinator.getTrackingResults(id, autoUpdate)
    }

    fun getTrackingStatus(): LiveData<RecorderTemplates.TrackEvent?> {
        return trackingCoordinator.getTrackingStatus()
    }

    fun getTrackingUpdates(): LiveData<SnippetViewModel.LoadState> {
        return trackingCoordinator.getTrackingUpdates()
    }

    fun getRecordedSegment(): Segment {
        return trackingCoordinator.getSegment()
    }

    fun getTrackSession(): LiveData<TrackSession?> {
        // Exposed read-only; only this class writes it, from onCreate and clearActiveTrack.
        return trackSession
    }

    fun clearActiveTrack() {
        // Uses setValue, which LiveData allows only on the main thread.
        trackSession.value = null
    }

    /**
     * Returned as MutableLiveData, so callers can change the follow mode as well as observe it.
     */
    fun getFollowMode(): MutableLiveData<CameraTrackingMode> = followMode

    fun getActiveTrackId(): String? {
        return trackingCoordinator.getActiveTrackId()
    }

    fun deleteTrack(id: String) {
        trackingCoordinator.deleteTrack(id)
    }

    fun configureNotification(configure: (NotificationCompat.Builder) -> Unit) {
        // Runs the lambda on the shared builder; its changes show up the next time
        // updateNotification builds and posts the notification.
        configure(notificationBuilder)
    }

    fun addImage(image: Image): Boolean {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "addImage() called. " +
                    "Relations: ${image.relations}"
        )
        // The Boolean result comes straight from trackingCoordinator; the log line above only
        // records the image's relations.
        return trackingCoordinator.addImage(image)
    }

    fun addWaypoint(
        id: String,
        title: String,
        icon: WaypointIcon,
        comment: String?,
    ) {
        // All four values are forwarded unchanged; comment may be null.
        trackingCoordinator.addWaypoint(id, title, icon, comment)
    }

    //</editor-fold>

    //<editor-fold desc="Local Actions">

    fun retriggerStart() {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "retriggerStart() called. " +
                    "state: ${this.getRouteCourseState()}"
        )
        // Worked cases: STOPPED returns without action; STARTED is paused and then started again;
        // PAUSED or any other state is started directly. This matches the RETRIGGER_START
        // description on the enum.
        if (getRouteCourseState() == TrackRecorder.RecorderState.STOPPED) {
            return
        }
        if (getRouteCourseState() == TrackRecorder.RecorderState.STARTED) {
            pauseRouteCourse()
        }
        startRouteCourse()
    }

    fun updateNotification(state: TrackRecorder.RecorderState) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "updateNotification(). " +
                    "State: $state"
        )
        // The builder is reused across states and addAction appends, so the STARTED and PAUSED
        // branches clear mActions before adding their single button. Calling startForeground again
        // with NOTIFICATION_ID replaces the shown notification instead of adding a second one.
        when (state) {
            TrackRecorder.RecorderState.STARTED -> {
                // Clear notification actions
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.notification_channel_tracking))

                // Add pause action
                val pauseText = resources.getString(R.string.tourplanner_pause)
                notificationBuilder.addAction(
                    buildNotificationAction(
                        applicationContext,
                        R.drawable.ic_notification_pause,
                        pauseText,
                        NotificationAction.PAUSE
                    )
                )

                // Dismiss previous pause / moving notifications
                notificationManager.cancel(SEPARATE_ALERT_NOTIFICATION_ID)
                // Both pause-time alerts, the long-pause one and the moving one, are removed
                // because tracking is running again.
                notificationManager.cancel(STOP_ALERT_NOTIFICATION_ID)

                // Update notification
                startForeground(NOTIFICATION_ID, notificationBuilder.build())
            }

            TrackRecorder.RecorderState.PAUSED -> {
                // Clear notification actions
                notificationBuilder.mActions.clear()
                // While paused, the only button is START, and it reaches onStartCommand through
                // buildNotificationAction.
                notificationBuilder.setContentText(resources.getString(R.string.tourplanner_paused))

                // Add start action back
                val startText = resources.getString(R.string.tourplanner_start)
                notificationBuilder.addAction(
                    buildNotificationAction(
                        applicationContext,
                        R.drawable.ic_notification_start,
                        startText,
                        NotificationAction.START
                    )
                )

                // Update notification
                startForeground(NOTIFICATION_ID, notificationBuilder.build())
            }

            TrackRecorder.RecorderState.STOPPED -> {
                // Remove all currently displayed "pause" / "moving" notifications
                notificationManager.cancel(SEPARATE_ALERT_NOTIFICATION_ID)
                notificationManager.cancel(STOP_ALERT_NOTIFICATION_ID)

                // Remove the tracking notification and leave the foreground state
                notificationManager.cancel(NOTIFICATION_ID)
                // Passing true also removes the foreground notification when the service leaves
                // the foreground.
                stopForeground(true)
            }

            else -> {
                // Nothing to do
            }
        }
    }

    fun startTemplateTracking(
        templateMode: RecorderTemplates.RecorderMode,
        templateId: String,
        snapToRoads: String? = null,
        updateSegment: Boolean = false,
    ) {
        // All four arguments go to trackingCoordinator unchanged; snapToRoads defaults to null and
        // updateSegment to false.
        trackingCoordinator.startTemplate(templateMode, templateId, snapToRoads, updateSegment)
    }

    fun registerRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun unregisterRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun registerCoordinatorListener(listener: TrackRecorder.TrackingListener) {
        routeCourseManager.registerListener(listener)
    }

    fun unregisterCoordinatorListener(listener: TrackRecorder.TrackingListener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun resetCoordinator() {
        trackingCoordinator.clearCoordinator()
    }

    fun resetTrackingCoordinator() {
        trackingCoordinator.reset()
    }

    //</editor-found desc="Local Actions">

    //<editor-fold desc="Buddy Beacon">

    fun startPelvaNix() {
        // AutoBeacon can only start if
        // - AutoBeacon is enabled
        // - Beacon Auto Start Mode was set in settings
        // - the service is not already running
        // - the user is logged in and is Pro member
        val prefs = PelvaNixPreferences(this)

        // The remaining conditions are checked inside the callback, after the membership check
        // delivers its result. The isStatusActive test keeps a running PelvaNix service from being
        // started again.
        PelvaNixHelper.checkProUser(application) { isProUser ->
            if (isProUser && prefs.isAutoMode && !prefs.isStatusActive &&
                resources.getBoolean(R.bool.buddy_beacon__enabled)
            ) {
                CrashlyticsAccess.recordError("service started along with track recording")
                val intent = Intent(this, PelvaNixService::class.java)
                intent.action = "action_beacon_start"
                // startForegroundService is used, so from Android 8 on the started service must
                // call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent)
            }
        }
    }

    fun stopPelvaNix() {
        // PelvaNix service should only stop if
        // - Beacon Auto Start Mode was set in settings
        // - the service is running
        val prefs = PelvaNixPreferences(this)
        // Unlike startPelvaNix, both checks run at once and there is no membership check; the stop
        // request is also sent as a service start, with a different action string.
        if (prefs.isAutoMode && prefs.isStatusActive) {
            CrashlyticsAccess.recordError("service stopped along with track recording")
            val intent = Intent(this, PelvaNixService::class.java)
            intent.action = "action_beacon_stop"
            ContextCompat.startForegroundService(this, intent)
        }
    }

    //</editor-found>

    //<editor-fold desc="BindService Callbacks">

    override fun onBind(intent: Intent): IBinder? {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onBind()")
        // LifecycleService needs this super call to dispatch its own lifecycle event for the bind;
        // its return value is ignored in favour of the local binder.
        super.onBind(intent)
        return binder
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    /**
     * For tracking auto-resume requirements
     */
    override fun onCreate() {
        super.onCreate()
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onCreate()")

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        notificationManager = NotificationManagerCompat.from(this)
        trackingSettings = TrackRecorderSettings(this)

        // A non-stopped persisted state means the earlier process ended before the state could be
        // set to STOPPED. Example: PAUSED with stored id "t1" is logged as an error, trackSession
        // becomes t1, and the state is forced to STOPPED, so a later onCreate does not find it
        // again while startStoredTrack can still resume t1.
        if (trackingSettings.getRecorderState() != TrackRecorder.RecorderState.STOPPED) {
            trackingSettings.getActiveTrackId()?.let {
                OA.sharedConfiguration?.logger?.e(
                    "tracking_invalid_state_on_create",
                    trackingSettings.getRecorderState().name
                )
                trackSession.value = TrackSession(
                    trackId = it,
                    startTimeMillis = trackingSettings.activeTrackSaveTimestamp
                )
            }
            trackingSettings.setRecorderState(TrackRecorder.RecorderState.STOPPED)
        }
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "isActive: ${trackingSettings.isActive()}, Active Track-Id: ${trackingSettings.getActiveTrackId()}"
        )

        // This intent has no action extra, so tapping the notification body reaches
        // onStartCommand, which then dispatches nothing.
        val intent = Intent(this, TrackRecorderService::class.java)

        notificationBuilder =
            NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
                .setSmallIcon(R.drawable.ic_notification_start)
                .setContentTitle(getString(R.string.notification_channel_tracking))
                .setOngoing(true)
                .setContentIntent(
                    PendingIntent.getService(
                        applicationContext,
                        NotificationAction.values().size,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

        val services = OAApplication.getServices(applicationContext)
        // If getServices returns null, both route course and GPS tracking default to disabled.
        val routeCourseEnabled = services?.isRouteCourseEnabled == true

        val trackingState = TrackingState()
        trackingState.enabled = services?.isGpsEnabled ?: false
        routeCourseManager =
            RouteCourseManager(this, routeCourseEnabled, trackingState)
        // initialize runs before any listener is registered and before RecorderTemplates receives
        // the manager.
        routeCourseManager.initialize()
        routeCourseManager.let { routeCourseManager ->
            routeCourseManager.registerListener(this)
            trackingCoordinator =
                RecorderTemplates(application, routeCourseManager)

            ttsRouteCourseHandler =
                RouteAnnouncer(applicationContext)
            ttsRouteCourseHandler.initializeSpeech()
            // The announcer implements both listener types; each cast selects one registerListener
            // overload, so it is registered twice, and onDestroy unregisters it with the same two
            // casts.
            routeCourseManager.registerListener(ttsRouteCourseHandler as TrackRecorder.TrackingListener)
            routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

            notificationRouteCourseHandler =
                NavigationNotificationController(applicationContext)
            routeCourseManager.registerListener(notificationRouteCourseHandler)

            challengesPoiChecker =
                ChallengeTracker.getPlayer(applicationContext)
            routeCourseManager.registerListener(challengesPoiChecker)
        }
        // On logout the route course is stopped, which goes through the same stop path as the
        // notification's STOP button.
        MembershipGuards.onUserLoggedOut(this) {
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "logout detected. Stop Track Recorder")
            this.stopRouteCourse()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStartCommand() called")

        if (intent != null && intent.hasExtra(NOTIFICATION_ACTION_KEY)) {
            val action =
                intent.getSerializableExtra(NOTIFICATION_ACTION_KEY) as? NotificationAction
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "onStartCommand() called. " +
                        "Action: $action"
            )
            when (action) {
                NotificationAction.START -> this.startRouteCourse()
                NotificationAction.PAUSE -> this.pauseRouteCourse()
                NotificationAction.STOP -> this.stopRouteCourse()
                NotificationAction.RETRIGGER_START -> this.retriggerStart()
                else -> {}
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed; an unfinished track is instead found in onCreate from trackingSettings.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onDestroy()")

        // Listeners are unregistered in the same pairing as in onCreate, before the manager,
        // coordinator and announcer are released.
        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as TrackRecorder.TrackingListener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler)
        routeCourseManager.unregisterListener(challengesPoiChecker)
        challengesPoiChecker.releaseCache()
        routeCourseManager.release()
        trackingCoordinator.release()
        ttsRouteCourseHandler.release()

        // Forcing STOPPED here lets the next onCreate tell a normal shutdown apart from a track
        // left unfinished.
        if (trackingSettings.getRecorderState() != TrackRecorder.RecorderState.STOPPED) {
            trackingSettings.setRecorderState(TrackRecorder.RecorderState.STOPPED)
        }
    }

    //</editor-fold>

    /**
     * Handle state changes in route course
     *
     * @param current is new state to be processed
     *
     * @see updateNotification
     */
    override fun onStateChanged(
        previous: TrackRecorder.RecorderState,
        current: TrackRecorder.RecorderState
    ) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onStateChanged(). " +
                    "Previous: $previous, " +
                    "current: $current"
        )

        // Update notification
        updateNotification(current)

        // Persist new recorder state
        trackingSettings.setRecorderState(current)

        // Leaving STARTED turns FOLLOW_WITH_HEADING into FOLLOW_WITH_BEARING, and entering STARTED
        // turns BEARING back into HEADING; FOLLOW is never changed here. postValue allows calls
        // from any thread, but value may not yet show a pending post, so a quick second change can
        // test a stale mode.
        when (current) {
            TrackRecorder.RecorderState.STOPPED -> {
                if (followMode.value == CameraTrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(CameraTrackingMode.FOLLOW_WITH_BEARING)
                }
                stopPelvaNix()
            }
            TrackRecorder.RecorderState.PAUSED -> {
                if (followMode.value == CameraTrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(CameraTrackingMode.FOLLOW_WITH_BEARING)
                }
                stopPelvaNix()
            }
            TrackRecorder.RecorderState.STARTED -> {
                if (followMode.value == CameraTrackingMode.FOLLOW_WITH_BEARING) {
                    followMode.postValue(CameraTrackingMode.FOLLOW_WITH_HEADING)
                }
                startPelvaNix()
            }
            else -> {
                // Nothing to do
            }
        }
    }

    override fun onTrackingThresholdCrossed(aboveThreshold: Boolean) {
        // Unlike onStateChanged, this sets the mode regardless of the recorder state: above the
        // threshold it sets FOLLOW, below it FOLLOW_WITH_HEADING.
        if (aboveThreshold) {
            followMode.postValue(CameraTrackingMode.FOLLOW)
        } else {
            followMode.postValue(CameraTrackingMode.FOLLOW_WITH_HEADING)
        }
    }

    /**
     * Handle power save mode changes or time span since last move action
     *
     * @see updateNotification
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        // Check if tracking was paused for more then 4 hours
        if (this.getRouteCourseState() === TrackRecorder.RecorderState.PAUSED && data.pausedSinceMilliseconds > TimeUnit.HOURS.toMillis(
                4
            )
        ) {
            // Notification: Conditions for a "stop track" alert
            val stopIntent = Intent(
                this@TrackRecorderService,
                MainActivity::class.java
            )
            // Request codes 1100, 1101 and 1102 keep the three alert activity intents apart. The
            // threshold above is 4 hours, 14,400,000 ms, of pause time.
            val pendingIntent = PendingIntent.getActivity(
                this@TrackRecorderService,
                1100,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val pausedNotificationBuilder =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.notification_channel_alerts_id)
                )
                    .setSmallIcon(R.drawable.ic_notification_pause)
                    .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                    .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(resources.getString(R.string.alert_stop_tracking_text))
                    )
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)

            // Vibrate phone on state change
            // (but don't spam on reoccurring notifications)
            if (pausedAlertShown) VibrationHelper.vibrateLight(applicationContext)
            // The else branch resets only the flag and does not cancel the alert;
            // updateNotification removes it on STARTED or STOPPED.
            pausedAlertShown = false

            // Update separate notification
            notificationManager.notify(
                SEPARATE_ALERT_NOTIFICATION_ID,
                pausedNotificationBuilder.build()
            )
        } else {
            pausedAlertShown = true
        }

        // Check if tracking was paused for more than 10 minutes and the user moved more than 100 m away
        // from the last recorded location
        val previousPosition: Location? =
            routeCourseManager.latestLocations.lastOrNull()
        // Either location may be null, and then no alert is raised. Example: paused for 15
        // minutes, more than 600,000 ms, and 150 m from the last recorded point raises the alert;
        // at 80 m it does not, and the flag resets.
        val currentPosition = LocationHelper.getLastKnownLocation(this)
        if (this.getRouteCourseState() === TrackRecorder.RecorderState.PAUSED && data.pausedSinceMilliseconds > TimeUnit.MINUTES.toMillis(
                10
            ) && previousPosition != null && currentPosition != null && currentPosition.distanceTo(
                previousPosition
            ) > 100
        ) {
            // Notification: Conditions for a "continue tracking" alert
            val startText = resources.getString(R.string.forward)
            // The START and STOP buttons reach onStartCommand through buildNotificationAction, so
            // the user can continue or end recording from the alert.
            val startIntent = buildNotificationAction(
                applicationContext,
                R.drawable.ic_notification_start,
                startText,
                NotificationAction.START
            )
            val cancelText = resources.getString(R.string.cancel)
            val stopIntent = buildNotificationAction(
                applicationContext,
                R.drawable.ic_notification_stop,
                cancelText,
                NotificationAction.STOP
            )
            val movingIntent = Intent(
                this@TrackRecorderService,
                MainActivity::class.java
            )
            val pendingIntent = PendingIntent.getActivity(
                this@TrackRecorderService,
                1101,
                movingIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val movingNotificationBuilder =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.notification_channel_alerts_id)
                )
                    .setSmallIcon(R.drawable.ic_notification_pause)
                    .setContentTitle(resources.getString(R.string.alert_continue_tracking_title))
                    .setContentText(resources.getString(R.string.alert_continue_tracking_moving_text))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(resources.getString(R.string.alert_continue_tracking_moving_text))
                    )
                    .setContentIntent(pendingIntent)
                    .addAction(startIntent)
                    .addAction(stopIntent)
                    .setOnlyAlertOnce(true)

            // Vibrate phone on state change
            // (but don't spam on reoccurring notifications)
            if (movingAlertShown) VibrationHelper.vibrateLight(applicationContext)
            // This alert uses STOP_ALERT_NOTIFICATION_ID, while the 4-hour alert above uses
            // SEPARATE_ALERT_NOTIFICATION_ID, so both can show at once.
            movingAlertShown = false

            // Update separate notification
            notificationManager.notify(
                STOP_ALERT_NOTIFICATION_ID,
                movingNotificationBuilder.build()
            )
        } else {
            movingAlertShown = true
        }

        // Only handle power save mode updates while tracking really is active
        if (this.getRouteCourseState() === TrackRecorder.RecorderState.STARTED) {
            // Check if device is currently in power save mode
            if (powerManager.isPowerSaveMode) {
                // Notification: Conditions for a "power save mode" alert
                val notificationIntent = AppNavigation.createMainIntent(this)
                // Checked only while STARTED; in a paused or stopped state, control falls through
                // to the cancel at the end.
                val notificationPendingIntent = PendingIntent.getActivity(
                    this,
                    1102,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                val powerSaveNotificationBuilder =
                    NotificationCompat.Builder(
                        this,
                        getString(R.string.notification_channel_alerts_id)
                    )
                        .setSmallIcon(R.drawable.ic_notification_attention)
                        .setContentTitle(resources.getString(R.string.alert_power_saving_head))
                        .setContentText(resources.getString(R.string.alert_power_saving_text))
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(resources.getString(R.string.alert_power_saving_text))
                        )
                        .setContentIntent(notificationPendingIntent)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setOngoing(true)

                // Update separate notification
                notificationManager.notify(
                    POWER_SAVE_ALERT_NOTIFICATION_ID,
                    powerSaveNotificationBuilder.build()
                )

                // Vibrate phone on state change
                // (but don't spam on reoccurring notifications)
                if (powerSaveAlertShown) VibrationHelper.vibrateLight(applicationContext)
                // The return skips the cancel below, so the ongoing power-save alert stays up for
                // as long as power save mode lasts.
                powerSaveAlertShown = false

                return
            }
        }

        // Don't show "power save mode" alert anymore
        notificationManager.cancel(POWER_SAVE_ALERT_NOTIFICATION_ID)
        // Reached when not STARTED or when power save mode is off; the cancel runs on every such
        // update, even if no alert is showing.
        powerSaveAlertShown = true
    }

    //<editor-fold desc="UnusedMethods">

    // Nothing to do
    override fun onGPSSignalStateChanged(signalLost: Boolean, signalFound: Boolean) {}

    // Nothing to do
    override fun onLocationsUpdated(locations: List<Location>) {}

    //</editor-fold>

    /**
     * Binder to access the service's API.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the outer service instance, so clients that bind from the same process can call
         * its methods directly.
         */
        val service: TrackRecorderService get() = this@TrackRecorderService
    }

}

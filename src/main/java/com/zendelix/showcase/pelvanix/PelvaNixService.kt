/*
 * Runs the PelvaNix beacon as a foreground service that can also be bound, around the shared
 * PelvaNixManager. Start and stop intents drive startBeacon and stopBeacon. startBeacon starts the
 * manager, feeds it locations tied to this service's lifecycle, and posts the ongoing
 * notification. The manager reports each send through onTimeChanged, which stores lastSentTime and
 * refreshes the notification. An optional stop time lives in the manager's sendingUntil.
 */
package com.zendelix.showcase.pelvanix

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AppNavigation
import app.common.CrashlyticsAccess
import de.geomobile.tourinfo.R
import app.format.FormattedText
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import app.membership.MembershipGuards
import app.menu.MenuType
import app.location.MediumPriorityLocationLiveData

/**
 * Foreground service that drives PelvaNixManager. isStatusActive is persisted, so a sticky
 * restart can resume sending.
 */
internal class PelvaNixService : LifecycleService(), PelvaNixManager.TimeListener {

    /**
     * The same binder instance is returned to every client that binds.
     */
    private val binder = LocalBinder()

    /**
     * These lateinit fields are set in onCreate, so every other callback depends on onCreate
     * having run first.
     */
    private lateinit var pelvaNixSettings: PelvaNixPreferences
    private lateinit var pelvaNixManager: PelvaNixManager
    private lateinit var oa: OAX

    override fun onBind(intent: Intent): IBinder? {
        // Calling super keeps LifecycleService's lifecycle events flowing, and the location
        // observation in startBeacon is tied to that lifecycle.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // create instance of OAX SDK for the service
        oa = OAX(application)

        // register for preference changes
        PelvaNixPreferences.registerListener(this, preferenceListener)
        pelvaNixSettings = PelvaNixPreferences(this)

        // create the manager that takes care of live updates
        pelvaNixManager = PelvaNixManager.instance(this)
        // Registers this service for onTimeChanged; onDestroy removes it again.
        pelvaNixManager.addTimeListener(this)

        // stop if the user is not logged in anymore
        MembershipGuards.onUserLoggedOut(this) {
            CrashlyticsAccess.recordError("service stopped user logged out")
            // When the user logs out, the beacon is stopped in the same way as an explicit stop
            // intent.
            stopBeacon()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        pelvaNixManager.removeTimeListener(this)

        // Clearing the flag here means a later restart with a null intent does not resume sending
        // after a normal destroy.
        if (pelvaNixSettings.isStatusActive) {
            pelvaNixSettings.isStatusActive = false
        }

        // Resets the last-sent time so the next session starts from "not sent".
        pelvaNixSettings.lastSentTime = 0L

        PelvaNixPreferences.unregisterListener(this, preferenceListener)
        oa.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Calling super keeps LifecycleService's start dispatch before the intent is handled.
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            ACTION_START_BEACON -> startBeacon()
            ACTION_STOP_BEACON -> stopBeacon()
            // A null intent is a sticky restart by the system; the beacon resumes only if the
            // persisted flag is still true.
            null -> { /* re-created by android */
                if (pelvaNixSettings.isStatusActive) {
                    CrashlyticsAccess.recordError("service re-started by android")
                    startBeacon()
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it kills it, and the
        // recreated service receives a null intent.
        return START_STICKY
    }

    // ******** Beacon Lifecycle ********

    private fun startBeacon() {
        // ensure that a sending until date is set
        pelvaNixSettings.sendingDurationHours.takeIf { it > 0 }?.let {
            // For example, 2 hours gives now + 7,200,000 ms. A value of 0 or less sets no stop
            // time.
            scheduleStop(it)
        }

        // starts the manager which takes care of updates
        pelvaNixManager.start()

        // let the manager observe the track recorder
        MediumPriorityLocationLiveData.getInstance(this).observe(this, pelvaNixManager)

        // starts the service in foreground with an initial notification
        startForeground(NOTIFICATION_ID, buildNotification(0))
        // The flag is set only after the manager, the location feed and the foreground
        // notification are in place. The notification built with 0 shows the "not sent" text.
        if (!pelvaNixSettings.isStatusActive) {
            pelvaNixSettings.isStatusActive = true
        }
    }

    private fun stopBeacon() {
        pelvaNixManager.stop()

        // remove manager from TrackRecorder updates
        MediumPriorityLocationLiveData.getInstance(this).removeObservers(this)

        // Drops any stop time so a later start does not inherit it.
        clearScheduledStop()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        stopForeground(true)
        // stopSelf leads to onDestroy, which clears the flag and lastSentTime and cancels oa.
        stopSelf()
        if (pelvaNixSettings.isStatusActive) {
            pelvaNixSettings.isStatusActive = false
        }
    }

    /**
     * Reads the manager's state, which bound clients and onSettingChanged use to decide on
     * rescheduling.
     */
    fun isBeaconActive(): Boolean = pelvaNixManager.active

    // ******** PelvaNixManager.TimeListener ********

    override fun onTimeChanged(timeSinceEpoch: Long) {
        // Persists the send time before the notification shows it.
        pelvaNixSettings.lastSentTime = timeSinceEpoch
        updateNotification(timeSinceEpoch)
    }


    // ******** notification handling ********

    fun updateNotification(lastSeen: Long) {
        val notificationManager =
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(lastSeen))
    }

    private fun buildNotification(lastSeen: Long): Notification {
        val timeFormat = DateFormat.getTimeFormat(this)

        // Any lastSeen of 0 or less shows the "not sent" text; a positive value is formatted as a
        // time in the device's clock format.
        val text = when {
            lastSeen > 0L -> {
                FormattedText
                    .createFromResource(this, R.string.pelvanix_alert_message_last_seen)
                    .setValue(timeFormat.format(Date(lastSeen)))
                    .build()
            }
            else -> getString(R.string.pelvanix_alert_message_not_sent)
        }

        // Tapping the notification opens the app's search menu. FLAG_IMMUTABLE with UPDATE_CURRENT
        // reuses the pending intent and refreshes its extras.
        val builder = NotificationCompat.Builder(this,
                                                 getString(R.string.notification_channel_pelvanix_id))
            .setSmallIcon(R.drawable.ic_pelvanix_24dp)
            .setContentTitle(getString(R.string.pelvanix_heading))
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    AppNavigation.createIntent(this, MenuType.SEARCH),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setContentText(text)

        // stop buddy beacon action button, only outside of 'auto' mode
        if (!pelvaNixSettings.isAutoMode) {
            // The Stop action sends ACTION_STOP_BEACON back to this service, where onStartCommand
            // routes it to stopBeacon.
            builder.addAction(R.drawable.ic_notification_stop,
                              getText(R.string.stop),
                              PendingIntent.getService(this,
                                                       0,
                                                       Intent(this,
                                                              PelvaNixService::class.java).apply {
                                                           action =
                                                               ACTION_STOP_BEACON
                                                       },
                                                       PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }

        return builder.build()
    }


    // ******** BinderService ********

    internal inner class LocalBinder : Binder() {
        /**
         * Lets in-process clients call isBeaconActive, scheduleStop or updateNotification
         * directly.
         */
        fun getService(): PelvaNixService = this@PelvaNixService
    }

    // ******** preference listeners ********

    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener(::onSettingChanged)
    private fun onSettingChanged(preferences: SharedPreferences?, key: String?) {
        // Null keys are ignored, and only the duration key triggers any change.
        when (key ?: return) {
            PREFS_SENDING_DURATION_UNTIL_INTERVAL -> {
                val durationHours = pelvaNixSettings.sendingDurationHours
                // A new duration reschedules only while the beacon runs. Setting it to 0 or less
                // leaves any existing sendingUntil in place.
                if (durationHours > 0 && isBeaconActive()) {
                    scheduleStop(durationHours)
                }
            }
        }
    }

    // ******** stop scheduling ********

    fun scheduleStop(durationHours: Int) {
        // The stop time is counted from the moment of the call, not from when the beacon started.
        val calendar = Calendar.getInstance().apply {
            timeInMillis =
                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(durationHours.toLong())
        }

        pelvaNixManager.sendingUntil = calendar.timeInMillis
    }

    fun clearScheduledStop() {
        pelvaNixManager.sendingUntil = null
    }

    companion object {
        /**
         * One id is shared by startForeground, notify and cancel, so they all act on the same
         * notification.
         */
        private const val NOTIFICATION_ID = 29420
        private const val ACTION_START_BEACON = "action_beacon_start"
        private const val ACTION_STOP_BEACON = "action_beacon_stop"
        private const val PREFS_SENDING_DURATION_UNTIL_INTERVAL = "pelvanix_pref_sending_duration_until_interval"
    }
}

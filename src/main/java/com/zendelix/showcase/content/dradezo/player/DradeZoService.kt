/*
 * Runs the audio guide as a foreground service. A start intent restarts DradeZoManager, feeds it
 * location updates tied to the service's lifecycle and posts the ongoing notification. A stop
 * intent undoes those steps and stops the service. The isStatusActive flag in DradeZoPrefs records
 * whether the guide is on. When onStartCommand receives a null intent, that flag alone decides
 * whether startGuide runs again.
 */
package com.zendelix.showcase.content.dradezo.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import dradezo.DradeZoPrefs
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AppNavigation
import app.common.CrashlyticsAccess
import de.geomobile.tourinfo.R
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.location.MediumPriorityLocationLiveData
import app.menu.MenuType

/**
 * Foreground service driven by "action_audio_guide_start" and "action_audio_guide_stop" intents.
 * Clients bind through LocalBinder to query playback and register listeners on DradeZoManager.
 */
class DradeZoService : LifecycleService() {

    private lateinit var oa: OAX

    private lateinit var dradeZoSettings: DradeZoPrefs

    private val binder = LocalBinder()

    private lateinit var dradeZoManager: DradeZoManager

    /**
     * The lateinit fields are set here, so they are ready before onStartCommand, onBind or
     * onDestroy use them.
     */
    override fun onCreate() {
        super.onCreate()
        oa = OAX(application)
        dradeZoSettings = DradeZoPrefs(this)
        dradeZoManager = DradeZoManager.getInstance(this)
    }

    /**
     * Clears the flag even when the service ends without stopGuide, so a later null-intent start
     * does not resume the guide.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dradeZoSettings.isStatusActive) {
            dradeZoSettings.isStatusActive = false
        }
        oa.cancel()
    }

    /**
     * super.onBind lets LifecycleService dispatch its lifecycle event, and its result is
     * discarded.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    /**
     * Hands out the service object itself, so only clients in the same process can use it.
     */
    inner class LocalBinder : Binder() {
        val service = this@DradeZoService
    }

    private fun buildNotification(): Notification {
        // intent for opening search
        val openIntent = AppNavigation.createMenuIntent(this, MenuType.SEARCH)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its extras instead of making a second one.
        val pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, getString(R.string.notification_channel_dradezo_id))
            .setSmallIcon(R.drawable.ic_headphones_black_16dp)
            .setContentTitle(getString(R.string.audio_guide))
            .setContentIntent(pendingIntent)

        builder.setContentText(getString(R.string.audio_guide_status_enabled))
        val stopTitle = getText(R.string.stop)
        val stopIntent = Intent(this, DradeZoService::class.java)
        stopIntent.action = "action_audio_guide_stop"
        // The component, action and request code are the same as in createStopAction, so both
        // notifications' stop buttons reach the stop branch of onStartCommand.
        builder.addAction(R.drawable.ic_notification_stop, stopTitle, PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        return builder.build()
    }

    /**
     * The restart runs before observation begins. Passing the service as LifecycleOwner means the
     * location updates also end when the service is destroyed.
     */
    private fun startGuide() {
        dradeZoManager.restart()
        MediumPriorityLocationLiveData.getInstance(this).observe(this, dradeZoManager)

        // start as foreground service
        val notification = buildNotification()
        // DradeZoPlayer passes the same id to its notification setup, and stopGuide cancels it;
        // all three must stay equal.
        startForeground(48563, notification)

        if (!dradeZoSettings.isStatusActive) {
            dradeZoSettings.isStatusActive = true
        }
    }

    /**
     * stopForeground(true) also removes the notification. stopSelf then leads to onDestroy, which
     * checks the flag again.
     */
    private fun stopGuide() {
        dradeZoManager.stop()
        MediumPriorityLocationLiveData.getInstance(this).removeObservers(this)
        NotificationManagerCompat.from(this).cancel(48563)
        stopForeground(true)
        stopSelf()

        if (dradeZoSettings.isStatusActive) {
            dradeZoSettings.isStatusActive = false
        }
    }

    /**
     * An action that is neither start, stop nor null matches no branch, so nothing happens beyond
     * returning.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            "action_audio_guide_start" -> {
                startGuide()
            }
            "action_audio_guide_stop" -> {
                stopGuide()
            }
            null -> { // startcommand is NULL if service is restarted by Android
                if (dradeZoSettings.isStatusActive) {
                    CrashlyticsAccess.logMessage("service re-started by android")
                    startGuide()
                }
            }
        }

        // do not recreate the service when process is killed due to memory pressure
        return Service.START_NOT_STICKY
    }

    /**
     * Reports DradeZoManager's playing state rather than asking the player.
     */
    fun isPlaying(): Boolean {
        return dradeZoManager.playing
    }

    fun addListener(listener: DradeZoManager.DradeZoListener) {
        dradeZoManager.addListener(listener)
    }

    fun removeListener(listener: DradeZoManager.DradeZoListener) {
        dradeZoManager.removeListener(listener)
    }

    companion object {
        /**
         * DradeZoPlayer's notification uses this for its stop button, so a tap reaches stopGuide.
         */
        fun createStopAction(context: Context, icon: Int, title: String): NotificationCompat.Action {
            val intent = Intent(context, DradeZoService::class.java)
            intent.action = "action_audio_guide_stop"
            val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(icon, title, pendingIntent)
        }
    }
}

/*
 * Runs the map SDK's offline-database maintenance as a foreground service: it clears the ambient
 * cache and, only if that succeeds, packs the database. onCreate prepares the managers and an
 * ongoing indeterminate-progress notification that opens the downloads settings screen.
 * onStartCommand broadcasts a started intent, goes to the foreground, takes a wake lock capped at
 * four hours and chains the two SDK callbacks. Every outcome ends in reportFinished, which
 * broadcasts a finished intent carrying the error text (null on success), then releases the lock
 * and stops the service. The companion flag is true between onCreate and onDestroy.
 */
package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.logging.Logger2
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.zendelix.showcase.AppNavigation
import de.geomobile.tourinfo.R
import java.util.concurrent.TimeUnit

class PackDatabaseService : Service() {

    private lateinit var offlineManager: OfflineManager
    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Null until the first onStartCommand, and stays null if the power service or lock creation is
     * unavailable.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // Read through isServiceRunning by other code that cannot see this instance.
        running = true
        offlineManager = OfflineManager.getInstance(this)
        broadcastManager = LocalBroadcastManager.getInstance(this)

        // Built once and reused for each startForeground call; the channel id comes from
        // resources.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
            .setOngoing(true)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.cache_setting_title))
            .setContentInfo("")
            .setContentText(getString(R.string.cache_setting_progress))
            .setProgress(100, 0, true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    1932,
                    AppNavigation.createSettingsIntent(
                        this,
                        getString(R.string.preference_key_app_storage_screen),
                        getString(R.string.my_downloads)
                    ),
                    201326592
                )
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
        // Covers the service being destroyed before either SDK callback arrives.
        val lock = wakeLock
        if (lock != null && lock.isHeld) {
            lock.release()
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val lock = wakeLock
        // A lock that is still held means a run is in progress, so a repeated start returns
        // without broadcasting or starting a second clear-and-pack.
        if (lock != null && lock.isHeld) {
            return START_NOT_STICKY
        }
        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.PACK_DATABASE_STARTED"))
        startForeground(900, notificationBuilder.build())
        wakeLock =
            (getSystemService("power") as? PowerManager)?.newWakeLock(1, PackDatabaseService::class.java.name)?.also {
                it.acquire(
                    TimeUnit.HOURS.toMillis(4L)
                )
            }
        // Packing is nested in the clear callback so it never runs after a failed clear; either
        // failure path reports the message and stops.
        offlineManager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {
                offlineManager.packDatabase(object : OfflineManager.FileSourceCallback {
                    override fun onSuccess() {
                        reportFinished(null)
                    }

                    override fun onError(message: String) {
                        Logger2.error(PackDatabaseService::class.java.name, "Map internal error while packing database: $message")
                        reportFinished(message)
                    }
                })
            }

            override fun onError(message: String) {
                Logger2.error(
                    PackDatabaseService::class.java.name,
                    "Map internal error while clearing ambient database cache: $message"
                )
                reportFinished(message)
            }
        })
        return START_NOT_STICKY
    }

    /**
     * A null error marks success for receivers reading the pack_database_error extra.
     */
    private fun reportFinished(error: String?) {
        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.PACK_DATABASE_FINISHED").putExtra("pack_database_error", error))
        releaseAndStop()
    }

    private fun releaseAndStop() {
        val lock = wakeLock
        // The lock may already have expired after four hours, so it is released only while still
        // held.
        if (lock != null && lock.isHeld) {
            lock.release()
        }
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        /**
         * A static flag shared by the whole process, not by one service instance.
         */
        var running = false

        @JvmStatic
        fun isServiceRunning() = running
    }
}

package com.zendelix.showcase.content.dradezo.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import dradezo.toMediaSources
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication
import de.geomobile.tourinfo.R
import androidx.core.app.NotificationCompat as l_2
import com.google.android.exoplayer2.DefaultLoadControl as u_2
import com.google.android.exoplayer2.util.EventLogger as m_2
import app.util.PlayerHolder
import com.google.android.exoplayer2.Player as r2_2
import com.google.android.exoplayer2.ExoPlayer as s_2
import com.google.android.exoplayer2.MediaItem as x1_2
import z5.e_2
import z6.j_2

/**
 * A single instance is held by InstanceHolder. All members are created in initialize and nulled in
 * release, so every public call is a no-op before initialize or after release.
 */
internal class DradeZoPlayer private constructor(private val context: Context) {

    private var player: s_2? = null

    private var mediaSession: MediaSessionCompat? = null

    private var mediaSessionConnector: d6.a_2? = null

    private var queueNavigator: j_2? = null

    private var notificationManager: m7.j_2? = null

    private var dataSourceFactory: u_2.b_2 = u_2.b_2()
        .d(OAX.userAgent(context))

    private val audioAttributes = e_2.d_2()
        .c(2)
        .f(1)
        .a()

    fun setMediaItems(mediaItems: List<x1_2>) {
        // This block runs only when a queue navigator exists, which means after initialize.
        queueNavigator?.N(mediaItems.toMediaSources(dataSourceFactory))
        queueNavigator?.apply {
            player?.P(this)
            player?.E(true)
            player?.e()
        }
    }

    fun playMediaItems(index: Int, mediaItems: List<x1_2>) {
        if (player?.c() == 4) {
            // playback has ended: seek to the index once the sources have been added
            queueNavigator?.apply {
                // The seek is posted to the main looper after the sources are added; seeking
                // earlier would target an index not yet in the queue.
                this.O(mediaItems.toMediaSources(dataSourceFactory),
                    Handler(Looper.getMainLooper()),
                    Runnable { seekToIndex(index) })
            }
        } else {
            // In this branch the index is ignored and no seek happens.
            queueNavigator?.apply {
                this.N(mediaItems.toMediaSources(dataSourceFactory))
            }
        }
    }

    private fun seekToIndex(index: Int) {
        // Any exception from the seek is printed and swallowed, so a bad index never escapes the
        // posted callback.
        try {
            player?.n(index, -9223372036854775807L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Created only once; a different descriptionAdapter passed later is ignored.
     */
    private fun ensureNotificationManager(descriptionAdapter: m7.j_2.e_2) {
        if (notificationManager == null) {
            // Same notification id as DradeZoService's foreground notification.
            notificationManager = m7.j_2.c_2(context,
                48563,
                context.getString(R.string.notification_channel_dradezo_id))
                .c(descriptionAdapter)
                .b(NotificationActionProvider())
                .a()

            notificationManager?.apply {
                x(false)
                y(false)
                v(false)
                w(false)
                // Called only from initialize after the player was built, so player is set here.
                t(player)
                u(R.drawable.ic_headphones_black_16dp)

                mediaSession?.apply {
                    s(d())
                }
            }
        }
    }

    fun initialize(listener: r2_2.d_2?, descriptionAdapter: m7.j_2.e_2?) {

        val audiGuideManager = DradeZoManager.getInstance(context)

        // Components are built only on the first call; a listener passed on a later call is never
        // attached.
        if (player == null) {
            player = s_2.b_2(context).f().apply {
                b(audioAttributes, true)
                N(true)
                listener?.let {
                    z(it)
                }
            }

            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                if (mediaSessionConnector == null) {
                    mediaSessionConnector = d6.a_2(mediaSession!!).apply {
                        J(player)
                        K(QueueDescriptionAdapter(mediaSession!!, audiGuideManager))
                        mediaSession?.h(true)
                    }
                }
            }

            if (queueNavigator == null) {
                queueNavigator = j_2()
            }
        }

        // The notification manager can still be created on a later call, even if the first call
        // passed a null adapter.
        if (descriptionAdapter != null) {
            ensureNotificationManager(descriptionAdapter)
        }

        if (OAApplication.getServices(context)?.isDebugMode() == true) {
            player?.a(m_2(null))
        }
    }

    /**
     * Deactivates the session and detaches the notification manager before releasing the player.
     * Everything ends up null, so a second call is harmless and the next initialize rebuilds
     * everything.
     */
    fun release() {
        mediaSession?.apply {
            this.h(false)
            this.g()
        }
        mediaSession = null
        mediaSessionConnector = null
        notificationManager?.apply {
            t(null)
        }
        notificationManager = null
        player?.release()
        player = null
        queueNavigator?.R()
        queueNavigator = null
    }

    fun getPlayer(): s_2? {
        return player
    }

    fun getAudioAttributes(): e_2 {
        return audioAttributes
    }

    fun pause() {
        player?.E(false)
    }

    fun play() {
        player?.E(true)
    }

    private class QueueDescriptionAdapter internal constructor(mediaSession: MediaSessionCompat?, private val dradeZoManager: DradeZoManager) :
        d6.c_2(mediaSession) {

        override fun u(player: r2_2, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.d_2().i(dradeZoManager.getItemTitle(windowIndex)).a()
        }
    }

    private inner class NotificationActionProvider : m7.j_2.d_2 {

        override fun b(player: r2_2): List<String> {
            return ArrayList<String>().apply {
                // This action key must match the key in the map returned below.
                add("action_audio_guide_stop")
            }
        }

        override fun c(context: Context, instanceId: Int): Map<String, l_2.a_2> {

            val stopAction = DradeZoService.createStopAction(context, R.drawable.ic_notification_stop, context.getString(R.string.stop))
            return HashMap<String, l_2.a_2>().apply {
                put("action_audio_guide_stop", stopAction)
            }
        }

        /**
         * Left empty: the stop PendingIntent targets DradeZoService, which handles it in
         * onStartCommand.
         */
        override fun a(player: r2_2, action: String, intent: Intent) {
        }
    }

    companion object InstanceHolder : PlayerHolder<DradeZoPlayer, Context>(::DradeZoPlayer)
}

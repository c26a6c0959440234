/*
 * Wraps one ExoPlayer for the audio guide together with a media session, a queue navigator and a
 * player notification, which are built on demand and torn down together. initialize must run
 * first: it creates the player, the session, the connector and the single
 * ConcatenatingMediaSource. Before that, and after release, setMediaItems, playMediaItems, play
 * and pause do nothing, because every field they touch is null. All items are appended to or
 * inserted into that one concatenated source, so the session queue looks up each title by its
 * timeline window index. release clears everything, so the next initialize starts from an empty
 * queue.
 */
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
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import app.util.PlayerHolder
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * The constructor is private, so instances come only through the InstanceHolder companion, which
 * receives the constructor reference.
 */
internal class DradeZoPlayer private constructor(private val context: Context) {

    private var player: ExoPlayer? = null

    private var mediaSession: MediaSessionCompat? = null

    private var mediaSessionConnector: MediaSessionConnector? = null

    private var mediaSource: ConcatenatingMediaSource? = null

    private var notificationManager: PlayerNotificationManager? = null

    /**
     * Every toMediaSources call shares this factory, so all items load over HTTP with the SDK's
     * user agent.
     */
    private var dataSourceFactory: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent(OAX.userAgent(context))

    /**
     * initialize gives these attributes to the player with audio-focus handling switched on, and
     * getAudioAttributes exposes the same object.
     */
    private val audioAttributes = AudioAttributes.Builder()
        .setContentType(2)
        .setUsage(1)
        .build()

    /**
     * Appends after whatever the source already holds, so two calls queue both lists rather than
     * replacing the first. The same source is then set on the player again, marked to play when
     * ready, and prepared.
     */
    fun setMediaItems(mediaItems: List<MediaItem>) {
        // This block runs only when a media source exists, which means after initialize.
        mediaSource?.addMediaSources(mediaItems.toMediaSources(dataSourceFactory))
        mediaSource?.apply {
            player?.setMediaSource(this)
            player?.setPlayWhenReady(true)
            player?.prepare()
        }
    }

    fun playMediaItems(index: Int, mediaItems: List<MediaItem>) {
        // Inserting at index pushes the sources already at and after that position back. For
        // example, with three queued and index 1, the new items take windows from 1 onward and the
        // old window 1 follows them.
        if (player?.playbackState == 4) {
            // playback has ended: seek to the index once the sources have been added
            mediaSource?.apply {
                this.addMediaSources(index, mediaItems.toMediaSources(dataSourceFactory),
                    Handler(Looper.getMainLooper()),
                    Runnable { seekToIndex(index) })
            }
        } else {
            // The sources go in at the index, as in the queue; no seek happens.
            mediaSource?.apply {
                this.addMediaSources(index, mediaItems.toMediaSources(dataSourceFactory))
            }
        }
    }

    /**
     * Runs on the main looper as the insertion's completion callback. Any exception from the seek
     * is printed rather than thrown out of that callback.
     */
    private fun seekToIndex(index: Int) {
        try {
            player?.seekTo(index, -9223372036854775807L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The manager is built only once, so a later call with a different adapter keeps the first
     * adapter.
     */
    private fun ensureNotificationManager(descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter) {
        if (notificationManager == null) {
            // Same notification id as DradeZoService's foreground notification.
            notificationManager = PlayerNotificationManager.Builder(context,
                48563,
                context.getString(R.string.notification_channel_dradezo_id))
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setCustomActionReceiver(NotificationActionProvider())
                .build()

            // Only play/pause and the custom stop button stay on the notification. It is bound to
            // the current player, which initialize creates before calling here.
            notificationManager?.apply {
                setUseNextAction(false)
                setUsePreviousAction(false)
                setUseFastForwardAction(false)
                setUseRewindAction(false)
                setPlayer(player)
                setSmallIcon(R.drawable.ic_headphones_black_16dp)

                // If there is no session, no token is set.
                mediaSession?.apply {
                    setMediaSessionToken(sessionToken)
                }
            }
        }
    }

    /**
     * Repeated calls leave an existing player, session and source untouched, and the new listener
     * is ignored. A notification manager can still be created on a later call that passes an
     * adapter. In debug mode each call adds another EventLogger.
     */
    fun initialize(listener: Player.Listener?, descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter?) {

        val audiGuideManager = DradeZoManager.getInstance(context)

        if (player == null) {
            player = ExoPlayer.Builder(context).build().apply {
                setAudioAttributes(audioAttributes, true)
                setHandleAudioBecomingNoisy(true)
                listener?.let {
                    addListener(it)
                }
            }

            // The session and connector are created only alongside a new player, so the connector
            // always drives the player built just above.
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(context, context.packageName)

                if (mediaSessionConnector == null) {
                    mediaSessionConnector = MediaSessionConnector(mediaSession!!).apply {
                        setPlayer(player)
                        // Queue titles come from DradeZoManager by window index.
                        setQueueNavigator(QueueDescriptionAdapter(mediaSession!!, audiGuideManager))
                        mediaSession?.isActive = true
                    }
                }
            }

            if (mediaSource == null) {
                mediaSource = ConcatenatingMediaSource()
            }
        }

        if (descriptionAdapter != null) {
            ensureNotificationManager(descriptionAdapter)
        }

        if (OAApplication.getServices(context)?.isDebugMode == true) {
            player?.addAnalyticsListener(EventLogger())
        }
    }

    /**
     * The notification is detached from the player before the player is released. The shared
     * source is cleared, so queued items do not carry over into the next initialize.
     */
    fun release() {
        mediaSession?.apply {
            this.isActive = false
            this.release()
        }
        mediaSession = null
        mediaSessionConnector = null
        notificationManager?.apply {
            setPlayer(null)
        }
        notificationManager = null
        player?.release()
        player = null
        mediaSource?.clear()
        mediaSource = null
    }

    /**
     * Returns null before initialize and after release.
     */
    fun getPlayer(): ExoPlayer? {
        return player
    }

    fun getAudioAttributes(): AudioAttributes {
        return audioAttributes
    }

    /**
     * Only play-when-ready changes; the queue and the position stay as they are.
     */
    fun pause() {
        player?.setPlayWhenReady(false)
    }

    fun play() {
        player?.setPlayWhenReady(true)
    }

    /**
     * Gives each timeline window a description that holds only a title.
     */
    private class QueueDescriptionAdapter internal constructor(mediaSession: MediaSessionCompat, private val dradeZoManager: DradeZoManager) :
        TimelineQueueNavigator(mediaSession) {

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder().setTitle(dradeZoManager.getItemTitle(windowIndex)).build()
        }
    }

    private inner class NotificationActionProvider : PlayerNotificationManager.CustomActionReceiver {

        /**
         * This string must equal the key used in createCustomActions, or the stop button has no
         * action to show.
         */
        override fun getCustomActions(player: Player): List<String> {
            return ArrayList<String>().apply {
                add("action_audio_guide_stop")
            }
        }

        override fun createCustomActions(context: Context, instanceId: Int): Map<String, NotificationCompat.Action> {

            // The button's PendingIntent targets DradeZoService with the stop action, so a tap
            // runs stopGuide there.
            val stopAction = DradeZoService.createStopAction(context, R.drawable.ic_notification_stop, context.getString(R.string.stop))
            return HashMap<String, NotificationCompat.Action>().apply {
                put("action_audio_guide_stop", stopAction)
            }
        }

        /**
         * Left empty: the stop PendingIntent targets DradeZoService, which handles it in
         * onStartCommand.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
        }
    }

    companion object InstanceHolder : PlayerHolder<DradeZoPlayer, Context>(::DradeZoPlayer)
}

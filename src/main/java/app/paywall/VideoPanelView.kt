/*
 * Shows a KnowledgePage's title, its HTML short text and its first image's external video, played
 * muted by ExoPlayer onto a TextureView. A player is built and loaded when the view is attached
 * and released when it is detached, so each attach starts with a fresh player. Player callbacks,
 * visibility changes from the pager and taps on the overlay only change PlaybackState or
 * PlayIntent and then call refreshPlayback. refreshPlayback compares those flags with what the
 * player is doing and issues the play, pause, seek or stop calls.
 */
package app.paywall

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import de.geomobile.tourinfo.R
import androidx.core.text.HtmlCompat
import java.io.InputStream
import java.nio.charset.Charset
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.common.hash.Hashing

class VideoPanelView(context: Context, attrs: AttributeSet?) : BasePanelView(context, attrs) {

    private var player: ExoPlayer? = null

    private var panel: KnowledgePage? = null

    private var mediaSourceFactory: CacheDataSource.Factory? = null
    private var cacheMediaSourceFactory: MediaSource.Factory? = null
    /**
     * This holds the wanted playback. It starts enabled, is flipped by each tap on the overlay and
     * is switched off when the player reports its end state.
     */
    private val playIntent = PlayIntent()
    /**
     * refreshPlayback reads these flags. releasePlayer resets most of them.
     */
    private val playbackState = PlaybackState()

    init {
        // The layout has to be inflated before the child views below are looked up
        inflate(context, R.layout.list_item_paywall_carousel_video_panel, this)
    }

    private val videoView: TextureView = findViewById(R.id.video)
    private val titleView: TextView = findViewById(R.id.title)
    private val descriptionView: TextView = findViewById(R.id.description)
    private val clickOverlay: View = findViewById(R.id.clickOverlay)
    private val scrollView: NestedScrollView = findViewById(R.id.scrollView)

    init {
        scrollView.apply {
            (layoutParams as FrameLayout.LayoutParams).apply {
                // Keeps the scrolling text below the space reserved for the toolbar.
                topMargin = toolBarPlaceholderHeight
                layoutParams = this
            }
        }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun bind(panel: KnowledgePage) {
        this.panel = panel
        titleView.text = panel.title
        // A missing short text becomes an empty string, so fromHtml always gets a value.
        descriptionView.text = HtmlCompat.fromHtml(panel.texts.short ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    override fun setVisibleFlag(visible: Boolean) {
        super.setVisibleFlag(visible)
        // wasPlaying mirrors visibility, and refreshPlayback checks it before letting the video
        // run. A panel that has started once (ready) and is shown again gets its play intent
        // switched back on, even if a tap had turned it off.
        playbackState.wasPlaying = visible
        if (visible && playbackState.ready && !playbackState.playing) {
            playIntent.enabled = true
        }
        refreshPlayback()
    }

    /**
     * Returns the asset URI of a copy of the video bundled with the app, or null if there is none.
     */
    private fun findCachedAssetUri(videoUrl: String): String? {
        // Example: the 32-character MD5 hex of the URL gives videocache/<hash>.mp4. Opening the
        // asset only tests whether it exists. The stream is closed in finally, and any failure to
        // open yields null.
        val hash = Hashing.md5()
            .hashString(videoUrl, Charset.defaultCharset()).toString()
        val assetPath = "videocache/$hash.mp4"
        var stream: InputStream? = null
        return try {
            stream = resources.assets.open(assetPath)
            "asset:///$assetPath"
        } catch (e: Exception) {
            null
        } finally {
            stream?.close()
        }
    }

    private fun initPlayer() {
        // This runs only while no player exists. releasePlayer clears the player, so the next
        // attach builds a new one.
        if (player == null) {
            val loadControl = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            // The size argument works out to 104,857,600 (100 × 1024 × 1024).
            val cacheDataSource = PlayerCache.CacheDataSourceFactory(context, 100L * 1024L * 1024L, null)
            cacheMediaSourceFactory = ProgressiveMediaSource.Factory(cacheDataSource)
            mediaSourceFactory = CacheDataSource.Factory()
                .setCache(PlayerCache.getCache(context))
                .setUpstreamDataSourceFactory(loadControl)
                .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(PlayerCache.getCache(context)))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            val simpleExoPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(mediaSourceFactory!!))
                .build()
            // Each state callback sets flags and then re-runs refreshPlayback. One state sets
            // seekRequested, which skips the play-then-pause step. Another clears it, so that step
            // runs once more while the intent is on.
            simpleExoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(i: Int) {
                    if (i == 2) {
                        playbackState.apply {
                            prepared = true
                            seekRequested = true
                        }
                        refreshPlayback()
                    }
                    if (i == 3) {
                        playbackState.apply {
                            prepared = true
                            loading = true
                            seekRequested = false
                        }
                        refreshPlayback()
                    }
                    // pausedByUser makes the next start call seekTo(0L) first, and the play intent
                    // stays off until toggled or re-enabled.
                    if (i == 4) {
                        playIntent.enabled = false
                        playbackState.apply {
                            playing = false
                            pausedByUser = true
                        }
                        refreshPlayback()
                    }
                    // prepared is cleared here, so refreshPlayback stops at its prepared check
                    // until another state sets it again.
                    if (i == 1) {
                        playbackState.prepared = false
                        refreshPlayback()
                    }
                }
            })
            simpleExoPlayer.addAnalyticsListener(EventLogger())
            player = simpleExoPlayer
            simpleExoPlayer.setVideoTextureView(videoView)
        }
    }

    private fun loadVideo() {
        initPlayer()
        val p = player ?: return
        // Nothing loads until bind has supplied a panel. A panel whose first image has no video
        // URL gets no click listener and no media source.
        val panel = this.panel ?: return
        (panel.images?.let {
            it.firstOrNull()
        })
            ?.videoInfo
            ?.let {
                it.externalVideoUrl
            }
            ?.apply {
                clickOverlay.setOnClickListener { togglePlayIntent(it) }
                val cachedUri = findCachedAssetUri(this)
                // A bundled copy plays straight from the app assets instead of going through the
                // cache-backed factory built in initPlayer.
                if (cachedUri != null) {
                    p.setMediaSource(ProgressiveMediaSource.Factory {
                        AssetDataSource(context)
                    }.createMediaSource(MediaItem.fromUri(Uri.parse(cachedUri))))
                } else {
                    // The true argument resets playback to the start of the new source.
                    p.setMediaSource(cacheMediaSourceFactory!!.createMediaSource(MediaItem.fromUri(this)), true)
                }
                p.prepare()
                // Volume 0 keeps the video muted.
                p.volume = 0f
                refreshPlayback()
            }
    }

    private fun togglePlayIntent(view: View) {
        playIntent.enabled = !playIntent.enabled
        refreshPlayback()
    }

    /**
     * ready, wasPlaying and attached keep their values, so the visibility history survives a
     * detach.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
        playbackState.apply {
            prepared = false
            pausedByUser = false
            playing = false
            loading = false
            seekRequested = false
        }
    }

    /**
     * The gates run in order: stopped, then prepared, then attached or playing. Next comes a
     * one-time play-and-pause while seekRequested is false and the intent is on. Then playback is
     * paused when the panel is hidden or detached. Last, the intent is applied if it differs from
     * the player's actual state.
     */
    private fun refreshPlayback() {
        fun pausePlayer() {
            playbackState.playing = false
            player?.stop()
        }
        // A stopped panel drops prepared and marks pausedByUser, so a later start begins with
        // seekTo(0L).
        if (playbackState.stopped) {
            if (playbackState.playing) {
                pausePlayer()
            }
            if (playbackState.prepared) {
                playbackState.prepared = false
            }
            playbackState.pausedByUser = true
            return
        }
        if (!playbackState.prepared) {
            return
        }
        if (!(playbackState.attached || playbackState.playing)) {
            return
        }
        // This is the same as: intent enabled and no seek requested yet.
        if (!(playbackState.seekRequested || !playIntent.enabled)) {
            if (playbackState.pausedByUser) {
                player?.seekTo(0L)
                playbackState.pausedByUser = false
            }
            player?.play()
            player?.pause()
            playbackState.seekRequested = true
        }
        if (!playbackState.wasPlaying || !playbackState.attached) {
            if (playbackState.playing) {
                player?.pause()
                playbackState.playing = false
            }
            return
        }
        // The elvis operator binds tighter than &&, so active means both flagged as playing and
        // the player really playing. A null player counts as not playing.
        val active = playbackState.playing && player?.isPlaying ?: false
        // Example: intent on, active false and pausedByUser true give a seek to 0, then play, with
        // playing and ready set to true. Intent off while playing gives a pause, with playing set
        // to false.
        if (playIntent.enabled != active) {
            if (playIntent.enabled) {
                if (playbackState.pausedByUser) {
                    playbackState.pausedByUser = false
                    player?.seekTo(0L)
                }
                player?.play()
            } else {
                player?.pause()
            }
            playbackState.playing = playIntent.enabled
            if (playIntent.enabled) {
                playbackState.ready = true
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadVideo()
        // A fresh player leaves prepared false, so this call returns early. Playback really begins
        // from the listener callbacks once the player reports a state that sets prepared.
        playbackState.attached = true
        refreshPlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playbackState.attached = false
        // releasePlayer clears prepared, so the following refreshPlayback returns at its prepared
        // check.
        releasePlayer()
        refreshPlayback()
    }

    private class PlaybackState {
        var playing = false
        var ready = false
        var seekRequested = false
        var loading = false
        var prepared = false
        var pausedByUser = false
        var wasPlaying = false
        var attached = false
        var stopped = false
            private set
    }

    private class PlayIntent {
        var enabled: Boolean = true
    }
}

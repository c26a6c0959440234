/*
 * Shows an audio panel for media items made from images, either playing them on a local ExoPlayer
 * or mirroring the shared DradeZoManager session, as PlayerType selects. Images come in through
 * setOoi, showImages or loadImages and are converted asynchronously into mediaItems. refreshItems
 * then shows the panel and calls refreshPlayback, which chooses startPlayback for the local player
 * or restorePlayback for the shared session. Both paths end in bindMediaItem, which fills the name
 * and description views. Manager callbacks, view attachment and local player transitions re-enter
 * refreshPlayback or bindMediaItem, and detaching the view releases the local player and
 * unregisters from the manager.
 */
package app.dradezo

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import dradezo.dradeZoImages
import dradezo.toMediaItems
import com.zendelix.sdk.ResultListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.dradezo.player.DradeZoPlayer
import app.common.AppConfig
import de.geomobile.tourinfo.R
import app.logging.Logger2
import com.google.android.exoplayer2.util.EventLogger as m_2
import app.format2.TextFormatter
import com.google.android.exoplayer2.ExoPlayer as s_2

/**
 * Drives one audio panel inside contentView, either from its own local player built from
 * mediaItems or by mirroring the shared DradeZoManager session. contentView stays GONE until
 * items load or a remote item is restored.
 */
class DradeZoContent @JvmOverloads constructor(
    val context: Context,
    private val contentView: ConstraintLayout,
    private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL,
    lightTheme: Boolean = false,
    private val expandDescription: Boolean = false
) : DradeZoManager.DradeZoListener, View.OnAttachStateChangeListener {

    /**
     * REMOTE_ONLY only mirrors the manager session and LOCAL_ONLY only plays its own items.
     * REMOTE_AND_LOCAL mirrors the session while it plays one of this panel's items, and otherwise
     * plays locally with a page slider.
     */
    enum class PlayerType(private val rawValue: Int) {
        REMOTE_ONLY(1 shl 0),
        REMOTE_AND_LOCAL(1 shl 1),
        LOCAL_ONLY(3)
    }

    /**
     * Shared manager; refreshPlayback fetches the instance again through getInstance rather than
     * reading this field.
     */
    private val dradeZoPlayer = DradeZoManager.getInstance(context)
    private var ooiDetailed: OoiDetailed? = null
    /**
     * Local player, built only in startPlayback; releasePlayer sets it back to null.
     */
    private var exoPlayer: s_2? = null
    /**
     * Each loadImages callback appends to this list and nothing clears it, so loading twice keeps
     * both sets.
     */
    private val mediaItems = mutableListOf<MediaItem>()

    private var titleView: TextView? = null
    private var mediaNameView: TextView? = null
    private var mediaDescriptionView: TextView? = null
    private var mediaIconView: ImageView? = null

    private val pagerAdapter = DradeZoPagerAdapter()
    private var viewPager: ViewPager? = null
    private var tabDotsLayout: TabLayout? = null
    private var playerControlView: PlayerControlView? = null

    /**
     * Receives media ids from manager item changes and from local player transitions.
     */
    private var listener: MediaSelectionListener? = null

    init {
        // Inflating into contentView attaches the layout, so the findViewById lookups below search
        // inside it.
        View.inflate(context, R.layout.audio_controller_view, contentView)
        titleView = contentView.findViewById(R.id.title)
        mediaNameView = contentView.findViewById(R.id.media_name)
        mediaDescriptionView = contentView.findViewById(R.id.media_description)
        mediaIconView = contentView.findViewById(R.id.media_icon)

        viewPager = contentView.findViewById(R.id.audio_slider_view_pager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only REMOTE_AND_LOCAL lets a swipe move the local player to the chosen item.
            override fun onPageSelected(position: Int) {
                if (playerType == PlayerType.REMOTE_AND_LOCAL) {
                    // Jump to the item at its default position
                    exoPlayer?.seekTo(position, -9223372036854775807)
                }
            }
        })
        tabDotsLayout = contentView.findViewById(R.id.tab_dots_layout)
        // The dots mirror the pager's pages, and autoRefresh redraws them when the adapter's data
        // changes.
        tabDotsLayout?.setupWithViewPager(viewPager, true)

        playerControlView = contentView.findViewById(R.id.audio_player_control_view)
        // With a timeout that is not positive, the controls stay visible and are never
        // auto-hidden.
        playerControlView?.showTimeoutMs = -1

        // Light theme gives play and pause white circles with black icons, and makes the other
        // controls and texts white.
        if (lightTheme) {
            val lightColor = ContextCompat.getColor(context, R.color.oa_white)
            val lightColorStateList = ColorStateList.valueOf(lightColor)

            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.setBackgroundResource(
                        R.drawable.ic_circle_white)

            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))


            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.setBackgroundResource(
                    R.drawable.ic_circle_white)

            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.imageTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))

            playerControlView?.findViewById<ImageButton>(R.id.exo_next)?.imageTintList = lightColorStateList
            playerControlView?.findViewById<ImageButton>(R.id.exo_prev)?.imageTintList = lightColorStateList
            playerControlView?.findViewById<TextView>(R.id.exo_duration)?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setPlayedColor(ContextCompat.getColor(context, R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setScrubberColor(ContextCompat.getColor(context, R.color.oa_white))
            mediaNameView?.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            mediaIconView?.imageTintList = lightColorStateList


        }

        // Stays hidden until refreshItems or restorePlayback makes it visible.
        contentView.visibility = View.GONE
        // Attaching triggers refreshPlayback, and detaching releases the player and removes the
        // manager listener.
        contentView.addOnAttachStateChangeListener(this)

        // The title row is shown only for REMOTE_ONLY.
        titleView?.visibility = if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE
        mediaNameView?.visibility = View.VISIBLE
        mediaDescriptionView?.visibility = View.VISIBLE
        mediaIconView?.visibility = View.VISIBLE
        // refreshItems hides the slider again when at most one item is loaded.
        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabDotsLayout?.visibility = View.VISIBLE
            viewPager?.visibility = View.VISIBLE
        }
    }

    /**
     * Refreshing may rebind the item, or switch between the local player and the shared session.
     */
    override fun onItemChanged(item: MediaItem?, detailed: OoiDetailed?) {
        listener?.onMediaIdSelected(item?.mediaId)
        refreshPlayback()
    }

    override fun onBufferingChanged(isBuffering: Boolean) {

    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        refreshPlayback()
    }

    override fun onViewAttachedToWindow(view: View) {
        refreshPlayback()
    }

    /**
     * refreshPlayback registers with the manager again only in the branches that call addListener.
     */
    override fun onViewDetachedFromWindow(view: View) {
        releasePlayer()
        dradeZoPlayer.removeListener(this)
    }

    fun setOoi(ooiDetailed: OoiDetailed) {
        // The wrong type is only logged, and the images are still loaded.
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            Logger2.log("DradeZoContent", "Must not be called for playerType != REMOTE_AND_LOCAL")
        }
        this.ooiDetailed = ooiDetailed
        loadImages(ooiDetailed.dradeZoImages())
    }

    fun showImages(images: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            Logger2.log("DradeZoContent", "Must not be called for playerType != LOCAL_ONLY")
        }
        loadImages(images)
    }

    /**
     * Null or empty input returns at once, so the panel stays hidden. A null conversion result
     * adds nothing, but refreshItems still runs and shows the panel.
     */
    fun loadImages(images: List<Image>?) {
        if (images.isNullOrEmpty()) {
            return
        }
        images.toMediaItems(context, ResultListener { items ->
            mediaItems.addAll(items.orEmpty())
            refreshItems()
        })
    }

    /**
     * Example for REMOTE_AND_LOCAL with local ids [a, b]: if the manager plays b, the local player
     * is released and b is bound from the session. If it plays c, startPlayback(mediaId) plays
     * locally. If it is stopped, the local player is started. mediaId only reaches startPlayback.
     */
    fun refreshPlayback(mediaId: String? = null) {
        val manager = DradeZoManager.getInstance(context)
        // LOCAL_ONLY never follows the manager, even while it plays.
        if (manager.playing && playerType != PlayerType.LOCAL_ONLY) {
            manager.addListener(this)
            // True when the session item has no id or is not among the loaded items.
            if (manager.currentItem?.mediaId.isNullOrEmpty() || !mediaItems.map { it.mediaId }.contains(manager.currentItem?.mediaId)) {
                if (playerType != PlayerType.REMOTE_ONLY) {
                    // REMOTE_AND_LOCAL falls back to its own items; REMOTE_ONLY mirrors the
                    // session anyway.
                    startPlayback(mediaId)
                } else {
                    releasePlayer()
                    restorePlayback(manager.currentItem?.mediaId)
                }

            } else {
                releasePlayer()
                restorePlayback(manager.currentItem?.mediaId)
            }
        } else {
            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    // REMOTE_ONLY hides while the manager is stopped and waits for its callbacks.
                    contentView.visibility = View.GONE
                    manager.addListener(this)
                }

                PlayerType.REMOTE_AND_LOCAL -> {
                    startPlayback(mediaId)
                }

                PlayerType.LOCAL_ONLY -> {
                    startPlayback()
                }
            }
        }
    }

    fun restorePlayback(mediaId: String?) {
        // With no session player, nothing is changed.
        val player = dradeZoPlayer.getPlayerSession() ?: return

        // Clearing first makes the next assignment take effect even when the same session player
        // is already attached.
        playerControlView?.player = null
        playerControlView?.player = player

        when (playerType) {
            PlayerType.REMOTE_ONLY -> {
                // A session with no current item (index -1) or a stopped manager hides the panel.
                if (player.currentMediaItemIndex == -1 || !dradeZoPlayer.playing) {
                    contentView.visibility = View.GONE
                    return
                }
                // The pair's second value becomes a prefix of the shown name; see bindMediaItem.
                val itemTitlePair = dradeZoPlayer.getItemTitlePair(player.currentMediaItemIndex)
                // A null pair leaves visibility and the bound views unchanged.
                if (itemTitlePair != null) {
                    contentView.visibility = View.VISIBLE
                    bindMediaItem(itemTitlePair.first, itemTitlePair.second)
                }
            }

            PlayerType.REMOTE_AND_LOCAL -> {
                // If no local item has the session's id, null is passed and bindMediaItem returns
                // without changes.
                bindMediaItem(mediaItems.find { it.mediaId == mediaId })
            }

            PlayerType.LOCAL_ONLY -> {

            }
        }
    }

    /**
     * True pauses the shared manager and false resumes it. The local player listener calls this
     * when local playback starts or ends, so only one of the two plays.
     */
    fun setPlaying(shouldPlay: Boolean) {
        if (shouldPlay) {
            dradeZoPlayer.pause()
        } else {
            dradeZoPlayer.play()
        }
    }

    fun releasePlayer() {
        // Does nothing when no local player exists. Detaching the control view keeps it from
        // holding the released player.
        exoPlayer?.let {
            it.stop()
            it.release()
            exoPlayer = null
            playerControlView?.player = null
        }
    }

    fun seekToMedia(mediaId: String, shouldPlay: Boolean) {
        // Only LOCAL_ONLY panels react; the other types return silently.
        if (playerType != PlayerType.LOCAL_ONLY) return

        // Returns silently when there is no local player, no items, or an unknown id.
        if (exoPlayer == null || mediaItems.isEmpty() || !mediaItems.map { it.mediaId }
                .contains(mediaId)) {
            return
        }
        // As in onPageSelected, seeks to the item's default position.
        exoPlayer?.seekTo(mediaItems.indexOfFirst { it.mediaId == mediaId }, -9223372036854775807)
        // prepare runs only when playback is requested; otherwise the player is only repositioned
        // and held paused.
        if (shouldPlay) exoPlayer?.prepare()
        exoPlayer?.playWhenReady = shouldPlay
        bindMediaItem(mediaItems.first { it.mediaId == mediaId })
    }

    fun startPlayback(mediaId: String? = null) {
        if (mediaItems.isEmpty()) {
            return
        }
        // A count mismatch, for example two items grown to four after a second load, rebuilds the
        // player with the full list. A null player also mismatches, but releasePlayer then does
        // nothing.
        if (exoPlayer?.mediaItemCount != mediaItems.size) {
            releasePlayer()
        }
        if (exoPlayer == null) {
            exoPlayer = s_2.Builder(context).build()
            // true lets the player manage audio focus itself.
            exoPlayer?.setAudioAttributes(
                DradeZoPlayer.getInstance(context).getAudioAttributes(),
                true
            )
            // Pauses when audio output becomes noisy, such as when headphones are unplugged.
            exoPlayer?.setHandleAudioBecomingNoisy(true)
            playerControlView?.player = exoPlayer!!
            exoPlayer?.setMediaItems(mediaItems)
            exoPlayer?.addListener(playerListener)

            val services: AppConfig? = OAApplication.getServices(context)
            if (services != null && services.isDebugMode) {
                // The event logger is attached only when services exist and debug mode is on.
                exoPlayer?.addAnalyticsListener(m_2(null))
            }

            // A requested id that is loaded is bound; in REMOTE_AND_LOCAL, bindMediaItem then
            // moves the pager to that page. An unknown id falls through to the first item.
            mediaId?.let {
                mediaItems.find { item -> item.mediaId == it }?.let { item ->
                    bindMediaItem(item)
                    return
                }
            }

            // Binding happens only when a new player is built; reusing an existing player leaves
            // the views as they are.
            bindMediaItem(mediaItems.first())
        }
    }

    fun setListener(listener: MediaSelectionListener) {
        this.listener = listener
    }

    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {

                }
                Player.STATE_BUFFERING -> {

                }
                // When local playback becomes ready to play, the shared manager is paused through
                // setPlaying(true).
                Player.STATE_READY -> {
                    if (playWhenReady) {
                        setPlaying(true)
                        exoPlayer?.play()
                        exoPlayer?.prepare()
                    } else {
                        exoPlayer?.pause()
                    }
                }
                Player.STATE_ENDED -> {
                    // The end of the local playlist resumes the shared manager.
                    setPlaying(false)
                }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Each local item change is reported by id and rebinds the views.
            listener?.onMediaIdSelected(mediaItem?.mediaId)
            bindMediaItem(mediaItem)
        }
    }

    fun refreshItems() {
        // Always shown once items have loaded, even if none were produced.
        contentView.visibility = View.VISIBLE
        // Pager and dots are used only in REMOTE_AND_LOCAL with at least two items.
        if (playerType != PlayerType.REMOTE_AND_LOCAL || mediaItems.size <= 1) {
            viewPager?.visibility = View.GONE
            tabDotsLayout?.visibility = View.GONE
        } else {
            viewPager?.adapter = pagerAdapter
            pagerAdapter.notifyDataSetChanged()
        }

        refreshPlayback()
    }

    fun bindMediaItem(mediaItem: MediaItem?, mediaID: String? = null) {
        if (mediaItem == null) return
        // Example: a mediaID of "3" and the title "Intro" show "3 - Intro"; without a mediaID,
        // only the title is shown.
        mediaNameView?.text = mediaID?.let {
            "$it - ${mediaItem.mediaMetadata.title}"
        } ?: run {
            mediaItem.mediaMetadata.title
        }

        mediaDescriptionView?.apply {
            // The description comes from the local configuration's tag. A tag that is not a String
            // is passed on as null, and a missing tag hides the view.
            mediaItem.localConfiguration?.tag?.let { description ->
                val formattedText = TextFormatter.format(description as? String).toString()
                // Expanding removes the line limit and the ellipsis; without it, the layout's
                // limits apply.
                if (expandDescription) {
                    maxLines = Integer.MAX_VALUE
                    ellipsize = null
                }
                text = formattedText
                visibility = View.VISIBLE
            } ?: run {
                visibility = View.GONE
            }
        }

        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            if (exoPlayer != null) {
                // The pager follows the bound item; indexOf gives -1 for an item not in
                // mediaItems.
                viewPager?.currentItem = mediaItems.indexOf(mediaItem)
            }
        }
    }

    /**
     * View pager related stuff
     */
    inner class DradeZoPagerAdapter : PagerAdapter() {
        /**
         * Pages are empty placeholders; only the count matters, and it drives the swipes and the
         * dots.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = ConstraintLayout(context)
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getCount(): Int {
            return mediaItems.size
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            return view == someObject
        }
    }
}

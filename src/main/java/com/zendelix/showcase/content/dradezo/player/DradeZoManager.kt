/*
 * Turns location updates into a queue of nearby audio guides and plays them. Each location is
 * padded into a bounding box, and guides are loaded for that box or taken from the last load. Only
 * guides within their own search radius are kept, sorted by distance, and added to DradeZoQueue.
 * The queue calls back with media items, which this class hands to DradeZoPlayer. A player
 * listener made by restart tracks the current item, stores its ids in prefs and tells registered
 * listeners; stop tears this state down.
 */
package com.zendelix.showcase.content.dradezo.player

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location

import androidx.lifecycle.Observer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation

import app.extensions.searchRadius
import app.extensions.toApiLocation
import app.extensions.toLocation
import dradezo.toGeometry
import app.util.PlayerHolder
import dradezo.area
import app.menu.MenuType
import dradezo.DradeZoPrefs

import kotlinx.coroutines.launch

class DradeZoManager private constructor(private val context: Context) : Observer<Location?>,
  DradeZoQueue.DradeZoQueueListener {

  private val oax: OAX = OAX(context)
  private val listeners: MutableList<DradeZoListener> = mutableListOf()
  private val player: DradeZoPlayer = DradeZoPlayer.get(context)
  /**
   * The queue reports inserted or added media items back through this manager's queue listener
   * methods, which forward them to the player.
   */
  private val queue: DradeZoQueue = DradeZoQueue.get(context).apply {
    setListener(this@DradeZoManager)
  }
  private val prefs = DradeZoPrefs(context)

  /**
   * Becomes true only when attachPlayerListener creates a new player, and false only in stop.
   */
  var playing: Boolean = false
    private set
  var currentItem: MediaItem? = null
    private set
  var currentDetailed: OoiDetailed? = null
    private set
  /**
   * Bounds of the last network load and its results, used by loadGuidesInBounds to skip reloads;
   * stop clears both so the next location loads afresh.
   */
  private var lastBounds: BoundingBox? = null
  private var cachedResults: List<OoiDetailed>? = null

  fun addListener(listener: DradeZoListener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener)
    }
  }

  /**
   * The queue is emptied, but a player is created and playing set only if none exists yet.
   */
  fun restart() {
    queue.clear()
    attachPlayerListener()
  }

  /**
   * Listeners hear playing=false and a null item before the player is released and the queue
   * emptied, so they never see a current item without a player.
   */
  fun stop() {
    playing = false
    notifyPlayingChanged()
    setCurrentItem(null)
    player.release()
    queue.clear()
    lastBounds = null
    cachedResults = null
    cancelRequests()
  }

  fun pause() {
    player.pause()
  }

  fun play() {
    player.play()
  }
  fun getPlayerSession() = player.getPlayer()

  fun removeListener(listener: DradeZoListener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener)
    }
  }

  fun notifyPlayingChanged() {
    listeners.forEach {
      it.onPlayingChanged(playing)
    }
  }

  fun notifyItemChanged(event: MediaItem?, detailed: OoiDetailed?) {
    listeners.forEach {
      it.onItemChanged(event, detailed)
    }
  }

  /**
   * The detailed guide is found through the item's mediaId, so it stays in step with the queue;
   * both ids are stored in prefs before listeners are told.
   */
  private fun setCurrentItem(event: MediaItem?) {
    currentItem = event
    currentDetailed = queue.findDetailedByImageId(event?.mediaId)
    prefs.setCurrentPlayingOoiId(currentDetailed?.id)
    prefs.setCurrentPlayingMediaId(currentItem?.mediaId)
    notifyItemChanged(event, currentDetailed)
  }

  private fun notifyBufferingChanged(isBuffering: Boolean) {
    listeners.forEach {
      it.onBufferingChanged(isBuffering)
    }
  }

  /**
   * Inserts after the current guide, where saveDetailed appends; both do nothing when detailed is
   * null or no player was started.
   */
  fun updateDetailed(detailed: OoiDetailed?) {
    if (detailed != null && playing) {
      queue.addDetailedAfter(detailed, currentDetailed)
    }
  }

  fun saveDetailed(detailed: OoiDetailed?) {
    if (detailed != null && playing) {
      queue.addDetailed(listOf(detailed))
    }
  }

  fun cancelRequests() {
    oax.cancel()
  }

  /**
   * On READY with no current item, the player's current index is looked up in the queue; this
   * relies on the player holding the same items in the same order.
   */
  private fun attachPlayerListener() {
    if (player.getPlayer() == null) {
      val notificationManager = MediaNotificationProvider()
      player.initialize(object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
          if (state == Player.STATE_ENDED) {
            setCurrentItem(null)
          } else if (state == Player.STATE_READY && currentItem == null) {
            player.getPlayer()?.run {
              setCurrentItem(queue.getMediaItem(currentMediaItemIndex))
            }
          }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
          player.getPlayer()?.run {
            val index = currentMediaItemIndex
            setCurrentItem(queue.getMediaItem(index))
            // Sends a trackOoiSave analytics event on each item transition whose media id maps to
            // a detailed guide.
            queue.findDetailedByImageId(queue.getMediaItem(index)?.mediaId)?.also { detailed ->
              AnalyticsFacade.trackOoiSave(
                detailed.type.mRawValue,
                detailed.category.id,
                detailed.id,
                detailed.title
              )
            }
          }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
          // Only user-requested changes are reported, as buffering = !playWhenReady; changes for
          // other reasons leave listeners unchanged.
          if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            notifyBufferingChanged(!playWhenReady)
          }
        }
      }, notificationManager)
      playing = true
      notifyPlayingChanged()
    }
  }

  /**
   * A null location is ignored. cachedResults is replaced with whatever loadGuidesInBounds
   * returns, including the reused cache.
   */
  override fun onChanged(location: Location?) {
    location ?: return

    val bounds = boundsAround(location) ?: return
    oax.launch {
      cachedResults = loadGuidesInBounds(bounds)
      val currentLocation = location
      val near = sortNearbyByDistance(currentLocation, cachedResults)

      near?.let { queue.addDetailed(it) }
    }
  }

  override fun onMediaItemsInserted(index: Int, items: List<MediaItem>) {
    player.playMediaItems(index, items)
  }

  override fun onMediaItemsAdded(mediaItems: List<MediaItem>) {
    player.setMediaItems(mediaItems)
  }

  // Reuses the cached results while the new bounds still overlap the previous ones by more than 95%.
  private suspend fun loadGuidesInBounds(bounds: BoundingBox): List<OoiDetailed>? {
    val lastBounds = this.lastBounds
    if (lastBounds == null) {
      this.lastBounds = bounds
      return oax.map().loadAudioGuides(MapQuery.builder().boundingBox(bounds).build()).coroutine.load()
    }
    val overlap = lastBounds.intersect(bounds)?.toGeometry()?.area()
    val area = lastBounds.toGeometry().area()
    // Reload unless the boxes overlap strictly between 95% and 100% of the old area. Old area 100:
    // overlap 96 gives 0.96, so the cache is reused; overlap 90 reloads; no intersection (null) or
    // full overlap (100) also reloads.
    return if (overlap == null || overlap >= area || ((overlap / area) <= 0.95)) {
      this.lastBounds = bounds
      oax.map().loadAudioGuides(MapQuery.builder().boundingBox(bounds).build()).coroutine.load()
    } else {
      cachedResults
    }
  }

  /**
   * Builds a box from this one point, padded by 5000.0.
   */
  private fun boundsAround(location: Location): BoundingBox? {
    return BoundingBox.builder().points(listOf(location.toApiLocation())).padding(5000.0).build()
  }

  /**
   * Returns null for a null or empty list. Otherwise it keeps guides whose point is within their
   * own searchRadius, nearest first. At equal distance the larger radius comes first: A and B both
   * 100 away with radii 200 and 500 give B, then A.
   */
  private fun sortNearbyByDistance(
    currentLocation: Location,
    list: List<OoiDetailed>?
  ): List<OoiDetailed>? {
    if (list.isNullOrEmpty()) return null
    val nearby = list.filter { detailed -> currentLocation.distanceTo(detailed.point.toLocation()) <= detailed.searchRadius }
    val comparator = Comparator<OoiDetailed> { detailled1, detailled2 ->
      val detailledDistance1 = currentLocation.distanceTo(detailled1.point.toLocation())
      val detailledDistance2 = currentLocation.distanceTo(detailled2.point.toLocation())
      when {
        detailledDistance1 < detailledDistance2 -> -1
        detailledDistance1 > detailledDistance2 -> 1
        detailled1.searchRadius > detailled2.searchRadius -> -1
        detailled1.searchRadius < detailled2.searchRadius -> 1
        else -> 0
      }
    }
    return nearby.sortedWith(comparator)
  }

  /**
   * Notification content: the title comes from getItemTitle, a tap opens the search menu screen,
   * and no text or large icon is supplied.
   */
  inner class MediaNotificationProvider : PlayerNotificationManager.MediaDescriptionAdapter {
    override fun getCurrentContentTitle(player: Player): CharSequence {
      return getItemTitle(player.currentMediaItemIndex)
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
      return PendingIntent.getActivity(
        context,
        0,
        AppNavigation.createIntent(context, MenuType.SEARCH),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    override fun getCurrentContentText(player: Player): CharSequence? {
      return null
    }

    override fun getCurrentLargeIcon(
      player: Player,
      callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? {
      return null
    }
  }

  /**
   * Gives "guide title - media title" when the queue has a title for the item's media id.
   * Otherwise it gives the media item's own title, or "" if neither exists.
   */
  fun getItemTitle(index: Int): String {
    val mediaItem = queue.getMediaItem(index)
    return queue.getTitleByImageId(mediaItem?.mediaId)?.let { title ->
      "$title - ${mediaItem?.mediaMetadata?.title}"
    }
    ?: queue.getMediaItem(index)?.mediaMetadata?.title?.toString()
    ?: ""
  }

  /**
   * Null for C.INDEX_UNSET, for an index with no queued item, or when no detailed guide with a
   * title matches the item.
   */
  fun getItemTitlePair(index: Int): Pair<MediaItem, String>? {
    if (index == C.INDEX_UNSET) return null
    return queue.getMediaItem(index)?.let { mediaItem ->
      queue.findDetailedByImageId(mediaItem.mediaId)?.title?.let { title -> mediaItem to title }
    }
  }

  /**
   * Callbacks are invoked on every listener added through addListener.
   */
  interface DradeZoListener {
    fun onPlayingChanged(playing: Boolean)
    fun onItemChanged(mediaItem: MediaItem?, detailed: OoiDetailed?)
    fun onBufferingChanged(isBuffering: Boolean)
  }

  /**
   * Instances come from PlayerHolder, given the private constructor.
   */
  companion object : PlayerHolder<DradeZoManager, Context>(::DradeZoManager)
}

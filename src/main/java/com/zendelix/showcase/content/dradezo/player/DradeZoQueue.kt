package com.zendelix.showcase.content.dradezo.player

import android.content.Context
import dradezo.dradeZoImages
import dradezo.toMediaItems
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import app.util.PlayerHolder
import com.google.android.exoplayer2.MediaItem
import java.util.LinkedList

/**
 * Manage [dradezo.loadMediaItems] and tracks their OOI detailed objects
 */
internal class DradeZoQueue private constructor(val context: Context) {

    /**
     * Callbacks arrive from the loading callbacks. The start index given on insert is a position
     * in the queue's media item list.
     */
    interface DradeZoQueueListener {
        fun onMediaItemsInserted(startIndex: Int, mediaItems: List<MediaItem>)
        fun onMediaItemsAdded(mediaItems: List<MediaItem>)
    }

    /**
     * Holds every object already queued. It is used to skip repeats and to find an object by image
     * ID.
     */
    private val detailedList = LinkedList<OoiDetailed>()

    // list mutated by two different sources
    private val mediaItems = LinkedList<MediaItem>()

    private var listener: DradeZoQueueListener? = null

    fun setListener(listener: DradeZoQueueListener) {
        this.listener = listener
    }

    /**
     * Adds the detailed objects that are not known yet and loads their [MediaItem]s asynchronously
     */
    fun addDetailed(detailedList: List<OoiDetailed>?) {
        if (detailedList == null || detailedList.isEmpty()) {
            return
        }

        val newList = ArrayList<OoiDetailed>()

        for (d in detailedList) {
            // Only objects not already queued are kept, so analytics are tracked once per newly
            // queued object.
            if (!this.detailedList.contains(d)) {
                newList.add(d)

                AnalyticsFacade.trackOoiDetail(
                    d.type.mRawValue,
                    d.category.id,
                    d.id,
                    d.title
                )
            }
        }

        // If every object was already known, nothing is loaded and the listener is not called.
        if (newList.isEmpty()) {
            return
        }

        synchronized(this.detailedList) {
            this.detailedList.addAll(newList)
            loadMediaItems(newList)
        }
    }

    private fun loadMediaItems(detailedList: List<OoiDetailed>) {
        // Objects without audio guide images add nothing. The rest are flattened into one batch in
        // input order.
        val list = detailedList.mapNotNull { d ->
            d.dradeZoImages()
        }.flatten()

        list.toMediaItems(context) { appendMediaItems(it.orEmpty()) }
    }

    private fun appendMediaItems(mediaItemList: List<MediaItem>) {
        if (mediaItemList.isEmpty()) {
            return
        }

        synchronized(mediaItems) {
            val previousSize = mediaItems.size
            mediaItems.addAll(mediaItemList)

            // The first batch into an empty queue is reported as added. Later batches are inserted
            // at the old end: with 3 items queued, 2 more give onMediaItemsInserted(3, those 2).
            if (mediaItems.size > 0 && previousSize == 0) {
                listener?.onMediaItemsAdded(mediaItemList)
            } else {
                listener?.onMediaItemsInserted(previousSize, mediaItemList)
            }
        }
    }

    /**
     * @param detailed to insert at [insertIndex] to the [detailedList] and load asynchronously
     * @param insertIndex position in [detailedList]
     * @param mediaInsertIndex position in [mediaItems] for the loaded [MediaItem]s
     */
    private fun insertDetailed(detailed: OoiDetailed?, insertIndex: Int, mediaInsertIndex: Int) {
        if (detailed != null) {
            synchronized(detailedList) {
                detailedList.add(insertIndex, detailed)
                detailed.dradeZoImages()?.let {
                    it.toMediaItems(context) { mediaItemList ->
                        insertMediaItems(mediaInsertIndex, mediaItemList.orEmpty())
                    }
                }

            }
        }
    }

    private fun insertMediaItems(startIndex: Int, mediaItemList: List<MediaItem>) {
        // A parent whose items are not in the list (-1), or an empty queue, takes the append path,
        // which hands a first batch to the player as added, so that playback starts.
        if (startIndex < 0 || mediaItems.isEmpty()) {
            appendMediaItems(mediaItemList)
            return
        }
        // Items at and after startIndex move back by the batch size.
        mediaItems.addAll(startIndex, mediaItemList)
        listener?.onMediaItemsInserted(startIndex, mediaItemList)
    }

    /**
     * Inserts [detailed] at the position of [parentDetailed]
     */
    fun addDetailedAfter(detailed: OoiDetailed?, parentDetailed: OoiDetailed?) {
        // An object without audio guide images is never queued.
        if ((detailed?.dradeZoImages()).isNullOrEmpty()) {
            return
        }

        // With no parent, the object goes to the front of both lists.
        val index = if (parentDetailed != null) detailedList.indexOf(parentDetailed) else 0

        if (parentDetailed == null) {
            insertDetailed(detailed, index, 0)
        } else {
            parentDetailed.dradeZoImages()?.let {
                // The parent's items are loaded again so that the position of its first item in
                // the media list marks where the new items go.
                it.toMediaItems(context) { mediaItemList ->
                    insertDetailed(detailed, index, mediaItems.indexOf(mediaItemList?.firstOrNull()))
                }
            }
        }
    }

    /**
     * Each list is cleared under its own lock. The listener is not told.
     */
    fun clear() {
        synchronized(mediaItems) {
            mediaItems.clear()
        }
        synchronized(detailedList) {
            detailedList.clear()
        }
    }

    fun getMediaItem(index: Int): MediaItem? {
        // An out-of-range index gives null rather than throwing.
        if (mediaItems.isEmpty() || index >= mediaItems.size || index < 0) return null
        return mediaItems[index]
    }

    fun findDetailedByImageId(imageId: String?): OoiDetailed? {
        // A null or empty ID never matches.
        if (imageId == null || imageId.isEmpty()) return null

        if (detailedList.isNotEmpty()) {
            for (detailed in detailedList) {
                // The first queued object owning the image wins.
                detailed.images.forEach { image ->
                    if (image.id == imageId) {
                        return detailed
                    }
                }
            }
        }
        return null
    }

    /**
     * Matches the image ID to a detailed OOI and returns its title [OoiSnippet.title]
     * @return `null` if no valid title can be determined
     */
    fun getTitleByImageId(imageId: String?): String? = findDetailedByImageId(imageId)?.title

    /**
     * Instances are obtained through the companion, which is handed the private constructor.
     */
    companion object : PlayerHolder<DradeZoQueue, Context>(::DradeZoQueue)
}
